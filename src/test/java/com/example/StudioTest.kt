/*
 * Designs featured images in the studio and checks the pixels of the drawn bitmaps, drags of the
 * brand and layers on the preview, saving to MediaStore, and every background mode and template
 * style. draw presses the draw button and returns the view model's bitmap, so each check reflects
 * the settings made before it. dragPreview sends raw touch events to the decor view after
 * scrolling the preview into sight, and pickImage answers the picker that the preceding click
 * opened. Sizes follow the chosen ratio: 1:1 gives 1080×1080, and 9:16 gives 1080 wide with its
 * centre at (540, 960).
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StudioTest : AppTest() {
    private fun openStudio() {
        launch()
        dismissWelcome()
        openSection("استودیو")
    }

    private fun draw(): Bitmap {
        click("🎨 رسم تصویر شاخص")
        // The !! needs a drawn image, which the draw button must have produced.
        return viewModel.createdFeaturedImage.value!!
    }

    /** Scrolls the preview into the window, then drags a finger across it by dx pixels. */
    private fun dragPreview(dx: Float) {
        // The first node with a vertical scroll range is taken as the scrolling container.
        val scroller = nodes().first { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
        // Scrolling by the preview's y minus 50 brings its top to about 50 px from the window's
        // top, so its centre can receive touches.
        scroller.config[SemanticsActions.ScrollBy].action!!.invoke(0f, node("featured image").positionInWindow.y - 50f)
        settle(500)
        val bounds = node("featured image").boundsInWindow
        val x = bounds.center.x
        val y = bounds.center.y
        // All events share this down time, and their event times step forward from it.
        val start = SystemClock.uptimeMillis()
        val decor = activity.window.decorView
        decor.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
        // Five moves, 20 ms apart, each add a fifth of dx. For dx = 60 the finger is at +12, +24,
        // +36, +48 and +60 px, and the up event comes at +120 ms.
        for (step in 1..5) {
            settle(20)
            decor.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20L, MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0))
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, x + dx, y, 0))
        settle()
    }

    private fun pickImage(color: Int) {
        val file = File(activity.cacheDir, "layer.png")
        // A solid 40×20 picture, twice as wide as tall, which the fit check below relies on. It
        // overwrites the same cache file each time.
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    @Test
    fun featuredImageIsDesignedDrawnDraggedAndSavedToTheGallery() {
        openStudio()
        click("مربعی (1:1)")
        click("JPEG")
        click("Solid")
        type("رنگ پس‌زمینه", "#123456")
        viewModel.brandName.value = "برند"
        click("نمایش برچسب برند")
        val image = draw()
        assertEquals(1080, image.width)
        assertEquals(1080, image.height)
        // The pixel at (5, 5) is plain background.
        assertEquals(Color.parseColor("#123456"), image.getPixel(5, 5))
        node("featured image")

        click("+ لایه متن")
        type("متن", "لایه")
        type("رنگ هکس", "#FF0000")
        click("+ لایه تصویر")
        pickImage(Color.GREEN)
        assertEquals("لایه", viewModel.customTexts.single().text)
        // The image layer covers the centre pixel, on top of the text layer.
        assertEquals(Color.GREEN, draw().getPixel(540, 540))

        // Each drag moves only the target selected just before it. Positions are fractions of the
        // canvas, and a drag of 60 px right or left pushes them above or below 0.5.
        click("جابه‌جایی برند")
        dragPreview(60f)
        assertTrue(viewModel.brandX.value > 0.5f)
        click("جابه‌جایی «لایه»")
        dragPreview(-60f)
        assertTrue(viewModel.customTexts.single().x < 0.5f)
        click("جابه‌جایی تصویر 1")
        dragPreview(60f)
        assertTrue(viewModel.customImages.single().x > 0.5f)

        val saved = ByteArrayOutputStream()
        // The bytes written to this URI are captured. It is the URI the test expects the save's
        // insert to get.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved)
        click("💾 دانلود عکس")
        waitUntil("the gallery") { saved.size() > 0 }
        // The save inserts exactly one row, with the JPEG type and extension chosen at the start.
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".jpeg"))

        // The higher index is deleted first, so index 0 still names the remaining layer.
        click("Delete layer", 1)
        click("Delete layer", 0)
        assertTrue(viewModel.customTexts.isEmpty() && viewModel.customImages.isEmpty())
    }

    @Test
    fun eachBackgroundModeAndTemplateStyleIsDrawn() {
        openStudio()
        viewModel.featuredImageSize.value = "عمودی (9:16)"
        click("Transparent")
        // The transparent mode leaves alpha 0 at (5, 5).
        assertEquals(0, Color.alpha(draw().getPixel(5, 5)))

        click("Image")
        click("انتخاب تصویر پس‌زمینه")
        pickImage(Color.RED)
        click("Fit")
        // Fitting keeps the 2:1 ratio: the picture becomes 1080×540, centred in 1920 rows, so rows
        // 690 to 1229 are red and the ones above and below are black.
        val fit = draw()
        // A wide picture fitted into a tall canvas leaves black bands above and below it.
        assertEquals(Color.BLACK, fit.getPixel(540, 5))
        assertEquals(Color.RED, fit.getPixel(540, 960))
        click("Stretch")
        // Stretching fills the whole canvas, so even row 5 is red.
        assertEquals(Color.RED, draw().getPixel(540, 5))

        click("Gradient")
        // Template 3 (waves) leaves the top corner to the gradient; an unreadable start colour
        // falls back to the template's own.
        click(viewModel.imageTemplates[2].name)
        type("رنگ شروع گرادیان", "not a colour")
        assertEquals(viewModel.imageTemplates[2].bgStartColor, draw().getPixel(0, 0))
        // Each style 0 to 3 is drawn from the first template that has it, with both gradient
        // colours forced to black, so the bitmaps can differ only by what the style draws.
        val styles = (0..3).map { style ->
            val index = viewModel.imageTemplates.indexOfFirst { it.styleType == style }
            viewModel.selectedTemplateIndex.value = index
            viewModel.gradientStartColor.value = "#000000"
            viewModel.gradientEndColor.value = "#000000"
            draw()
        }
        // All six pairs of the four bitmaps must differ.
        for (a in styles.indices) for (b in styles.indices) if (a < b) assertFalse(styles[a].sameAs(styles[b]))
    }
}

