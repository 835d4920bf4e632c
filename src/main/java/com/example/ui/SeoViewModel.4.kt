package com.example.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.example.data.database.SeoArticle
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.flow.MutableStateFlow

class SeoViewModel(application: Application) : AndroidViewModel(application) {

    // --- Form State ---
    var keywords: SnapshotStateList<String> = mutableStateListOf("سئو و بهینه‌سازی موتورهای جستجو")
    var sourceUrl: MutableState<String> = mutableStateOf("")
    var brandName: MutableState<String> = mutableStateOf("")
    var customDescription: MutableState<String> = mutableStateOf("")
    var wordCount: MutableState<String> = mutableStateOf("2000")
    var tagsCount: MutableState<String> = mutableStateOf("10")

    // Multiple Photos & Voice State
    var selectedImageUri = mutableStateOf<Uri?>(null)
    var selectedImageBitmap = mutableStateOf<Bitmap?>(null)
    val selectedImages = androidx.compose.runtime.mutableStateListOf<Bitmap>()
    var analyzeMediaEnabled = mutableStateOf(true)

    // Voice Recording Tracks
    var isRecording = mutableStateOf(false)
    var recordedAudioPath = mutableStateOf<String?>(null)
    val recordedAudios = androidx.compose.runtime.mutableStateListOf<String>()
    var recordingDuration = mutableStateOf(0) // seconds
    var playingAudioPath = mutableStateOf<String?>(null)
    var isPlaying = mutableStateOf(false)

    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var timer: Timer? = null

    // Advanced Settings
    var isDeviceOnline = mutableStateOf(true)

    // Custom Prompt Templates
    val imageTemplates = listOf(
        ImageTemplate(
            "تصویر حرفه‌ای محصول سایت خبری",
            "تصاویر مرتبط با {Title} و کلمه: {Keyword}، با وضوح بالا، واقع‌گرایانه و مطابق با تم برند {Brand}"
        ),
        ImageTemplate(
            "تصویر مفهومی معماری سئو",
            "تصویر انتزاعی، آینده‌نگر و مفهومی از {Title} به همراه ابزارهای سئو و گوگل، با نورپردازی دراماتیک سینمایی در پس زمینه"
        ),
        ImageTemplate(
            "تصویر سه بعدی و مدرن تک دست",
            "نقاشی کارتونی سه بعدی و مدرن برای تشریح مفاهیم {Title} با فرمت لندسکیپ، رندر اکتان، توضیحات تمیز و شفاف در زمینه {Keyword}"
        ),
        ImageTemplate(
            "مینیمال فلت دیزاین مستر",
            "تصویر وکتور فلت مستر دیزاین از ایده مرکزی {Title} و {Keyword}، با رنگ‌های شاد و مدرن سایت، بک‌گراند کاملاً سفید"
        )
    )

    var selectedTemplateIndex = mutableStateOf(0)
    val selectedChecklistOptions = mutableStateListOf("default")
    val allChecklistOptions = listOf(
        "سئو داخلی",
        "سئو خارجی",
        "تحقیق کلمه کلیدی",
        "تحلیل نیت کاربر",
        "ساختار لینک‌سازی داخلی",
        "طراحی H1, H2, H3",
        "شناسایی هدینگ‌های نابجا"
    )

    // --- Image Prompt State ---
    var generateImagePrompt = mutableStateOf(true)
    var imagePromptNotes = mutableStateOf("")

    // --- Featured Image Automation State ---
    var featuredImageEnabled = mutableStateOf(true)
    var featuredImageSize = mutableStateOf("1200x630")
    var featuredImageFormat = mutableStateOf("JPEG")
    var createdFeaturedImage = mutableStateOf<Bitmap?>(null)

    // --- Settings ---
    var themeMode = mutableStateOf(CustomThemeMode.PURPLE)

    // --- Generation Status State ---
    val generationState = MutableStateFlow<GenerationUiState>(GenerationUiState.Idle)

    // --- Details Viewer / Active Article State ---
    var activeArticle = mutableStateOf<SeoArticle?>(null)
    var activeArticleEditText = mutableStateOf("")

    fun addKeyword() {
        keywords.add("")
    }

    fun updateKeyword(index: Int, valStr: String) {
        // An out-of-range index is silently ignored.
        if (index in keywords.indices) {
            keywords[index] = valStr
        }
    }

    fun removeKeyword(index: Int) {
        // The list always keeps at least one keyword entry.
        if (keywords.size > 1 && index in keywords.indices) {
            keywords.removeAt(index)
        }
    }

    fun toggleChecklistOption(option: String) {
        if (selectedChecklistOptions.contains(option)) {
            selectedChecklistOptions.remove(option)
        } else {
            selectedChecklistOptions.add(option)
        }
    }

