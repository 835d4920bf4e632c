/*
 * Drives the account switch, the writing-mode buttons and the start-up defaults through the
 * screen, and checks what each one sets in SeoViewModel. Account histories are read from
 * per-account keys in seo_prefs, so a test writes those keys before switching. Start-up defaults
 * are read from seo_baran_prefs, so that test writes them and then relaunches.
 */
package com.example

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountsAndModesTest : AppTest() {
    /**
     * Builds a one-element JSON array string holding a history item with the given title, in the
     * shape the history keys hold.
     */
    private fun storedItem(title: String) = JSONArray().put(
        JSONObject().put("id", "1").put("title", title).put("content", "متن").put("timestamp", 5L)
    ).toString()

    @Test
    fun switchingAccountSetsItsBrandAndPromptClearsResultsAndLoadsItsHistory() {
        launch()
        dismissWelcome()
        activity.getSharedPreferences("seo_prefs", 0).edit()
            .putString("generation_history_personal", storedItem("شخصی"))
            .putString("generation_history_favorites_personal", storedItem("محبوب"))
            .commit()
        // Set before the switch, so the assertion after it shows that switching clears the earlier
        // result.
        viewModel.seoTitle.value = "عنوان قبلی"
        click("حساب شخصی")
        assertEquals("personal", viewModel.accountType.value)
        assertEquals("رسانه نمونه", fieldText("نام برند"))
        assertTrue(viewModel.promptTemplate.value.contains("{keyword}"))
        assertEquals("", viewModel.seoTitle.value)
        assertEquals(listOf("شخصی"), viewModel.generationHistory.value.map { it.title })
        assertEquals(listOf("محبوب"), viewModel.favoriteGenerationHistory.value.map { it.title })

        // Nothing was stored under the brand account's keys, so both of its histories come back
        // empty.
        click("حساب برند")
        assertEquals("برند نمونه", fieldText("نام برند"))
        assertTrue(viewModel.generationHistory.value.isEmpty())
        assertTrue(viewModel.favoriteGenerationHistory.value.isEmpty())
    }

    @Test
    fun writingModeSetsTheFormsAudienceToneOptionsAndImagePrompt() {
        launch()
        dismissWelcome()
        click("فروش و تبدیل")
        assertTrue(shown("مخاطب: خریداران آماده خرید | لحن: قاطع، صمیمی و ترغیب‌کننده"))
        assertTrue(viewModel.generateImagePrompt.value)
        assertEquals("سبک گرافیکی استاندارد پیشنهادی: photorealistic product shot, studio lighting", fieldText("توضیحات مرتبط با بنر یا تصویر"))
        // The mode's checklist, as option indices in the order the mode gives them.
        assertEquals(listOf(0, 1, 3, 5, 11), viewModel.currentSelectedOptionIndices.value)

        click("خبری و تحلیلی")
        assertFalse(viewModel.generateImagePrompt.value)
        assertTrue(fieldText("توضیحات مرتبط با بنر یا تصویر").startsWith("ارائه یک تصویر جذاب"))
        // "Source Citations" maps to nothing and "External Links" repeats History's index.
        assertEquals(listOf(13, 4, 12), viewModel.currentSelectedOptionIndices.value)
    }

    @Test
    fun defaultWritingModeAndLocalPromptFromTheSettingsApplyAtStart() {
        launch()
        // The first launch only provides an activity whose preferences can be written; the second
        // launch builds a new SeoViewModel that reads these values.
        activity.getSharedPreferences("seo_baran_prefs", 0).edit()
            .putString("default_template_id", "educational")
            .putString("default_local_prompt", "پرامپت محلی")
            .commit()
        launch()
        assertEquals("educational", viewModel.selectedModeTemplate.value)
        assertEquals("پرامپت محلی", viewModel.promptTemplate.value)
        // No emotion is written; the test expects it to follow from the educational template.
        assertEquals("کنجکاوی", viewModel.selectedEmotion.value)
    }
}
