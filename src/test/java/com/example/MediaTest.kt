/*
 * Drives the media section through the UI with Robolectric: an image is picked, a recording is
 * made and played, and both are removed again, then a generated article is checked for whether the
 * attached media counts reach it. pick answers the picker that the preceding click opened, and
 * record fills and stops a recording that is already running, so each must follow the click that
 * starts its step. A test always calls launch, then dismissWelcome, then openSection before it
 * clicks anything in the section.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import com.example.ui.GenerationUiState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class MediaTest : AppTest() {
    /** Answers the picker the button opened with this file. */
    private fun pick(file: File) {
        // This takes the queued started-for-result intent, which is null when no picker was
        // opened, so pick works only right after the click that opens one.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The result is delivered for that same intent, so the activity's pending request receives
        // the file's URI as its data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /**
     * Each call writes an 8×8 PNG over the same cache file, so the image counts in these tests
     * stay at one.
     */
    private fun pngFile(): File = File(activity.cacheDir, "photo.png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The host's microphone: the recorder's file gets some bytes, then the stop button. */
    private fun record(): String {
        // This path is only set while a recording runs; if no recording was started, the !!
        // throws.
        val path = viewModel.recordedAudioPath.value!!
        // Bytes 0 to 255 make the recorded file non-empty.
        File(path).writeBytes(ByteArray(256) { it.toByte() })
        // The shadow player needs media info registered for a data source before it can play it:
        // here a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The stop button is matched by the start of its label only.
        click(texts().first { it.startsWith("توقف ضبط") })
        return path
    }

    @Test
    fun imagesAndRecordingsAreAddedPlayedAndRemoved() {
        launch()
        dismissWelcome()
        openSection("رسانه")
        click("افزودن تصویر")
        pick(pngFile())
        assertEquals(1, viewModel.selectedImages.size)
        click("delete")
        assertTrue(viewModel.selectedImages.isEmpty())

        // The microphone permission is asked first; recording starts once it is granted.
        click("ضبط صدا")
        // The first click only asks for the permission, so recording has not started yet.
        assertFalse(viewModel.isRecording.value)
        // Robolectric does not answer a permission request by itself, so the test grants the
        // permission and then hands the activity the result for the request it made.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle()
        assertTrue(viewModel.isRecording.value)
        val first = record()
        assertEquals(listOf(first), viewModel.recordedAudios.toList())

        click("پخش")
        assertTrue(viewModel.isPlaying.value)
        click("مکث")
        assertFalse(viewModel.isPlaying.value)
        click("پخش")
        assertEquals(first, viewModel.playingAudioPath.value)
        // Removing the track that is playing also deletes its file and stops playback.
        click("remove track 1")
        assertTrue(viewModel.recordedAudios.isEmpty())
        assertFalse(File(first).exists())
        assertFalse(viewModel.isPlaying.value)

        // The permission is already granted, so this click starts recording at once.
        click("ضبط صدا")
        val second = record()
        click("Delete recording")
        assertTrue(viewModel.recordedAudios.isEmpty())
        assertFalse(File(second).exists())
        assertNull(viewModel.recordedAudioPath.value)
    }

    @Test
    fun mediaGoesWithTheRequestOnlyWhileAnalysisIsOn() {
        launch()
        dismissWelcome()
        // Generation needs a saved key; StandIn.KEY is the one the test passes.
        viewModel.saveCustomApiKey(StandIn.KEY)
        // The permission is granted up front, so the record click below starts recording without a
        // prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openSection("رسانه")
        click("افزودن تصویر")
        pick(pngFile())
        click("ضبط صدا")
        record()
        // The state is reset to Idle after each article, so that the next call's wait cannot end
        // on the previous Success.
        val article = {
            viewModel.title.value = "عکس و صدا"
            viewModel.generateArticle(activity)
            waitUntil("the article") { viewModel.generationState.value is GenerationUiState.Success }
            (viewModel.generationState.value as GenerationUiState.Success).article.also { viewModel.generationState.value = GenerationUiState.Idle }
        }
        assertTrue(article().contains("Attached: 1 image(s) and 1 audio file(s)."))
        // This switch turns media analysis off, so the second article reports zero of each.
        click("تحلیل تصاویر و صداها در تولید مقاله")
        assertFalse(viewModel.analyzeMediaEnabled.value)
        assertTrue(article().contains("Attached: 0 image(s) and 0 audio file(s)."))
    }
}