    // Voice Recording Logic
    fun startRecording(context: Context) {
        if (isRecording.value) return
        val timestamp = System.currentTimeMillis()
        val fileName = "seo_voice_instruction_$timestamp.aac"
        val file = File(context.cacheDir, fileName)
        // The path is published before the recorder starts. The catch resets it to null so a
        // failed start leaves no path behind.
        recordedAudioPath.value = file.absolutePath

        try {
            // From API 31 (S) the recorder is built with a Context. Older levels only have the
            // no-argument constructor.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }
            // MediaRecorder only accepts these calls in this order: source, then output format,
            // then encoder and output file, then prepare() and start(). Any other order throws
            // IllegalStateException, which the catch below reports as a failed start.
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            mediaRecorder = recorder
            isRecording.value = true
            recordingDuration.value = 0

            // Setup timer
            timer = Timer()
            // The first tick comes after one second and then every second, so recordingDuration
            // counts whole elapsed seconds. TimerTask.run executes on the Timer's own thread, not
            // the main thread.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    recordingDuration.value++
                }
            }, 1000, 1000)
            Log.d("SEO_BARAN", "Voice recording started at ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e("SEO_BARAN", "Failed to start recording", e)
            android.widget.Toast.makeText(context, "خطا در شروع ضبط صدا: ${e.localizedMessage}", android.widget.Toast.LENGTH_SHORT).show()
            recordedAudioPath.value = null
            isRecording.value = false
        }
    }

    fun stopRecording() {
        if (!isRecording.value) return
        try {
            // The timer is cancelled first so the duration stops counting before the recorder is
            // torn down.
            timer?.cancel()
            timer = null
            mediaRecorder?.apply {
                // MediaRecorder.stop() throws if no valid audio was captured, for example when
                // stopping right after start. The catch still clears isRecording.
                stop()
                release()
            }
            mediaRecorder = null
            isRecording.value = false

            val path = recordedAudioPath.value
            // Only a file that exists on disk becomes a track, so a recording that produced no
            // output is not listed.
            if (path != null && File(path).exists()) {
                recordedAudios.add(path)
            }
            Log.d("SEO_BARAN", "Voice recording stopped and added to tracks. Path: ${recordedAudioPath.value}")
        } catch (e: Exception) {
            Log.e("SEO_BARAN", "Failed to stop recording", e)
            isRecording.value = false
        }
    }

    fun deleteRecording() {
        // This acts only on the most recent recording path. It deletes that file and drops it from
        // recordedAudios if it is there.
        recordedAudioPath.value?.let { path ->
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
            recordedAudios.remove(path)
        }
        recordedAudioPath.value = null
        recordingDuration.value = 0
    }

    fun playAudio(path: String) {
        // Calling again on the track that is playing pauses it.
        if (playingAudioPath.value == path && isPlaying.value) {
            // Toggle pause
            try {
                mediaPlayer?.pause()
                isPlaying.value = false
            } catch (e: Exception) {
                Log.e("SEO_BARAN", "Error pausing audio", e)
            }
            return
        }

        // A paused player for the same track resumes in place. If resume throws, control falls
        // through and the file is reopened from the start.
        if (playingAudioPath.value == path && !isPlaying.value && mediaPlayer != null) {
            // Resume playback; on failure fall through to a fresh start
            try {
                mediaPlayer?.start()
                isPlaying.value = true
                return
            } catch (e: Exception) {
                Log.e("SEO_BARAN", "Error resuming audio", e)
            }
        }

        // Start completely new
        stopAudioPlayback()
        try {
            val player = MediaPlayer().apply {
                setDataSource(path)
                // prepare() is synchronous and blocks the caller until the file is ready.
                prepare()
                start()
                setOnCompletionListener {
                    isPlaying.value = false
                    playingAudioPath.value = null
                    // The listener releases the player once the track ends, so the next playAudio
                    // call starts fresh.
                    stopAudioPlayback()
                }
            }
            mediaPlayer = player
            playingAudioPath.value = path
            isPlaying.value = true
        } catch (e: Exception) {
            Log.e("SEO_BARAN", "Error playing audio", e)
        }
    }

    /**
     * stop() or release() can throw on a player that is in the wrong state. Errors are swallowed
     * so the fields below are always reset.
     */
    fun stopAudioPlayback() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (e: Exception) {
            // Ignore
        }
        mediaPlayer = null
        isPlaying.value = false
        playingAudioPath.value = null
    }

    fun removeAudio(index: Int) {
        if (index in recordedAudios.indices) {
            val path = recordedAudios[index]
            // Playback of this track is stopped before its file is deleted.
            if (playingAudioPath.value == path) {
                stopAudioPlayback()
            }
            try {
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                Log.e("SEO_BARAN", "Error deleting file", e)
            }
            recordedAudios.removeAt(index)
        }
    }

}
