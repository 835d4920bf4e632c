/*
 * Checks the image-prompt screen: the preview URL built from the keyword, style and ratio, and the
 * optimized draft whose fields are filled once drafting ends.
 */
package com.example

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ImagePromptTest : AppTest() {
    @Test
    fun previewUrlFollowsTheOptionsAndTheDraftFillsItsFields() {
        launch()
        dismissWelcome()
        openSection("پرامپت تصویر")
        type("کلمه کلیدی تصویر", "قهوه")
        click("16:9 (عریض یوتیوب)")
        click("سینمایی")
        // The prompt is the keyword, then the style, then a fixed English tail; it is URL-encoded,
        // and the 16:9 ratio gives 1280 by 720.
        val prompt = "قهوه, style: سینمایی photography, ultra-high quality in Iran context minimalist cover featured beautiful typography brand shape"
        val url = "https://image.pollinations.ai/prompt/${URLEncoder.encode(prompt, "UTF-8")}?width=1280&height=720&nologo=true&model=flux"
        assertTrue(shown(url))

        click("پیش‌نویس بهینه تصویر")
        // The draft fields are read only after isDraftingImgPrompt turns false.
        waitUntil("the draft") { !viewModel.isDraftingImgPrompt.value }
        assertEquals("طراحی عکس شاخص حرفه‌ای: قهوه", viewModel.imgDraftTitle.value)
        assertTrue(shown("عنوان: طراحی عکس شاخص حرفه‌ای: قهوه"))
        assertTrue(viewModel.imgDraftAlt.value!!.contains("استایل سینمایی"))
        assertTrue(viewModel.imgDraftPrompt.value!!.endsWith("Ratio: 16:9 (عریض یوتیوب)"))
        assertTrue(viewModel.imgDraftNegativePrompt.value!!.startsWith("blurry"))
        assertTrue(viewModel.imgDraftFileName.value!!.startsWith("seo-image-optimized-"))
        assertEquals("قهوه", viewModel.imgDraftTags.value.last())
    }

    @Test
    fun blankKeywordAndDefaultOptionsGiveTheBarePrompt() {
        launch()
        // With a blank keyword the prompt starts with سئوباران and has no style part; the 1:1
        // ratio gives 1024 by 1024.
        val bare = "سئوباران ultra-high quality in Iran context minimalist cover featured beautiful typography brand shape"
        assertEquals(
            "https://image.pollinations.ai/prompt/${URLEncoder.encode(bare, "UTF-8")}?width=1024&height=1024&nologo=true&model=flux",
            viewModel.getGeneratedImageUrl(" ", "1:1 (اینستاگرام)")
        )
    }
}
