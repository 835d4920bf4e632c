/*
 * Renders the activity's window into bitmaps to check that the layout runs right to left, that the
 * welcome dialog stays dismissed after a relaunch, and that the theme mode decides the screen's
 * colours. drawScreen captures the decor view at its current size, so it can only be called after
 * launch.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.ui.CustomThemeMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    private fun drawScreen(): Bitmap {
        val decor = activity.window.decorView
        // The bitmap has the decor view's size and holds one draw pass of the whole view tree.
        return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    /** Also the README's start command: it writes target/main-screen.png. */
    @Test
    fun mainScreenIsRightToLeftAndTheWelcomeDialogStaysGoneOnceDismissed() {
        launch()
        assertTrue(shown("خوش آمدید!"))
        // Right to left: the first section chip sits at the right edge.
        assertTrue(node("نگارش").boundsInWindow.left > activity.window.decorView.width / 2)
        File("target").mkdirs()
        File("target/main-screen.png").outputStream().use { drawScreen().compress(Bitmap.CompressFormat.PNG, 100, it) }

        dismissWelcome()
        assertFalse(shown("خوش آمدید!"))
        // After the activity is launched again, the dialog does not come back.
        launch()
        assertFalse(shown("خوش آمدید!"))
    }

    @Test
    fun themeModeChangesTheScreenColours() {
        launch()
        dismissWelcome()
        // Samples the pixel 2 px from the left edge and 2 px above the bottom of the screen.
        val corner = { drawScreen().let { it.getPixel(2, it.height - 2) } }
        assertEquals(CustomThemeMode.DARK, viewModel.themeMode.value)
        assertEquals(0xFF000000.toInt(), corner())
        openSection("تنظیمات")
        click("پوسته روشن")
        assertEquals(0xFFF2F2F7.toInt(), corner())
        // For auto mode only the stored mode is checked, not a colour.
        click("پوسته خودکار")
        assertEquals(CustomThemeMode.AUTO, viewModel.themeMode.value)
    }
}
