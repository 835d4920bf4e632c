/*
 * Checks how cover fonts are obtained: Vazirmatn is downloaded at start, a TTF or OTF picked
 * through the file picker is copied into custom_fonts, and names that were never registered are
 * read from the app's assets. A font counts as registered once its name is in customFontsList and
 * its Typeface is held in downloadedTypefaces. getCoverTypeface returns that same Typeface object.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import com.example.ui.CustomTextLayer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast

class FontsTest : AppTest() {
    private val vazirmatn = "وزیر متن (Vazirmatn)"

    /** What a document provider answers for the picked font: its display name. */
    private class NameCursor(private val name: String) : BaseCursor() {
        /**
         * Only the display-name column exists, at index 0; any other column is reported missing
         * with -1, and every string read returns the name.
         */
        override fun getColumnIndex(columnName: String) = if (columnName == OpenableColumns.DISPLAY_NAME) 0 else -1
        override fun moveToFirst() = true
        override fun getString(columnIndex: Int) = name
        override fun close() = Unit
    }

    @Test
    fun vazirmatnIsDownloadedAndRegisteredAtStart() {
        launch()
        // The font appears only some time after launch, so the test waits for it.
        waitUntil("Vazirmatn") { vazirmatn in viewModel.customFontsList }
        assertEquals(vazirmatn, viewModel.coverFontName.value)
        assertTrue(File(activity.filesDir, "vazirmatn_regular.ttf").length() > 0)
        assertSame(viewModel.downloadedTypefaces[vazirmatn], viewModel.getCoverTypeface(vazirmatn))
        assertNotSame(Typeface.DEFAULT, viewModel.getCoverTypeface(vazirmatn))
    }

    @Test
    fun uploadedFontIsRegisteredPersistedAndDrawnOnATextLayer() {
        launch()
        dismissWelcome()
        openSection("استودیو")
        click("بارگذاری فونت TTF یا OTF")
        val uri = Uri.parse("content://fonts.example/picked/7")
        // The picked content is the bundled default.otf, registered before the picker result
        // arrives so that the copy can read it.
        shadowOf(activity.contentResolver).registerInputStream(uri, activity.assets.open("fonts/default.otf"))
        shadowOf(activity.contentResolver).setCursor(uri, NameCursor("My_Font.otf"))
        val request = shadowOf(activity).nextStartedActivityForResult
        // Answers the picker request started by the click, as a file picker would, with the font's
        // URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The display name My_Font.otf becomes the font name My Font: underscores turn into spaces
        // and the extension is dropped, while the copied file keeps its original name.
        waitUntil("the uploaded font") { "My Font" in viewModel.customFontsList }
        assertTrue(File(activity.filesDir, "custom_fonts/My_Font.otf").isFile)
        assertEquals("فونت My Font با موفقیت ثبت شد!", ShadowToast.getTextOfLatestToast())

        launch()
        assertTrue("My Font" in viewModel.customFontsList)
        openSection("استودیو")
        click("+ لایه متن")
        click("My Font", 3)
        assertEquals("My Font", viewModel.customTexts.single().fontName)
        click("🎨 رسم تصویر شاخص")
        val withUploaded = viewModel.createdFeaturedImage.value!!
        viewModel.customTexts[0] = viewModel.customTexts[0].copy(fontName = "IRANSans")
        click("🎨 رسم تصویر شاخص")
        // Drawing the same layer with IRANSans must give different pixels, which shows the
        // uploaded font is really used when drawing.
        assertFalse(withUploaded.sameAs(viewModel.createdFeaturedImage.value!!))
        assertSame(viewModel.downloadedTypefaces["My Font"], viewModel.getCoverTypeface("My Font"))

        // A blank custom name falls back to the picked file's display name.
        val other = Uri.parse("content://fonts.example/picked/8")
        shadowOf(activity.contentResolver).registerInputStream(other, activity.assets.open("fonts/IRANSans.ttf"))
        shadowOf(activity.contentResolver).setCursor(other, NameCursor("Other_Font.ttf"))
        viewModel.uploadCustomFont(activity, other, " ")
        waitUntil("the font with a blank name") { "Other Font" in viewModel.customFontsList }
        assertTrue(File(activity.filesDir, "custom_fonts/Other_Font.ttf").isFile)
    }

    @Test
    fun assetFontsServeUnregisteredNames() {
        launch()
        val sans = viewModel.getCoverTypeface("IRANSans")
        assertNotSame(Typeface.DEFAULT, sans)
        // Two asset names must give two different typefaces, not one shared fallback.
        assertNotSame(sans, viewModel.getCoverTypeface("IRANYekan"))
        // A new text layer's default font name must also resolve to an asset font.
        assertNotSame(Typeface.DEFAULT, viewModel.getCoverTypeface(CustomTextLayer().fontName))
    }
}
