/*
 * Saves, lists, loads and deletes featured image templates in the studio, checking both the screen
 * and the Room table. templates reads one snapshot of the table through the DAO's flow. The second
 * test writes a crafted serialized layer string into a stored template and loads it, to check how
 * bad or short fields are parsed.
 */
package com.example

import com.example.data.database.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class StudioTemplatesTest : AppTest() {
    /**
     * This blocks until the flow emits once and returns that first list.
     */
    private fun templates() = runBlocking { AppDatabase.getDatabase(activity).featuredImageTemplateDao().getAllTemplates().first() }
    @Test
    fun templateIsSavedListedLoadedWithItsTextLayersAndDeleted() {
        launch()
        dismissWelcome()
        openSection("استودیو")
        click("💾 ذخیره قالب")
        // With an empty name only a toast appears.
        assertEquals("نام قالب نمی\u200cتواند خالی باشد!", ShadowToast.getTextOfLatestToast())

        click("Solid")
        type("رنگ برند", "#00FF00")
        viewModel.brandX.value = 0.25f
        click("+ لایه متن")
        type("متن", "تخفیف ویژه")
        click("IRANYekan", 3)
        type("نام قالب جدید...", "قالب سبز")
        click("💾 ذخیره قالب")
        // The template counts as saved and listed once two on-screen texts equal its name.
        waitUntil("the saved template") { texts().count { it == "قالب سبز" } == 2 }

        // These changes differ from what was saved, so the load below has something to restore.
        click("Gradient")
        type("رنگ برند", "#FFFFFF")
        viewModel.brandX.value = 0.5f
        click("Delete layer")
        click("📥")
        assertEquals("قالب با موفقیت بازنشانی شد!", ShadowToast.getTextOfLatestToast())
        assertEquals("Solid", viewModel.backgroundMode.value)
        assertEquals("#00FF00", viewModel.brandColor.value)
        assertEquals(0.25f, viewModel.brandX.value)
        val layer = viewModel.customTexts.single()
        assertEquals("تخفیف ویژه" to "IRANYekan", layer.text to layer.fontName)
        // Loading a template also redraws the featured image.
        assertTrue(viewModel.createdFeaturedImage.value != null)

        click("❌")
        // The row must be gone from the table and the name must be shown only once.
        waitUntil("the deletion") { templates().isEmpty() && texts().count { it == "قالب سبز" } == 1 }
        assertEquals("قالب حذف شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedTextLayersNeedSixFieldsAndFallBackOnBadNumbers() {
        launch()
        viewModel.saveTemplate("پایه", activity)
        waitUntil("the template") { templates().isNotEmpty() }
        // Layers are split on "|||" and fields on "&&&". The first layer has six fields: "big" as
        // a size falls back to 30, "oops" as y falls back to 0.8, and the missing opacity and font
        // become 1.0 and "یکان (Yekan)". The second layer has two fields and is dropped. The third
        // has all eight fields and is read as written.
        val stored = templates().single().copy(
            extraTextLayersSerialized = "الف&&&#FFFFFF&&&big&&&Bold&&&0.1&&&oops|||کوتاه&&&#000000|||ب&&&#111111&&&40&&&Normal&&&0.3&&&0.4&&&0.5&&&IRANSans"
        )
        viewModel.loadTemplate(stored, activity)
        val layers = viewModel.customTexts.map { listOf(it.text, it.size, it.x, it.y, it.opacity, it.fontName) }
        assertEquals(
            listOf(listOf("الف", 30f, 0.1f, 0.8f, 1.0f, "یکان (Yekan)"), listOf("ب", 40f, 0.3f, 0.4f, 0.5f, "IRANSans")),
            layers
        )
        assertFalse(viewModel.customTexts.any { it.text == "کوتاه" })
    }
}
