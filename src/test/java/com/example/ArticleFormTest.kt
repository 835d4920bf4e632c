/*
 * Checks that the article form survives a restart through the draft_data JSON in seo_prefs, and
 * that resetting empties both the screen and the stored draft. It also checks that the keyword
 * list keeps at least one row whatever index is removed or updated.
 */
package com.example

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ArticleFormTest : AppTest() {
    /**
     * The stored draft as JSON, or null when none has been written yet.
     */
    private fun draft(): JSONObject? =
        activity.getSharedPreferences("seo_prefs", 0).getString("draft_data", null)?.let { JSONObject(it) }

    @Test
    fun formIsSavedAsADraftRestoredAtStartAndClearedByReset() {
        launch()
        dismissWelcome()
        type("عنوان", "قهوه دمی")
        type("کلمه کلیدی 1", "قهوه")
        click("+ افزودن کلمه کلیدی")
        type("کلمه کلیدی 2", "دمی")
        type("لینک منبع", "https://cafe.example")
        type("نام برند", "کافه")
        type("تعداد کلمات", "900")
        type("تعداد برچسب‌ها", "6")
        type("توضیحات تکمیلی", "برای تازه‌کارها")
        click("کال تو اکشن")
        click("ساخت عنوان")
        click("ساخت پرامپت حرفه‌ای تصویر")
        type("توضیحات مرتبط با بنر یا تصویر", "فنجان سفید")
        assertTrue("کال تو اکشن" in viewModel.selectedChecklistOptions)
        assertFalse("ساخت عنوان" in viewModel.selectedChecklistOptions)
        // The image notes were typed last, so the test waits until they appear in the stored draft
        // before relaunching.
        waitUntil("the draft") { draft()?.optString("imagePromptNotes") == "فنجان سفید" }

        launch()
        assertEquals("قهوه دمی", fieldText("عنوان"))
        assertEquals(listOf("قهوه", "دمی"), viewModel.keywords.toList())
        assertEquals("دمی", fieldText("کلمه کلیدی 2"))
        assertEquals("https://cafe.example", fieldText("لینک منبع"))
        assertEquals("کافه", fieldText("نام برند"))
        assertEquals("900", fieldText("تعداد کلمات"))
        assertEquals("6", fieldText("تعداد برچسب‌ها"))
        assertEquals("برای تازه‌کارها", fieldText("توضیحات تکمیلی"))
        assertTrue(viewModel.generateImagePrompt.value)
        assertEquals("فنجان سفید", fieldText("توضیحات مرتبط با بنر یا تصویر"))

        click("پاک کردن فرم")
        assertEquals(listOf(""), viewModel.keywords.toList())
        assertEquals("", fieldText("عنوان"))
        assertFalse(viewModel.generateImagePrompt.value)
        // This wait makes sure the second relaunch reads the cleared draft and not the earlier
        // one.
        waitUntil("the cleared draft") { draft()?.optString("title") == "" }
        launch()
        assertEquals("", fieldText("عنوان"))
        assertEquals("", fieldText("توضیحات مرتبط با بنر یا تصویر"))
    }

    @Test
    fun keywordRowsNeverDropBelowOne() {
        launch()
        dismissWelcome()
        // Removing the only row leaves a single empty row rather than none.
        click("remove keyword 1")
        assertEquals(listOf(""), viewModel.keywords.toList())
        click("+ افزودن کلمه کلیدی")
        type("کلمه کلیدی 1", "a")
        type("کلمه کلیدی 2", "b")
        // With rows a and b, removing row 1 leaves only b.
        click("remove keyword 1")
        assertEquals(listOf("b"), viewModel.keywords.toList())
        // An index past the end and a negative index both leave the list as it was.
        viewModel.updateKeyword(3, "x")
        viewModel.removeKeyword(-1)
        assertEquals(listOf("b"), viewModel.keywords.toList())
    }
}
