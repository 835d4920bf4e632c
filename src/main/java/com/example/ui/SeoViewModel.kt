/*
 * Backs a Persian article-writing screen with Compose state and persistence. Form fields are
 * assembled by buildPrompt into one request; generateArticle sends it with any attached images and
 * recordings, cuts the tagged tag and image-prompt blocks out of the reply and stores the article
 * through Room. A canvas studio renders a cover bitmap from the title, brand, source and extra
 * layers, and can save it as a named Room template or export it to the gallery. History, drafts
 * and link memory live as JSON strings in SharedPreferences, while the account type and the chosen
 * writing mode live in the SavedStateHandle. Kotlin runs the property initializers and the two
 * init blocks in file order, so each init block may only touch properties declared above it.
 */
package com.example.ui

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.data.api.Content
import com.example.data.api.GenerateContentRequest
import com.example.data.api.InlineData
import com.example.data.api.Part
import com.example.data.api.RetrofitClient
import com.example.data.api.outsideUrl
import com.example.data.database.AppDatabase
import com.example.data.database.FeaturedImageTemplate
import com.example.data.database.SeoArticle
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One saved generation. The second init block and readHistory build it from JSON objects that must
 * carry the keys "id", "title", "content" and "timestamp"; a missing key throws and empties the
 * whole list being read.
 */
data class GenerationHistoryItem(
    val id: String,
    val title: String,
    val content: String,
    val timestamp: Long // In milliseconds
)

/**
 * Element type of contentGenerationHistory and favoriteContentGenerationHistory, pairing an
 * outline with the full text built from it.
 */
data class ContentGenerationHistoryItem(
    val id: String,
    val outline: String,
    val fullContent: String,
    val timestamp: Long
)

/**
 * One answer choice. Every option in quizQuestions scores 0, 5 or 10.
 */
data class QuizOption(
    val text: String,
    val score: Int
)

/**
 * One question in quizQuestions. In every shown entry, maxScore equals the highest option score,
 * which is 10.
 */
data class QuizQuestion(
    val category: String,
    val questionText: String,
    val options: List<QuizOption>,
    val maxScore: Int
)

/**
 * Exposes most of its state as public MutableState fields that screens write directly; the methods
 * read those fields at call time. The SavedStateHandle carries the keys "account",
 * "mode_template_id", "generate_as_separate" and "initial_template_setup_done", so they survive
 * the view model being rebuilt after process death.
 */
class SeoViewModel(application: Application, private val savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {

    /**
     * The only live player. playAudio creates it and stopAudioPlayback stops, releases and nulls
     * it, so null means no file is loaded.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Assigned only after prepare() and start() have both succeeded; stopRecording stops, releases
     * and clears it.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Ticks recordingDuration once per second during a recording; stopRecording cancels it first
     * so the count stops with the recorder.
     */
    private var timer: Timer? = null

    /**
     * generateArticle sends this key whenever usePublicApiKey is true, bypassing customApiKey.
     */
    private val PUBLIC_API_KEY = "YOUR_PUBLIC_API_KEY"

    /**
     * Holds only the API-key settings and the welcome flag. History, drafts, categories and link
     * memory are in the separate "seo_prefs" file that seoPrefs() opens, so the two must not be
     * confused when adding keys.
     */
    private val prefs = application.getSharedPreferences("seo_baran_prefs", Context.MODE_PRIVATE)

    /**
     * Seeded from prefs at construction; saveCustomApiKey is the only shown writer that keeps this
     * state and the stored value in step. The elvis turns a null from getString into an empty
     * string.
     */
    var customApiKey = mutableStateOf(prefs.getString("custom_api_key", "") ?: "")
    var usePublicApiKey = mutableStateOf(prefs.getBoolean("use_public_api_key", false))
    /**
     * Stays true until disableWelcomeDialog stores false under the same key.
     */
    var showWelcomeDialog = mutableStateOf(prefs.getBoolean("show_welcome_dialog_2026", true))

    /**
     * Starts as the platform sans-serif family before any downloaded font is applied.
     */
    var appFontFamily = mutableStateOf<FontFamily>(FontFamily.SansSerif)
    /**
     * Display names of registered custom fonts, without duplicates. loadedComposeFonts and
     * downloadedTypefaces are keyed by the same names, so a file "My_Font.ttf" appears in all
     * three as "My Font".
     */
    val customFontsList = mutableStateListOf<String>()
    val loadedComposeFonts = mutableMapOf<String, FontFamily>()
    /**
     * getCoverTypeface checks this map before any asset, so a registered name overrides the asset
     * fallbacks.
     */
    val downloadedTypefaces = mutableMapOf<String, Typeface>()
    // Vazirmatn's registration sets the cover font, so it is declared before the init block.
    var coverFontName = mutableStateOf("یکان (Yekan)")

    /**
     * Runs before every property declared below it is initialized. downloadAndLoadVazirmatn only
     * launches a coroutine, so its download and registration happen later;
     * loadPersistedCustomFonts runs synchronously on the constructing thread and reads the font
     * files from disk right away.
     */
    init {
        // Download and load the built-in Vazirmatn font
        downloadAndLoadVazirmatn()
        // Load previously saved custom fonts
        loadPersistedCustomFonts()
    }

    // Canvas Studio States
    var titleColor = mutableStateOf("#FFFFFF")
    /**
     * Title text size in pixels on the rendered bitmap, whose width is 1080 or 1920 depending on
     * featuredImageSize.
     */
    var titleSize = mutableStateOf(65f)
    /**
     * getWeightTypeface treats only the exact string "Bold" as bold; any other value renders
     * normal weight.
     */
    var titleWeight = mutableStateOf("Bold")
    /**
     * Horizontal centre as a fraction of the bitmap width: 0.5 on a 1920-wide cover puts the
     * centred title at x = 960.
     */
    var titleX = mutableStateOf(0.5f)
    /**
     * Baseline of the first title line as a fraction of height: 0.4 on 1080 gives y = 432, and
     * further wrapped lines go below it.
     */
    var titleY = mutableStateOf(0.4f)

    /**
     * Parsed with Color.parseColor when the cover is rendered; an unparsable value falls back to
     * the same orange.
     */
    var brandColor = mutableStateOf("#FFA500")
    var brandSize = mutableStateOf(35f)
    var brandWeight = mutableStateOf("Bold")
    /**
     * Brand position uses the same fractions as the title: 0.5 and 0.6 on 1920x1080 give a centre
     * of (960, 648).
     */
    var brandX = mutableStateOf(0.5f)
    var brandY = mutableStateOf(0.6f)
    /**
     * When true, generateFeaturedImage puts a fixed Persian label before the brand name.
     */
    var brandShowLabel = mutableStateOf(false)

    /**
     * An unparsable colour falls back to this same grey at render time.
     */
    var sourceColor = mutableStateOf("#CCCCCC")
    var sourceSize = mutableStateOf(26f)
    var sourceWeight = mutableStateOf("Normal")
    var sourceX = mutableStateOf(0.5f)
    var sourceY = mutableStateOf(0.7f)
    /**
     * When true, generateFeaturedImage puts a fixed Persian label before the source URL.
     */
    var sourceShowLabel = mutableStateOf(false)

    /**
     * generateFeaturedImage matches "Transparent", "Solid" and "Image"; every other value,
     * including this default, takes the gradient-plus-decoration branch.
     */
    var backgroundMode = mutableStateOf("Gradient")
    /**
     * Used only in "Solid" mode; a value Color.parseColor rejects renders black.
     */
    var solidBackgroundColor = mutableStateOf("#0A0A0A")
    /**
     * The gradient corners override the template's colours; if either fails to parse, that end
     * falls back to the selected imageTemplates entry.
     */
    var gradientStartColor = mutableStateOf("#0D1B2A")
    var gradientEndColor = mutableStateOf("#1B263B")
    var customBgImageUri = mutableStateOf<Uri?>(null)
    /**
     * The renderer draws only this bitmap in "Image" mode and fills dark grey while it is null.
     */
    var customBgImageBitmap = mutableStateOf<Bitmap?>(null)
    /**
     * "Stretch" and "Fit" are matched exactly; any other value, including this default, crops to
     * fill.
     */
    var customBgImageScale = mutableStateOf("Crop")

    // Dynamic Studio layers
    val customTexts = mutableStateListOf<CustomTextLayer>()
    /**
     * saveTemplate stores only the number of these layers, not their bitmaps, so image layers
     * cannot be restored from a template.
     */
    val customImages = mutableStateListOf<CustomImageLayer>()
    /**
     * Initially points at the built-in title layer.
     */
    var activeLayerId = mutableStateOf<String?>("title") // Currently selected layer in the Studio

    // Per-layer Opacity Variables (Title, Brand, Source)
    var titleOpacity = mutableStateOf(1f)
    var brandOpacity = mutableStateOf(1f)
    var sourceOpacity = mutableStateOf(1f)

    // Per-layer Font Family Variables (Title, Brand, Source)
    var titleFontName = mutableStateOf("یکان (Yekan)")
    var brandFontName = mutableStateOf("یکان (Yekan)")
    var sourceFontName = mutableStateOf("یکان (Yekan)")

    // Database
    private val database = AppDatabase.getDatabase(application)
    /**
     * Article DAO used by generateArticle, deleteArticle and updateArticleInDatabase.
     */
    private val dao = database.seoArticleDao()
    /**
     * Template DAO behind userTemplates, saveTemplate and deleteTemplate.
     */
    private val templateDao = database.featuredImageTemplateDao()
    /**
     * WhileSubscribed(5000) keeps the Room query alive for five seconds after the last collector
     * leaves, so a quick configuration change does not restart it. Collectors see an empty list
     * until the first emission.
     */
    val userTemplates = templateDao.getAllTemplates().stateIn(
        viewModelScope, 
        SharingStarted.WhileSubscribed(5000), 
        emptyList()
    )
    /**
     * Same sharing policy as userTemplates, applied to all stored articles.
     */
    val articleHistory = dao.getAllArticles().stateIn(
        viewModelScope, 
        SharingStarted.WhileSubscribed(5000), 
        emptyList()
    )

    // Draft input states
    var title = mutableStateOf("")
    /**
     * Rows of keyword inputs. removeKeyword never drops the last row, and resetGenerationForm and
     * loadArticleIntoForm re-add one empty row, so the UI normally has at least one. Blank rows
     * are filtered out before they reach the prompt or the database.
     */
    var keywords = mutableStateListOf("") // Support multiple dynamic keywords
    var sourceUrl = mutableStateOf("https://")
    var brandName = mutableStateOf("")
    var customDescription = mutableStateOf("")
    /**
     * Passed into the prompt as typed; generateArticle parses it for storage, and non-numeric text
     * is saved as 2000.
     */
    var wordCount = mutableStateOf("2000")
    /**
     * Inserted into the prompt verbatim as the requested number of tags.
     */
    var tagsCount = mutableStateOf("10")
    var selectedImageUri = mutableStateOf<Uri?>(null)
    var selectedImageBitmap = mutableStateOf<Bitmap?>(null)
    
    // Multimedia additional collection
    val selectedImages = mutableStateListOf<Bitmap>()
    /**
     * When false, generateArticle sends only the text prompt and ignores selectedImages and
     * recordedAudios.
     */
    var analyzeMediaEnabled = mutableStateOf(true)
    
    // Dynamic multimedia state
    var isRecording = mutableStateOf(false)
    /**
     * Path of the most recent recording. It is set before the recorder starts and cleared if
     * starting fails; deleteRecording acts on this path only.
     */
    var recordedAudioPath = mutableStateOf<String?>(null)
    /**
     * Files that stopRecording confirmed exist. Each is read whole and attached as AAC audio when
     * media analysis is on.
     */
    val recordedAudios = mutableStateListOf<String>() // List of recorded audio file paths
    /**
     * Whole seconds elapsed, incremented by timer; reset to 0 on each start and on
     * deleteRecording.
     */
    var recordingDuration = mutableStateOf(0)
    /**
     * Non-null while a file is loaded in mediaPlayer, whether playing or paused; playAudio
     * compares it with its argument to choose pause, resume or restart.
     */
    var playingAudioPath = mutableStateOf<String?>(null)
    var isPlaying = mutableStateOf(false)
    
    // Connectivity state
    var isDeviceOnline = mutableStateOf(true)
    
    // Template states
    val imageTemplates = listOf(
        ImageTemplate("طرح کلاسیک طلایی (پیش‌فرض)", Color.BLACK, -14937344, -23296, 452984831, 1),
        ImageTemplate("شفق قطبی مدرن", -16052191, -15322580, -11669782, 436273100, 0),
        ImageTemplate("مینیمال آبرنگی", -2571, -7197, -29042, 301924352, 3),
        ImageTemplate("تکنولوژی سایبرپانک", -16448235, -15071954, -65409, 570490879, 1),
        ImageTemplate("ستاره‌های کویر", -15918294, -14997957, -2053779, 450931053, 2),
        ImageTemplate("منظومه کوانتومی", -14803420, -14013635, -8277350, 587202559, 0),
        ImageTemplate("غروب گرم ساحل", -1609903, -744863, -13984369, 301989887, 3),
        ImageTemplate("امواج مدیترانه‌ای", -16752781, -16084074, -1451866, 451844864, 3),
        ImageTemplate("اداری رسمی", -14863017, -12223587, -5711140, 452984831, 0),
        ImageTemplate("رادار سئو پیشرفته", -15000805, -14408668, -8992832, 360105920, 2),
        ImageTemplate("رویاهای پاستلی", -989457, -4594722, -1785351, 285212672, 0),
        ImageTemplate("کرافتی پاییز روشن", -10998002, -8433884, -2246510, 450738322, 3),
        ImageTemplate("جنگل بارانی گیلان", -15521261, -13543636, -7296683, 451736478, 0),
        ImageTemplate("مهندسی داده تاریک", -16118003, -16764855, -12878, 577036255, 1),
        ImageTemplate("تایپوگرافی صعودی", -14548868, -16646108, -16722689, 436262143, 0),
        ImageTemplate("کاغذ کاهی قدیمی", -726316, -2107962, -6320515, 442257734, 1),
        ImageTemplate("کاخ صورتی", -13952233, -11789276, -38476, 587202559, 2),
        ImageTemplate("استارتاپ خلاق", -332339, -66848, -2841741, 298634444, 0),
        ImageTemplate("بلاک‌چین الماس", -16775148, -16769731, -16763546, 587191818, 1),
        ImageTemplate("انرژی سرخ سئو", -11927552, -8388608, -42658, 587188794, 1),
    )
    /**
     * Restored unchecked by loadTemplate, so a stored index must still fit imageTemplates.
     */
    var selectedTemplateIndex = mutableStateOf(0)

    // Checklist states
    val selectedChecklistOptions = mutableStateListOf(
        "ساخت عنوان",
        "ساخت پیوند یکتا انگلیسی",
        "مقدمه محتوا",
        "درج پاراگراف",
        "درج لیست ها",
        "درج جدول",
        "درج نقل قول",
        "درج تیترهای h2 و h3",
        "درج ایموجی مرتبط برای متن ها",
        "نتیجه گیری"
    )
    /**
     * Every choice the checklist offers. toggleChecklistOption works by string equality, so these
     * texts must match the selected strings exactly.
     */
    val allChecklistOptions = listOf(
        "ساخت عنوان", "ساخت پیوند یکتا انگلیسی", "مقدمه محتوا", "درج پاراگراف",
        "درج لیست ها", "درج جدول", "درج نقل قول", "درج تیترهای h2 و h3",
        "درج ایموجی مرتبط برای متن ها", "کال تو اکشن", "نتیجه گیری", "ساخت 10 عدد faq با پاسخ", "رنگ بندی جذاب تیترها"
    )

    /**
     * Chooses which of buildPrompt's two image-prompt instructions is sent; only the true branch
     * includes imagePromptNotes.
     */
    var generateImagePrompt = mutableStateOf(false)
    var imagePromptNotes = mutableStateOf("")

    // Featured Image Dimension options
    var featuredImageEnabled = mutableStateOf(false)
    /**
     * generateFeaturedImage matches two Persian labels for portrait (1080x1920) and square
     * (1080x1080); any other value renders 1920x1080.
     */
    var featuredImageSize = mutableStateOf("افقی (16:9)")
    /**
     * downloadFeaturedImage recognises "PNG", "JPG", "JPEG" and "WEBP"; other values are encoded
     * as PNG, but the file extension is still the lowercased value.
     */
    var featuredImageFormat = mutableStateOf("PNG")
    /**
     * The last bitmap rendered by generateFeaturedImage; downloadFeaturedImage does nothing while
     * it is null.
     */
    var createdFeaturedImage = mutableStateOf<Bitmap?>(null)

    // Theme state
    var themeMode = mutableStateOf(CustomThemeMode.DARK)

    // Operation State
    val generationState = MutableStateFlow<GenerationUiState>(GenerationUiState.Idle)
    var activeArticle = mutableStateOf<SeoArticle?>(null)
    var activeArticleEditText = mutableStateOf("")

    // Test connection states
    var isTestingApiKey = mutableStateOf(false)
    /**
     * Null while a test is running or before any test; otherwise it holds the message shown to the
     * user.
     */
    var testApiKeyResult = mutableStateOf<String?>(null)
    /**
     * apply() writes asynchronously, but the state changes at once, so the dialog hides before the
     * write completes.
     */
    fun disableWelcomeDialog() {
        showWelcomeDialog.value = false
        prefs.edit().putBoolean("show_welcome_dialog_2026", false).apply()
    }

    /**
     * Runs on the IO dispatcher. The font file is fetched only when it is not already on disk:
     * first from the primary URL with 15-second connect and read timeouts, then from the backup
     * URL with the platform's default timeouts. Each failure is logged, not rethrown.
     */
    private fun downloadAndLoadVazirmatn() {
        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            // Stored in internal files, so once the download succeeds later launches skip the
            // network entirely.
            val fontFile = File(app.filesDir, "vazirmatn_regular.ttf")
            
            // If file doesn't exist, download it from the CDN
            if (!fontFile.exists()) {
                try {
                    val url = "https://cdn.jsdelivr.net/gh/rastikerdar/vazirmatn@v33.003/fonts/ttf/Vazirmatn-Regular.ttf"
                    // Both URLs go through outsideUrl before a connection is opened.
                    val connection = java.net.URL(outsideUrl(url)).openConnection() as java.net.HttpURLConnection
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.inputStream.use { input ->
                        fontFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    Log.d("SEO_BARAN", "Downloaded Vazirmatn-Regular.ttf from JSDelivr")
                } catch (e: Exception) {
                    Log.e("SEO_BARAN", "Failed to download Vazirmatn from CDN, trying GitHub backup", e)
                    // Backup download URL
                    try {
                        val backupUrl = "https://github.com/rastikerdar/vazirmatn/raw/master/fonts/ttf/Vazirmatn-Regular.ttf"
                        // openStream uses default timeouts, unlike the primary attempt.
                        java.net.URL(outsideUrl(backupUrl)).openStream().use { input ->
                            fontFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    } catch (e2: Exception) {
                        Log.e("SEO_BARAN", "Failed backup Vazirmatn download", e2)
                    }
                }
            }

            // Register locally if the file was created/exists
            if (fontFile.exists()) {
                withContext(Dispatchers.Main) {
                    applyVazirmatnFont(fontFile)
                }
            }
        }
    }

    // Font uploader: copies the picked font and registers it
    fun uploadCustomFont(context: Context, uri: Uri, customName: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            uploadCustomFontCoroutine(context, uri, customName)
        }
    }

    /**
     * Registers every .ttf or .otf file in the custom fonts folder, matching the suffix
     * case-sensitively. Each file yields a platform Typeface for the canvas and a Compose
     * FontFamily for the UI, both keyed by the display name. A file that fails to load is logged
     * and skipped without stopping the loop.
     */
    fun loadPersistedCustomFonts() {
        val app = getApplication<Application>()
        val customFontsDir = File(app.filesDir, "custom_fonts")
        if (!customFontsDir.exists()) {
            customFontsDir.mkdirs()
        }

        // listFiles returns null when the folder cannot be read; the null check below then skips
        // registration.
        val files = customFontsDir.listFiles { _, name ->
            name.endsWith(".ttf") || name.endsWith(".otf")
        }

        if (files != null) {
            for (file in files) {
                // Underscores become spaces, so "Iran_Sans.ttf" registers as "Iran Sans".
                val displayName = file.nameWithoutExtension
                    .replace("_", " ")
                try {
                    val typeface = Typeface.createFromFile(file)
                    downloadedTypefaces[displayName] = typeface
                    
                    val composeFamily = FontFamily(
                        Font(file)
                    )
                    loadedComposeFonts[displayName] = composeFamily
                    // Reloading replaces the map entries but adds no duplicate to the visible
                    // list.
                    if (!customFontsList.contains(displayName)) {
                        customFontsList.add(displayName)
                    }
                } catch (e: Exception) {
                    Log.e("SEO_BARAN", "Error registering custom font ${file.name}", e)
                }
            }
        }
    }

    /**
     * Updates the state and the stored key together; apply() persists asynchronously.
     */
    fun saveCustomApiKey(key: String) {
        customApiKey.value = key
        prefs.edit().putString("custom_api_key", key).apply()
    }

    /**
     * Controls whether generateArticle uses PUBLIC_API_KEY or customApiKey.
     */
    fun saveUsePublicApiKey(usePublic: Boolean) {
        usePublicApiKey.value = usePublic
        prefs.edit().putBoolean("use_public_api_key", usePublic).apply()
    }

    fun downloadCoverFont(fontName: String, context: Context, onComplete: () -> Unit = {}) {
        onComplete()
    }

    /**
     * Rejects blank names with a toast before launching. The coroutine runs on viewModelScope's
     * main dispatcher, so the toasts after the Room insert are shown from the main thread.
     */
    fun saveTemplate(nameStr: String, context: Context) {
        if (nameStr.isBlank()) {
            Toast.makeText(context, "نام قالب نمی\u200cتواند خالی باشد!", Toast.LENGTH_SHORT).show()
            return
        }
        viewModelScope.launch {
            try {
                // Each text layer is stored as fields joined by "&&&", layers joined by "|||"
                val textLayersStr = customTexts.joinToString("|||") {
                    "${it.text}&&&${it.color}&&&${it.size}&&&${it.weight}&&&${it.x}&&&${it.y}&&&${it.opacity}&&&${it.fontName}"
                }
                // Arguments are positional, so their order must match the FeaturedImageTemplate
                // constructor exactly. The last argument stores only the count of image layers.
                val template = FeaturedImageTemplate(
                    0,
                    nameStr,
                    titleColor.value,
                    titleSize.value,
                    titleWeight.value,
                    titleX.value,
                    titleY.value,
                    titleOpacity.value,
                    titleFontName.value,
                    brandColor.value,
                    brandSize.value,
                    brandWeight.value,
                    brandX.value,
                    brandY.value,
                    brandShowLabel.value,
                    brandOpacity.value,
                    brandFontName.value,
                    sourceColor.value,
                    sourceSize.value,
                    sourceWeight.value,
                    sourceX.value,
                    sourceY.value,
                    sourceShowLabel.value,
                    sourceOpacity.value,
                    sourceFontName.value,
                    backgroundMode.value,
                    solidBackgroundColor.value,
                    gradientStartColor.value,
                    gradientEndColor.value,
                    customBgImageScale.value,
                    coverFontName.value,
                    selectedTemplateIndex.value,
                    textLayersStr,
                    customImages.size
                )
                templateDao.insertTemplate(template)
                Toast.makeText(context, "قالب با موفقیت ذخیره شد!", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "خطا در ذخیره قالب: " + e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs synchronously on the caller. It restores every scalar studio field, rebuilds
     * customTexts from the serialized string, then re-renders the cover through
     * generateFeaturedImage so the preview matches the template. Any exception stops the restore
     * partway and shows an error toast.
     */
    fun loadTemplate(template: FeaturedImageTemplate, context: Context) {
        try {
            titleColor.value = template.titleColor
            titleSize.value = template.titleSize
            titleWeight.value = template.titleWeight
            titleX.value = template.titleX
            titleY.value = template.titleY
            titleOpacity.value = template.titleOpacity
            titleFontName.value = template.titleFont
            brandColor.value = template.brandColor
            brandSize.value = template.brandSize
            brandWeight.value = template.brandWeight
            brandX.value = template.brandX
            brandY.value = template.brandY
            brandShowLabel.value = template.brandShowLabel
            brandOpacity.value = template.brandOpacity
            brandFontName.value = template.brandFont
            sourceColor.value = template.sourceColor
            sourceSize.value = template.sourceSize
            sourceWeight.value = template.sourceWeight
            sourceX.value = template.sourceX
            sourceY.value = template.sourceY
            sourceShowLabel.value = template.sourceShowLabel
            sourceOpacity.value = template.sourceOpacity
            sourceFontName.value = template.sourceFont
            backgroundMode.value = template.backgroundMode
            solidBackgroundColor.value = template.solidBackgroundColor
            gradientStartColor.value = template.gradientStartColor
            gradientEndColor.value = template.gradientEndColor
            customBgImageScale.value = template.customBgImageScale
            coverFontName.value = template.coverFontName
            selectedTemplateIndex.value = template.selectedTemplateIndex

            // Cleared even when the template has no layers, so loading a template never keeps the
            // previous extra text layers.
            customTexts.clear()
            if (template.extraTextLayersSerialized.isNotBlank()) {
                val lines = template.extraTextLayersSerialized.split("|||")
                for (line in lines) {
                    val parts = line.split("&&&")
                    // Entries with fewer than six fields are dropped. Fields seven and eight may
                    // be absent and then default to full opacity and the default font name.
                    // Unparsable numbers fall back per field: "Hi&&&#FFF&&&abc&&&Bold&&&0.2&&&0.3"
                    // loads with size 30, x 0.2 and y 0.3.
                    if (parts.size >= 6) {
                        customTexts.add(
                            CustomTextLayer(
                                text = parts[0],
                                color = parts[1],
                                size = parts[2].toFloatOrNull() ?: 30f,
                                weight = parts[3],
                                x = parts[4].toFloatOrNull() ?: 0.5f,
                                y = parts[5].toFloatOrNull() ?: 0.8f,
                                opacity = parts.getOrNull(6)?.toFloatOrNull() ?: 1.0f,
                                fontName = parts.getOrNull(7) ?: "یکان (Yekan)"
                            )
                        )
                    }
                }
            }
            generateFeaturedImage(context)
            Toast.makeText(context, "قالب با موفقیت بازنشانی شد!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "خطا در لود قالب: " + e.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Deletes by id only; the userTemplates flow drops the row once Room emits again.
     */
    fun deleteTemplate(id: Int, context: Context) {
        viewModelScope.launch {
            try {
                templateDao.deleteTemplateById(id)
                Toast.makeText(context, "قالب حذف شد", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "خطا در حذف قالب: " + e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * Adds an empty row; blank rows are ignored when building the prompt.
     */
    fun addKeyword() {
        keywords.add("")
    }

    /**
     * Out-of-range indexes are ignored instead of throwing.
     */
    fun updateKeyword(index: Int, valStr: String) {
        if (index in keywords.indices) {
            keywords[index] = valStr
        }
    }

    /**
     * Refuses to remove the last remaining row, so the keyword list never becomes empty through
     * this method.
     */
    fun removeKeyword(index: Int) {
        if (keywords.size > 1 && index in keywords.indices) {
            keywords.removeAt(index)
        }
    }

    /**
     * Adds at the end when absent, so the prompt lists options in the order they were switched on.
     */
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
        recordedAudioPath.value = file.absolutePath

        try {
            // On API 31 and later, the constructor that takes a Context is used.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }
            // MediaRecorder requires this order: source, then format, then encoder, then output
            // file, then prepare and start. Moving a setter after prepare() throws
            // IllegalStateException.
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
            // The first tick comes one second after start and then every second, so
            // recordingDuration counts whole seconds elapsed.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    recordingDuration.value++
                }
            }, 1000, 1000)
            Log.d("SEO_BARAN", "Voice recording started at ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e("SEO_BARAN", "Failed to start recording", e)
            Toast.makeText(context, "خطا در شروع ضبط صدا: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            recordedAudioPath.value = null
            isRecording.value = false
        }
    }

    /**
     * Cancels the timer before stopping the recorder so the duration freezes at the stop point.
     * The path is added to recordedAudios only if the file actually exists.
     */
    fun stopRecording() {
        if (!isRecording.value) return
        try {
            timer?.cancel()
            timer = null
            mediaRecorder?.apply {
                stop()
                release()
            }
            mediaRecorder = null
            isRecording.value = false

            val path = recordedAudioPath.value
            if (path != null && File(path).exists()) {
                recordedAudios.add(path)
            }
            Log.d("SEO_BARAN", "Voice recording stopped and added to tracks. Path: ${recordedAudioPath.value}")
        } catch (e: Exception) {
            Log.e("SEO_BARAN", "Failed to stop recording", e)
            isRecording.value = false
        }
    }

    /**
     * Acts only on the latest recording path, deleting its file and list entry, and resets the
     * counter. Older tracks are removed through removeAudio by index.
     */
    fun deleteRecording() {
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

    /**
     * One entry point for three cases: the same file playing pauses it; the same file paused with
     * a live player resumes it; anything else stops the current player and starts the new file
     * from the beginning.
     */
    fun playAudio(path: String) {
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

        // A paused file keeps its path in playingAudioPath, because only completion and
        // stopAudioPlayback clear it; that is what makes resuming possible here.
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
            // prepare() is synchronous, so the file is loaded on the calling thread before
            // start().
            val player = MediaPlayer().apply {
                setDataSource(path)
                prepare()
                start()
                setOnCompletionListener {
                    // The qualifier is needed because inside apply on a MediaPlayer, an
                    // unqualified isPlaying would refer to the player's own isPlaying property.
                    this@SeoViewModel.isPlaying.value = false
                    playingAudioPath.value = null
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
     * Errors from stop or release, such as calling stop on a player in an invalid state, are
     * swallowed. The three state fields are reset either way, so the UI always returns to idle.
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

    /**
     * Stops playback first if this file is playing, so the player never reads a deleted file.
     * Ignores out-of-range indexes.
     */
    fun removeAudio(index: Int) {
        if (index in recordedAudios.indices) {
            val path = recordedAudios[index]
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

    // Live Preview State for Image Generation
    val imageKeyword = mutableStateOf("عکس های تولید سئوباران")
    /**
     * These defaults are exactly the values getGeneratedImageUrl leaves out of the prompt, so
     * untouched options add nothing to it.
     */
    val imageStyleType = mutableStateOf("واقع گرایانه")
    val imageLighting = mutableStateOf("طبیعی")
    val imageMood = mutableStateOf("امیدوارکننده")
    val imageColorPalette = mutableStateOf("خودکار")
    val imageComposition = mutableStateOf("استاندارد")
    /**
     * getGeneratedImageUrl maps three of its ratio labels to fixed sizes; this default and any
     * unknown label give 1024x1024.
     */
    val imageAspectRatio = mutableStateOf("1:1 (اینستاگرام)")
    
    // AI drafted state
    val imgDraftPrompt = mutableStateOf<String?>(null)
    val imgDraftNegativePrompt = mutableStateOf<String?>(null)
    val imgDraftAlt = mutableStateOf<String?>(null)
    val imgDraftTitle = mutableStateOf<String?>(null)
    val imgDraftFileName = mutableStateOf<String?>(null)
    val imgDraftTags = mutableStateOf<List<String>>(emptyList())
    
    /**
     * True only while draftImageOptimizations is waiting out its delay.
     */
    val isDraftingImgPrompt = mutableStateOf(false)

    // Builds the preview image URL from the keyword, ratio and style options
    fun getGeneratedImageUrl(keyword: String, aspectRatio: String): String {
        val cleanKey = if (keyword.isBlank()) "سئوباران" else keyword
        val encodedKey = try {
            java.net.URLEncoder.encode(cleanKey, "UTF-8")
        } catch (e: Exception) {
            cleanKey
        }

        // Ratios sizes
        val widthHeight = when (aspectRatio) {
            "16:9 (عریض یوتیوب)" -> "width=1280&height=720"
            "9:16 (استوری موبایل)" -> "width=720&height=1280"
            "4:3 (کلاسیک بلاگی)" -> "width=1024&height=768"
            else -> "width=1024&height=1024"
        }

        // Style options
        val styleStr = imageStyleType.value
        val lightStr = imageLighting.value
        val moodStr = imageMood.value

        // Each style option is appended only when it is non-blank and differs from its default,
        // followed by a fixed quality suffix. With the keyword "coffee" and all defaults the
        // prompt becomes "coffee ultra-high quality ..." and, for the 16:9 label, the query starts
        // "width=1280&height=720".
        val promptBuilder = buildString {
            append(cleanKey)
            if (styleStr.isNotBlank() && styleStr != "واقع گرایانه") append(", style: $styleStr photography,")
            if (lightStr.isNotBlank() && lightStr != "طبیعی") append(", $lightStr lighting,")
            if (moodStr.isNotBlank() && moodStr != "امیدوارکننده") append(", mood: $moodStr,")
            append(" ultra-high quality in Iran context minimalist cover featured beautiful typography brand shape")
        }

        // URLEncoder uses form encoding, so spaces in the prompt become "+" in the path segment.
        val encodedPrompt = try {
            java.net.URLEncoder.encode(promptBuilder, "UTF-8")
        } catch (e: Exception) {
            promptBuilder
        }

        return "https://image.pollinations.ai/prompt/$encodedPrompt?$widthHeight&nologo=true&model=flux"
    }

    /**
     * Makes no network call. After a fixed 2.2-second wait it fills every draft field from the
     * arguments and fixed text, then clears isDraftingImgPrompt.
     */
    fun draftImageOptimizations(promptText: String, style: String, lightStr: String, mood: String, aspectRatio: String) {
        isDraftingImgPrompt.value = true
        // Simulated drafting: fills the draft fields locally after a fixed delay
        kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
            delay(2200)
            
            val topicPart = if (promptText.isBlank()) "یک کسب و کار دیجیتال لوکس و مدرن" else promptText
            // The last tag is the topic with spaces turned into underscores and cut to 12
            // characters.
            val tagsList = listOf("سئو_تهران", "طراحی_سایت_سئوباران", "مزرعه_دیجیتال", "گرافیک_دیجیتال", topicPart.replace(" ", "_").take(12))

            // The suffix is the current time in milliseconds modulo 9000, so it always falls
            // between 0 and 8999; a clock value of 20000 gives 2000.
            imgDraftFileName.value = "seo-image-optimized-${System.currentTimeMillis() % 9000}"
            imgDraftTitle.value = "طراحی عکس شاخص حرفه‌ای: $topicPart"
            imgDraftAlt.value = "این عکس حرفه‌ای با مشخصات نور $lightStr و استایل $style گرفته شده است."
            imgDraftPrompt.value = "A ultra starkly profession photo in $style with lighting: $lightStr and mood: $mood of $topicPart. Elegant Tehran corporate building environment, 8k resolution, clean modern architecture design, golden ratio focus. Ratio: $aspectRatio"
            imgDraftNegativePrompt.value = "blurry, deformed body parts, weird eyes, OCR text marks, distracting elements at corners, CGI watermarks, low-quality vector graph."
            imgDraftTags.value = tagsList
            
            isDraftingImgPrompt.value = false
        }
    }
    // Custom typeface loading helper
    fun getCoverTypeface(fontName: String): Typeface {
        // A font registered under this name (Vazirmatn, uploaded or persisted) comes first.
        downloadedTypefaces[fontName]?.let { return it }
        val context = getApplication<Application>()
        return try {
            when (fontName) {
                "IRANSans" -> {
                    try {
                        Typeface.createFromAsset(context.assets, "fonts/IRANSans.ttf")
                    } catch (e: Exception) {
                        try {
                            Typeface.createFromAsset(context.assets, "fonts/IRANSans.otf")
                        } catch (e2: Exception) {
                            Typeface.createFromAsset(context.assets, "fonts/default.otf")
                        }
                    }
                }
                "IRANYekan" -> {
                    try {
                        Typeface.createFromAsset(context.assets, "fonts/IRANYekan.ttf")
                    } catch (e: Exception) {
                        try {
                            Typeface.createFromAsset(context.assets, "fonts/IRANYekan.otf")
                        } catch (e2: Exception) {
                            Typeface.createFromAsset(context.assets, "fonts/default.otf")
                        }
                    }
                }
                else -> {
                    try {
                        Typeface.createFromAsset(context.assets, "fonts/default.otf")
                    } catch (e: Exception) {
                        Typeface.DEFAULT
                    }
                }
            }
        } catch (e: Exception) {
            Typeface.DEFAULT
        }
    }

    /**
     * New layers start at the canvas centre, white, bold, 64 px, with the "IRANSans" name that
     * getCoverTypeface resolves from assets.
     */
    fun addCustomTextLayer() {
        // Each layer keeps the random id CustomTextLayer gives it.
        customTexts.add(
            CustomTextLayer(
                text = "متن جدید اضافی",
                x = 0.5f,
                y = 0.5f,
                color = "#FFFFFF",
                size = 64f,
                fontName = "IRANSans",
                weight = "Bold",
                opacity = 1.0f
            )
        )
    }

    /**
     * sizePercent is a share of the canvas width: 20 on a 1920-wide cover draws the image 384 px
     * wide.
     */
    fun addCustomImageLayer(bitmap: Bitmap) {
        customImages.add(
            CustomImageLayer(
                bitmap = bitmap,
                x = 0.5f,
                y = 0.5f,
                sizePercent = 20f,
                opacity = 1.0f
            )
        )
    }

    /**
     * Renders synchronously on the calling thread into a fresh bitmap and publishes it in
     * createdFeaturedImage. Layers are painted in a fixed order—background, title, brand, source,
     * extra texts, extra images—so each later layer covers earlier ones.
     */
    fun generateFeaturedImage(context: Context) {
        val width: Int
        val height: Int
        when (featuredImageSize.value) {
            "عمودی (9:16)" -> { width = 1080; height = 1920 }
            "مربعی (1:1)" -> { width = 1080; height = 1080 }
            else -> { width = 1920; height = 1080 } // 16:9
        }

        // ARGB_8888 keeps an alpha channel, which the "Transparent" mode and the opacity settings
        // depend on.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. Draw background based on Background Mode
        when (backgroundMode.value) {
            "Transparent" -> {
                // Clear with alpha (transparent)
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            }
            "Solid" -> {
                val solidBgColor = try {
                    Color.parseColor(solidBackgroundColor.value)
                } catch (e: Exception) {
                    Color.BLACK
                }
                canvas.drawColor(solidBgColor)
            }
            "Image" -> {
                val customBmp = customBgImageBitmap.value
                if (customBmp != null) {
                    val paint = Paint().apply { isAntiAlias = true }
                    val srcRect = Rect(0, 0, customBmp.width, customBmp.height)
                    val dstRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

                    when (customBgImageScale.value) {
                        "Stretch" -> {
                            canvas.drawBitmap(customBmp, srcRect, dstRect, paint)
                        }
                        "Fit" -> {
                            // fit with black margins
                            val scale = min(width.toFloat() / customBmp.width, height.toFloat() / customBmp.height)
                            val bitmapScaledWidth = customBmp.width * scale
                            val bitmapScaledHeight = customBmp.height * scale
                            val fitRect = RectF(
                                (width - bitmapScaledWidth) / 2f,
                                (height - bitmapScaledHeight) / 2f,
                                ((width - bitmapScaledWidth) / 2f) + bitmapScaledWidth,
                                ((height - bitmapScaledHeight) / 2f) + bitmapScaledHeight
                            )
                            canvas.drawColor(Color.BLACK)
                            canvas.drawBitmap(customBmp, srcRect, fitRect, paint)
                        }
                        else -> {
                            // smart crop fill to keep aspect ratio
                            val scale = max(width.toFloat() / customBmp.width, height.toFloat() / customBmp.height)
                            val bitmapScaledWidth = customBmp.width * scale
                            val bitmapScaledHeight = customBmp.height * scale
                            val croppedRect = RectF(
                                (width - bitmapScaledWidth) / 2f,
                                (height - bitmapScaledHeight) / 2f,
                                ((width - bitmapScaledWidth) / 2f) + bitmapScaledWidth,
                                ((height - bitmapScaledHeight) / 2f) + bitmapScaledHeight
                            )
                            canvas.drawBitmap(customBmp, srcRect, croppedRect, paint)
                        }
                    }
                } else {
                    // Default solid placeholder color when no custom image is loaded
                    canvas.drawColor(Color.DKGRAY)
                }
            }
            else -> { // Gradient + Elements
                // Throws if selectedTemplateIndex is outside imageTemplates; the template supplies
                // the decoration colours and style, plus fallback gradient colours.
                val t = imageTemplates[selectedTemplateIndex.value]
                val bgStart = try {
                    Color.parseColor(gradientStartColor.value)
                } catch (e: Exception) {
                    t.bgStartColor
                }
                val bgEnd = try {
                    Color.parseColor(gradientEndColor.value)
                } catch (e: Exception) {
                    t.bgEndColor
                }

                // High quality gradient shader
                val gradientPaint = Paint().apply {
                    isAntiAlias = true
                    shader = LinearGradient(
                        0f, 0f, width.toFloat(), height.toFloat(),
                        intArrayOf(bgStart, bgEnd),
                        null,
                        Shader.TileMode.CLAMP
                    )
                }
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)

                // draw elements in that background
                val circlePaint = Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.FILL
                    color = t.elementColor
                    alpha = 80 // Subtly translucent layer
                }

                // Each case draws decorations sized as fractions of the canvas width; a styleType
                // outside 0 to 3 leaves the plain gradient.
                when (t.styleType) {
                    0 -> { // Circles overlap
                        canvas.drawCircle(width * 0.2f, height * 0.25f, width * 0.25f, circlePaint)
                        // The colour is set again before the new alpha for the same reason:
                        // setting the colour resets alpha.
                        circlePaint.color = t.elementColor
                        circlePaint.alpha = 40
                        canvas.drawCircle(width * 0.8f, height * 0.75f, width * 0.35f, circlePaint)
                    }
                    1 -> { // Circles and grid
                        canvas.drawCircle(width * 0.15f, height * 0.2f, width * 0.3f, circlePaint)

                        circlePaint.color = t.strokeColor
                        circlePaint.alpha = 30
                        canvas.drawCircle(width * 0.85f, height * 0.8f, width * 0.4f, circlePaint)

                        // grid lines
                        val linePaint = Paint().apply {
                            isAntiAlias = true
                            color = t.strokeColor
                            strokeWidth = 3f
                            style = Paint.Style.STROKE
                        }
                        // One spacing, based on width, is used for both axes. On 1920x1080 it is
                        // 160 px, giving 13 vertical lines, and the horizontal lines past y = 1080
                        // fall outside the canvas.
                        val spacing = width / 12f
                        for (i in 0..12) {
                            canvas.drawLine(spacing * i, 0f, spacing * i, height.toFloat(), linePaint)
                            canvas.drawLine(0f, spacing * i, width.toFloat(), spacing * i, linePaint)
                        }
                    }
                    // Three concentric rings at 15, 30 and 45 percent of the width: 288, 576 and
                    // 864 px on a 1920-wide canvas.
                    2 -> { // Concentric rings
                        circlePaint.style = Paint.Style.STROKE
                        circlePaint.strokeWidth = 5f
                        circlePaint.alpha = 90
                        canvas.drawCircle(width / 2f, height / 2f, width * 0.15f, circlePaint)
                        canvas.drawCircle(width / 2f, height / 2f, width * 0.3f, circlePaint)
                        canvas.drawCircle(width / 2f, height / 2f, width * 0.45f, circlePaint)
                    }
                    // The closed path runs two curves across the lower part of the canvas and then
                    // along the bottom edge, so the area below the wave is filled.
                    3 -> { // Curved flowing waves
                        val wavePath = Path().apply {
                            moveTo(0f, height * 0.7f)
                            quadTo(width * 0.25f, height * 0.6f, width * 0.5f, height * 0.75f)
                            quadTo(width * 0.75f, height * 0.9f, width.toFloat(), height * 0.8f)
                            lineTo(width.toFloat(), height.toFloat())
                            lineTo(0f, height.toFloat())
                            close()
                        }
                        circlePaint.alpha = 60
                        canvas.drawPath(wavePath, circlePaint)
                    }
                }
            }
        }

        // 2. Draw Main Title Text
        val activeTitleFont = getCoverTypeface(titleFontName.value)
        // A blank title renders a fixed placeholder, so the cover preview is never empty.
        val drawTitle = if (title.value.isNotBlank()) title.value else "عنوان محتوا"
        val titlePaint = Paint().apply {
            isAntiAlias = true
            try {
                color = Color.parseColor(titleColor.value)
            } catch (e: Exception) {
                color = Color.WHITE
            }
            // Set after the colour so the opacity survives the colour assignment.
            alpha = (titleOpacity.value * 255).toInt().coerceIn(0, 255)
            textSize = titleSize.value
            textAlign = Paint.Align.CENTER
            typeface = getWeightTypeface(activeTitleFont, titleWeight.value)
        }
        val tXPos = titleX.value * width
        // drawText treats y as the text baseline, not the top, so 0.4 places the baseline of the
        // first line at that fraction.
        val tYPos = titleY.value * height
        // handle line split on width overflow
        val titleLines = wrapText(drawTitle, titlePaint, width * 0.85f)
        var tLineY = tYPos
        for (line in titleLines) {
            canvas.drawText(line, tXPos, tLineY, titlePaint)
            tLineY += titlePaint.textSize * 1.2f
        }

        // 3. Draw Brand Name below
        val activeBrandFont = getCoverTypeface(brandFontName.value)
        // A blank brand name is drawn as a fixed placeholder. Unlike the title, the brand is never
        // wrapped.
        val drawBrand = if (brandName.value.isNotBlank()) brandName.value else "نام برند"
        val brandFinalText = if (brandShowLabel.value) "برند: $drawBrand" else drawBrand
        val brandPaint = Paint().apply {
            isAntiAlias = true
            try {
                color = Color.parseColor(brandColor.value)
            } catch (e: Exception) {
                color = Color.parseColor("#FFA500")
            }
            alpha = (brandOpacity.value * 255).toInt().coerceIn(0, 255)
            textSize = brandSize.value
            textAlign = Paint.Align.CENTER
            typeface = getWeightTypeface(activeBrandFont, brandWeight.value)
        }
        val bXPos = brandX.value * width
        val bYPos = brandY.value * height
        canvas.drawText(brandFinalText, bXPos, bYPos, brandPaint)

        // 4. Draw Source / URL below
        val rawSource = if (sourceUrl.value.isNotBlank() && sourceUrl.value != "https://") sourceUrl.value else ""
        if (rawSource.isNotBlank()) {
            val activeSrcFont = getCoverTypeface(sourceFontName.value)
            val sourceFinalText = if (sourceShowLabel.value) "منبع: $rawSource" else rawSource
            val srcPaint = Paint().apply {
                isAntiAlias = true
                try {
                    color = Color.parseColor(sourceColor.value)
                } catch (e: Exception) {
                    color = Color.parseColor("#CCCCCC")
                }
                alpha = (sourceOpacity.value * 255).toInt().coerceIn(0, 255)
                textSize = sourceSize.value
                textAlign = Paint.Align.CENTER
                typeface = getWeightTypeface(activeSrcFont, sourceWeight.value)
            }
            val sXPos = width * sourceX.value
            val sYPos = height * sourceY.value
            canvas.drawText(sourceFinalText, sXPos, sYPos, srcPaint)
        }

        // 5. Draw additional Custom Text layers
        customTexts.forEach { layer ->
            val textTypeface = getCoverTypeface(layer.fontName)
            val customPaint = Paint().apply {
                isAntiAlias = true
                try {
                    color = Color.parseColor(layer.color)
                } catch (e: Exception) {
                    color = Color.WHITE
                }
                alpha = (layer.opacity * 255).toInt().coerceIn(0, 255)
                textSize = layer.size
                textAlign = Paint.Align.CENTER
                typeface = getWeightTypeface(textTypeface, layer.weight)
            }
            canvas.drawText(
                layer.text,
                width * layer.x,
                height * layer.y,
                customPaint
            )
        }

        // 6. Draw additional Custom Image layers
        customImages.forEach { imgLayer ->
            val imgToDraw = imgLayer.bitmap
            // Height follows the bitmap's own aspect ratio. An 800x400 image at 20 percent on
            // 1920x1080 becomes 384x192; centred at (0.5, 0.5), its top-left corner is at (768,
            // 444).
            val targetWidth = width * (imgLayer.sizePercent / 100f)
            val scaleRatio = imgToDraw.height.toFloat() / imgToDraw.width.toFloat()
            val targetHeight = targetWidth * scaleRatio

            val dstLeft = (width * imgLayer.x) - (targetWidth / 2f)
            val dstTop = (height * imgLayer.y) - (targetHeight / 2f)
            val dstRect = RectF(dstLeft, dstTop, dstLeft + targetWidth, dstTop + targetHeight)

            val imgPaint = Paint().apply {
                isAntiAlias = true
                alpha = (imgLayer.opacity * 255).toInt().coerceIn(0, 255)
            }
            // A null source rect draws the whole bitmap scaled into dstRect.
            canvas.drawBitmap(imgToDraw, null, dstRect, imgPaint)
        }

        createdFeaturedImage.value = bitmap
    }

    /**
     * Only the exact string "Bold" selects the bold style; when the font file has no bold face,
     * the platform may synthesize it.
     */
    private fun getWeightTypeface(tf: Typeface, weight: String): Typeface {
        return if (weight == "Bold") {
            Typeface.create(tf, Typeface.BOLD)
        } else {
            Typeface.create(tf, Typeface.NORMAL)
        }
    }

    // Helper: Text wrap helper to ensure lines do not go out of visible area
    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        val words = text.split(" ")
        val result = mutableListOf<String>()
        var currentLine = StringBuilder()

        for (word in words) {
            val combinedText = if (currentLine.isEmpty()) word else "${currentLine} $word"
            if (paint.measureText(combinedText) < maxWidth) {
                currentLine.append(if (currentLine.isEmpty()) "" else " ").append(word)
            } else {
                if (currentLine.isNotEmpty()) {
                    result.add(currentLine.toString())
                }
                currentLine = StringBuilder(word)
            }
        }
        if (currentLine.isNotEmpty()) {
            result.add(currentLine.toString())
        }
        // Empty text produces no lines, so the original text is returned as one line to keep at
        // least one draw call.
        return if (result.isEmpty()) listOf(text) else result
    }

    // Download Featured Image as File/MediaStore
    fun downloadFeaturedImage(context: Context) {
        val bmp = createdFeaturedImage.value ?: return
        val format = featuredImageFormat.value
        
        // Map compression types
        val compressFormat = when (format) {
            "PNG" -> Bitmap.CompressFormat.PNG
            "JPG", "JPEG" -> Bitmap.CompressFormat.JPEG
            "WEBP" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later the plain WEBP constant is deprecated, so the explicit lossy
                // variant is used there.
                Bitmap.CompressFormat.WEBP_LOSSY
            } else {
                Bitmap.CompressFormat.WEBP
            }
            else -> Bitmap.CompressFormat.PNG
        }
        
        val mime = when (format) {
            "PNG" -> "image/png"
            "JPG", "JPEG" -> "image/jpeg"
            "WEBP" -> "image/webp"
            else -> "image/png"
        }

        val ext = format.lowercase()
        // The extension is the format string lowercased, so "JPEG" saves as .jpeg and "JPG" as
        // .jpg.
        val fileName = "SeoBaran_${System.currentTimeMillis()}.$ext"

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // From API 29 the image is inserted through MediaStore into a subfolder of
                // Pictures, which needs no storage permission for the app's own files. Older
                // versions write directly to the public Pictures folder, which requires write
                // access to external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        put(MediaStore.Images.Media.MIME_TYPE, mime)
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SeoBaranCovers")
                    }
                    val resolver = context.contentResolver
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        resolver.openOutputStream(uri).use { out ->
                            if (out != null) {
                                // Quality 100 matters only for the lossy formats; PNG ignores it.
                                bmp.compress(compressFormat, 100, out)
                            }
                        }
                    }
                } else {
                    val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    val seoFolder = File(picturesDir, "SeoBaranCovers")
                    if (!seoFolder.exists()) seoFolder.mkdirs()
                    val file = File(seoFolder, fileName)
                    file.outputStream().use { out ->
                        bmp.compress(compressFormat, 100, out)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Common state
    private val _isLoading = mutableStateOf(false)
    val isLoading: State<Boolean> = _isLoading

    // Selected account type
    private val _accountType = mutableStateOf(savedStateHandle.get<String>("account") ?: "brandpark")
    val accountType: State<String> = _accountType

    // The account's prompt, the writing-mode choices and the lists the init block below fills
    val promptTemplate = mutableStateOf("")
    val favoriteGenerationHistory = mutableStateOf<List<GenerationHistoryItem>>(emptyList())
    val selectedAudience = mutableStateOf("")
    val selectedTone = mutableStateOf("")
    val selectedEmotion = mutableStateOf("")
    val selectedStrategy = mutableStateOf("")
    val isAiPersona = mutableStateOf(false)
    /**
     * loadDraft recalculates the quality scores only while this is 0.
     */
    val selectedContentTab = mutableStateOf(0) // 0 = the article
    val showMissingKeysInfo = mutableStateOf(false)
    val savedPrompts = mutableStateListOf<String>()
    /**
     * The second init block collects its settingsFlow for the API key and the first-run default
     * template.
     */
    private val settingsRepository = SettingsRepository(application)

    /**
     * Saves the account to the handle, resets the brand name to that account's default, and
     * replaces promptTemplate unconditionally, overwriting any local prompt applyTemplateById set.
     * It then reloads the account's history and favourites and clears every generated output
     * field.
     */
    fun switchAccount(type: String) {
        _accountType.value = type
        savedStateHandle["account"] = type
        // Update Brand Name default
        val (webName, phone) = if (type == "personal") {
            "رسانه نمونه" to "۰۹۰۰۰۰۰۰۰۰۰"
        } else {
            "برند نمونه" to "۰۲۱-۰۰۰۰۰۰۰۰"
        }
        brandName.value = webName
        
        // Update Prompt Template Footer
        promptTemplate.value = """
شما سه وظیفه مجزا دارید:
۱. ابتدا یک مقاله کامل، حرفه‌ای و بهینه شده برای موتورهای جستجو (SEO) برای کلمه کلیدی «{keyword}» تولید کنید. حداقل {min_words} و حداکثر {max_words} کلمه باید وجود داشته باشد.
۲. سپس بر اساس همان کلمه کلیدی، یک متن کوتاه، جذاب و حرفه‌ای برای فرم درخواست خدمات (Lead Form) تولید کنید.
۳. در نهایت، دقیقاً و منطبق بر ۱۰ سوال حیاتی چک‌لیست زیر، از لینک وب‌سایت {site_url} استخراج کرده و پاسخ‌های کاملاً دقیق و فنی به آن‌ها بدهید. اگر در متن به نام سایت اشاره کردید، حتما آن را بصورت *{site_name}* تورفته کنید. تماس *{site_phone}*

چک‌لیست ۱۰ سوال حیاتی برای استخراج داده‌ها از لینک:
{checklist_items}

ساختار خروجی (بسیار مهم): هر بخش منتظر پاسخ باید حتما با عنوان خاص و اسم توکن خود شروع شود.
[ARTICLE_START]
(متن کامل مقاله در اینجا با انواع قالب‌بندی Markdown مانند h2, h3, ففهرست، لیست آیتم دار، و جدول)
[ARTICLE_END]

[LEAD_FORM_START]
(متن کوتاه و کارکردی استعلام خدمات شامل هدر، دعوت به اقدام و موارد درخواست شده)
[LEAD_FORM_END]

[POST_GEN_START]
(در اینجا دقیقا پاسخ‌های سوالات ۱ تا ۱۰ چک‌لیست بصورت سوال و جواب ذکر شود)
[POST_GEN_END]
        """.trimIndent()
        
        // Update history list reactively
        loadHistory(type)
        // loadHistory and loadFavorites replace the lists with empty ones when the new account has
        // nothing stored.
        loadFavorites(type)
        
        // Also reset generated content fields
        generatedMarkdown.value = """# مقاله کاربردی و جاذب سئو

لطفاً مقالات را از طریق قالب فنی یا تب متن خام تولید نماییدPage is blank until generated."""
        formMarkdown.value = ""
        postGenMarkdown.value = ""
        formColorIndicesString.value = ""
        seoTitle.value = ""
        metaDescription.value = ""
        metaKeywordsString.value = ""
        jsonSchemaMarkdown.value = ""
        isEditingMd.value = false
    }

    // CONTENT GENERATION TABS & HISTORIES
    val selectedGenerationTab = mutableStateOf(0) // 0 = Check standard SEO Writer, 1 = Advanced Company Deep Article Generation
    val contentGenerationHistory = mutableStateOf<List<ContentGenerationHistoryItem>>(emptyList())
    val selectedContentGenerationHistoryItemId = mutableStateOf<String?>(null)
    val favoriteContentGenerationHistory = mutableStateOf<List<ContentGenerationHistoryItem>>(emptyList())
    val selectedFavoriteContentGenerationItemId = mutableStateOf<String?>(null)

    // MODE TEMPLATE SELECTION
    val selectedModeTemplate = mutableStateOf(savedStateHandle.get<String?>("mode_template_id"))

    // SETTINGS DIALOG TOGGLE STATE
    val showSettingsDialog = mutableStateOf(false)

    // CATEGORIES, TAGS & LINKING MEMORY
    val categories = mutableStateOf<List<String>>(emptyList())
    val tags = mutableStateOf<List<String>>(emptyList())
    val immediateLinksMemory = mutableStateOf<List<String>>(emptyList())

    /**
     * Copies the mode's audience, tone, emotion and strategy, maps its required options to
     * checklist indices, stores the raw option set, and sets the image-prompt toggle and notes.
     * The id is written to the handle so the choice survives recreation.
     */
    fun selectTemplateMode(template: SeoModeTemplate) {
        selectedModeTemplate.value = template.id
        savedStateHandle["mode_template_id"] = template.id
        
        // Update values
        selectedAudience.value = template.targetAudience
        selectedTone.value = template.textTone
        selectedEmotion.value = template.emotionalTrigger
        selectedStrategy.value = template.persuasionStrategy
        
        // Update selection checklist to checkboxes
        val indices = mutableSetOf<Int>()
        // Each option takes only the first branch that matches. "H2 Headings" with no H3 option
        // lands in the first branch. With both "H2 Headings" and "H3 Headings", the first branch
        // is skipped, and the options reach the later branches for indices 0 and 1. Options that
        // match nothing add no index.
        template.optionsRequired.forEach { opt ->
            when {
                opt.contains("H2") && template.optionsRequired.any { it.contains("H3") }.not() -> indices.add(0)
                opt.contains("CTA") -> indices.add(1)
                opt.contains("LSI") -> indices.add(2)
                opt.contains("Table") -> indices.add(3)
                opt.contains("History") -> indices.add(4)
                opt.contains("Values") -> indices.add(5)
                opt.contains("Legal") -> indices.add(6)
                opt.contains("User Experience") -> indices.add(7)
                opt.contains("FAQ") -> indices.add(8)
                opt.contains("Alt Text") -> indices.add(9)
                opt.contains("Practical Steps") -> indices.add(10)
                opt.contains("Metadata") -> indices.add(11)
                opt.contains("Scannable") -> indices.add(12)
                opt.contains("H1 Heading") -> indices.add(13)
                opt.contains("H2 Headings") -> indices.add(0)
                opt.contains("H3 Headings") -> indices.add(1)
                opt.contains("Table of Contents") -> indices.add(2)
                opt.contains("Images/Charts") -> indices.add(3)
                opt.contains("External Links") || opt.contains("Wikipedia") -> indices.add(4)
                opt.contains("Source Citations") -> Unit
                opt.contains("Practical Tips") || opt.contains("Potential Pitfalls") -> indices.add(5)
                opt.contains("FAQ Section") -> indices.add(8)
            }
        }
        // The set drops duplicate indices and keeps insertion order, so ["H2 Headings", "FAQ"]
        // with no H3 option yields [0, 8].
        currentSelectedOptionIndices.value = indices.toList()

        // Also update checkbox options if generic mode
        selectedOptions.value = template.optionsRequired.toSet()

        // Update Art Gen toggle and note
        generateImagePrompt.value = template.generateImagePrompt
        // A blank style prompt in the mode falls back to a fixed Persian instruction.
        imagePromptNotes.value = if (template.imageStylePrompt.isNotBlank()) {
            "سبک گرافیکی استاندارد پیشنهادی: ${template.imageStylePrompt}"
        } else {
            "ارائه یک تصویر جذاب، انتزاعی و هماهنگ با مفاهیم مقاله بدون نگارش متن در تصاویر."
        }
    }

    // HISTORY & FAVORITES
    val generationHistory = mutableStateOf<List<GenerationHistoryItem>>(emptyList())
    val selectedHistoryItemId = mutableStateOf<String?>(null)
    
    // MULTI-NETWORK OPTIMIZER STATES
    val optimizerSourceConcept = mutableStateOf("")
    /**
     * Chosen once from the account saved in the handle at construction; switchAccount does not
     * change it later.
     */
    val optimizerTheme = mutableStateOf(
        if (savedStateHandle.get<String>("account") == "personal") {
            "لحن خبری حرفه‌ای، جامع و تحلیلی"
        } else {
            "مدرن، صمیمی و حرفه‌ای"
        }
    )
    val selectedNetworksToGenerate = mutableStateOf<List<ContentNetwork>>(
        listOf(ContentNetwork.WEBSITE)
    )
    
    // VOICE TYPE TOGGLE FOR PERSONAL ACCOUNT
    // "جداگانه" = "separate", "یکجا" = "together"
    val generateAsSeparate = mutableStateOf(savedStateHandle.get<Boolean>("generate_as_separate") ?: true)

    val isOptimizerLoading = mutableStateOf(false)
    val generatedOptimizedContent = mutableStateOf<List<OptimizedSocialPost>>(emptyList())
    val optimizerHistory = mutableStateOf<List<OptimizedSocialPost>>(emptyList())

    val seoAnalyzerState = mutableStateOf(SeoAnalysisState())

    /**
     * Blank content returns early and leaves the previous analysis in place. Heading counts take
     * the larger of the Markdown regex count and the number of matching HTML opening tags.
     */
    fun analyzeSeoInLiveEditor(content: String, keywordsListStr: String) {
        if (content.isBlank()) return
        
        val wordsList = content.lowercase().split("\\s+".toRegex())
        val totalWords = wordsList.size
        
        // Count H1, H2, H3
        val h1Matches = Regex("# (.*)").findAll(content).count().coerceAtLeast(if (content.contains("<h1")) content.split("<h1").size - 1 else 0)
        val h2Matches = Regex("## (.*)").findAll(content).count().coerceAtLeast(if (content.contains("<h2")) content.split("<h2").size - 1 else 0)
        val h3Matches = Regex("### (.*)").findAll(content).count().coerceAtLeast(if (content.contains("<h3")) content.split("<h3").size - 1 else 0)
        
        // Images / Alt text
        val imagesMatches = Regex("!\\[(.*?)\\]\\((.*?) \"(.*?)\"\\)|!\\[(.*?)\\]\\((.*?)\\)|<img.*?alt=\"(.*?)\".*?>").findAll(content)
        val imageCount = imagesMatches.count()
        val missingAltCount = imagesMatches.count { 
            val altGroup1 = it.groups[1]?.value ?: ""
            val altGroup4 = it.groups[4]?.value ?: ""
            val altGroup6 = it.groups[6]?.value ?: ""
            val altVal = altGroup1.ifBlank { altGroup4.ifBlank { altGroup6 } }
            altVal.isBlank()
        }
        
        // External/Internal Links
        val linksMatches = Regex("\\[(.*?)\\]\\((.*?)\\)|<a.*?href=\"(.*?)\".*?>").findAll(content)
        val linkCount = linksMatches.count()
        
        // Calculate Keyword Rows
        val keywords = keywordsListStr.split(",", "،").map { it.trim().lowercase() }.filter { it.isNotBlank() } 
        
        var primaryDensity = 0f
        val secondaryDensities = mutableListOf<Pair<String, Float>>()
        val intentDensities = mutableListOf<Pair<String, Float>>()
        
        // The first keyword is primary, the next three are secondaries, and the rest are intents.
        // Density is occurrences times 100 divided by the word count, with occurrences counted as
        // plain substrings: 6 hits in 400 words gives 1.5.
        keywords.forEachIndexed { index, kw ->
            val kwMatchCount = listOf(kw).fold(0) { acc, s ->
                acc + Regex(Regex.escape(s)).findAll(content.lowercase()).count()
            }
            val density = if (totalWords > 0) (kwMatchCount * 100f / totalWords) else 0f
            
            when (index) {
                0 -> primaryDensity = density
                in 1..3 -> secondaryDensities.add(Pair(kw, density))
                else -> intentDensities.add(Pair(kw, density))
            }
        }

        // Calculate score based on targets
        val readingAgeEst = if (totalWords > 500) 12 else 8
        
        // Primary density 1.5 (+20), three H2 headings (+15 and +5), three links (+15) and two
        // images all with alt text (+10 and +5) add up from the baseline of 30 to 100.
        var scoreValue = 30 // baseline
        if (primaryDensity in 0.8f..2.5f) scoreValue += 20 else if (primaryDensity > 0f) scoreValue += 10
        if (h2Matches >= 2) scoreValue += 15
        if (h2Matches >= 3) scoreValue += 5
        if (linkCount in 2..4) scoreValue += 15
        if (imageCount >= 2) scoreValue += 10
        if (missingAltCount == 0 && imageCount > 0) scoreValue += 5
        
        if (scoreValue > 100) scoreValue = 100
        
        // headings is the sum of the three counts, computed independently of the score.
        seoAnalyzerState.value = SeoAnalysisState(
            wordCount = totalWords,
            keywordDensityPrimary = primaryDensity,
            keywordDensitySecondaries = secondaryDensities,
            keywordDensityIntents = intentDensities,
            headings = h2Matches + h3Matches + h1Matches,
            h1Count = h1Matches,
            h2Count = h2Matches,
            h3Count = h3Matches,
            images = imageCount,
            imagesWithoutAlt = missingAltCount,
            links = linkCount,
            readingAge = readingAgeEst,
            score = scoreValue
        )
    }
    

    /**
     * Clears the mode id from the handle and resets the form and outputs. The word count becomes
     * "1500" and the source URL becomes empty, unlike the property initial values. Checklist
     * selections, media lists and studio state are left untouched.
     */
    fun resetGenerationForm() {
        selectedModeTemplate.value = null
        savedStateHandle["mode_template_id"] = null
        title.value = ""
        keywords.clear()
        keywords.add("")
        extraSecondaryKeywords.clear()
        keywordIntents.clear()
        iconicPunchLines.clear()
        sourceUrl.value = ""
        brandName.value = if (savedStateHandle.get<String?>("account") == "personal") "رسانه نمونه" else "برند نمونه"
        customDescription.value = ""
        wordCount.value = "1500"
        tagsCount.value = "۵"
        // Cleared together with the indices so the option set and the mapped checkbox indices stay
        // consistent.
        selectedOptions.value = emptySet()
        currentSelectedOptionIndices.value = emptyList()
        generateImagePrompt.value = false
        imagePromptNotes.value = ""
        generatedMarkdown.value = """# مقاله کاربردی و جاذب سئو

لطفاً مقالات را از طریق قالب فنی یا تب متن خام تولید نماییدPage is blank until generated."""
        seoTitle.value = ""
        metaDescription.value = ""
        metaKeywordsString.value = ""
        jsonSchemaMarkdown.value = ""
        imagePrompt.value = ""
        showImagePromptSection.value = false
        detailedTips.value = emptyList()
        isEditingMd.value = false
    }

    // Input Form states
    val cta = mutableStateOf("")
    val marketingGoal = mutableStateOf("")
    val extraSecondaryKeywords = mutableStateListOf<String>()
    val keywordIntents = mutableStateListOf<String>()
    val iconicPunchLines = mutableStateListOf<String>()
    val selectedOptions = mutableStateOf<Set<String>>(emptySet())
    /**
     * Indices produced by selectTemplateMode and restored by loadDraft.
     */
    val currentSelectedOptionIndices = mutableStateOf<List<Int>>(emptyList())

    val availableOptions = listOf(
        "استفاده از H2",
        "استفاده از H3",
        "ساخت فهرست مطالب (Table of Contents)",
        "نگارش صحیح Alt برای تصاویر",
        "نگارش صحیح Title برای تصاویر",
        "تولید Meta Title عکس",
        "تولید تصویرساز هوش مصنوعی (Prompt)",
        "افزودن لینک به سایت معتبر",
        "افزودن لینک وبسایت دیگر",
        "انتظار کلمه بیشتر از ۱۹۰۰",
        "استفاده از رنگ",
        "ساخت ۶ عدد faq با پاسخ",
        "استفاده از آدرس سایت در متن (h2)",
        "افزودن لینک از ویکیپدیا فارسی",
        "استفاده از شماره تماس تا شود هرجا ازش استفاده شد",
        "ساخت ۱۰ عدد faq با پاسخ",
        "ساخت عنوان",
        "ساخت متا دیسکریپشن",
        "استفاده از جدول",
        "استفاده از کلمات کلیدی فرعی بجای فرعی محصوص",
        "استفاده از پک جمله",
        "استفاده از جمله اتصالی",
        "توضیح مطلب با مثال واقعی",
        "رعایت جایگاه صفت و موصوف",
        "حذف لیست جمله چیل تا جمله چیل نگارش حرفه ای داستان",
        "فاقد کوته نوشت",
        "فاقد تناقض",
        "قبل هر هدای نیاز یک چیل",
        "لحن غیر رسمی محاوره ای (چیل یا بدون چیل)"
    )

    // Assembles the article-generation prompt from the form fields
    private fun buildPrompt(): String {
        val optionsString = selectedChecklistOptions.joinToString("\n- ") { it }
        val keywordsString = keywords.filter { it.isNotBlank() }.joinToString(", ")
        // The true branch asks for a detailed prompt that includes imagePromptNotes; the false
        // branch asks for a simple one and gives a fixed English example between the same markers.
        val imagePromptSection = if (generateImagePrompt.value) {
            """
            یک پرامپت انگلیسی فوق‌العاده حرفه‌ای، با جزئیات کامل و کیفیت عالی (فوتورئالیستیک، با رزولوشن بالا) برای هوش مصنوعی ساخت تصویر (مانند Midjourney یا DALL-E) بر اساس این مقاله و توضیحات تکمیلی تصویر (${imagePromptNotes.value}) بنویسید. این پرامپت انگلیسی را دقیقاً مابین بلاک زیر قرار دهید:
            [IMAGE_PROMPT_START]
            پرامپت انگلیسی در اینجا قرار بگیرد
            [IMAGE_PROMPT_END]
            """
        } else {
            """
            یک پرامپت انگلیسی ساده برای تصویر شاخص بر اساس مقاله بنویسید و آن را مابین بلاک زیر قرار دهید:
            [IMAGE_PROMPT_START]
            Highly detailed SEO header image, flat vector design
            [IMAGE_PROMPT_END]
            """
        }
        return """
            شما یک دستیار نویسنده مقاله فوق حرفه‌ای و متخصص سئو (SEO) بی‌رقیب هستید.
            وظیفه شما نوشتن یک مقاله بسیار جامع، کامل و کاملا بهینه‌سازی شده برای موتورهای جستجو بر اساس اطلاعات زیر است:
            
            عنوان دلخواه کاربر: ${title.value}
            کلمات کلیدی اصلی و فرعی: $keywordsString
            نام برند کارفرما (حتما در بخش‌های مختلف متن به آن اشاره و کارهای برندینگ انجام شود): ${brandName.value}
            لینک وب‌سایت منبع: ${sourceUrl.value}
            تعداد کلماتی که باید تولید شود: حدود ${wordCount.value} کلمه (بسیار مهم: مقاله نباید خلاصه گویی باشد و تعداد کلمات به عدد درخواستی نزدیک باشد).
            توضیحات تکمیلی کاربر یا دستورات خاص: ${customDescription.value}
            
            شما باید بر اساس چک لیست زیر حتما مقاله را بسازید. مواردی که با علامت تیک مشخص شده‌اند باید حتما در ساختار مقاله رعایت و تولید شوند:
            دستورالعمل‌ها و چک‌لیست فعال شده توسط کاربر:
            - $optionsString
            
            نکات نگارشی و ساختاری بسیار مهم:
            ۱. در صورتی که چک‌لیست "ساخت عنوان" فعال است، یک عنوان فوق‌العاده جذاب و سئو شده برای این مقاله انتخاب کنید.
            ۲. در صورت فعال بودن "ساخت پیوند یکتا انگلیسی"، حتما یک پیوند یکتا (Slug) کوتاه، جذاب، کاملا مرتبط و انگلیسی بنویسید (مانند: /seo-content-writing).
            ۳. مقدمه مقاله باید با قلاب ذهنی قوی و شامل کلمه کلیدی اصلی در ۱۵۰ کلمه اول باشد.
            ۴. پاراگراف‌ها را با طول استاندارد بنویسید تا خوانایی عالی حفظ شود.
            ۵. تیترهای فرعی (h2 و h3) باید با لحنی جذاب ساخته شوند.
            ۶. در صورت فعال بودن جدول و لیست، حتما بخش یا بخش‌هایی از محتوا را با جداول اطلاعاتی و لیست‌های بالت‌پوینت (نقاط ریز) بنویسید.
            ۷. حتما نقل قول‌های جالب و تاثیرگذار در متن اضافه کنید.
            ۸. در صورت فعال بودن ایموجی‌ها، از ایموجی‌های بسیار مناسب و مرتبط به صورت کاملا متعادل و شیک استفاده کنید تا جذابیت بصری مقاله بالا رود.
            ۹. بخش فراخوانی به اقدام (CTA) را در انتهای مقاله براساس نام برند (${brandName.value}) و ارجاع به وب‌سایت منبع یا برند بنویسید. به هیچ عنوان از نام "آژانس نمونه" یا "agency.example" در مقاله استفاده نکنید.
            ۱۰. نتیجه‌گیری قوی برای خلاصه بحث بنویسید.
            ۱۱. در صورت انتخاب "ساخت 10 عدد faq با پاسخ"، حتماً ۱۰ سوال متداول (FAQ) به همراه پاسخ‌های کاربردی بسازید.
            ۱۲. لحن نگارش کاملا شیوا، علمی، سئو شده، به زبان فارسی روان ایران باشد.
            
            مهم: خروجی مقاله را با فرمت مارک‌داون (Markdown) تمیز و استاندارد ارائه دهید تا تگ‌های h2 و h3 و جدول‌ها کاملاً درست و خوانا باشند.
            
            همچنین باید ۵ بخش تکمیلی دیگر را با تگ‌های خاص حتماً در انتهای پاسخ خود به صورت دقیق بنویسید:
            
            بخش تکمیلی اول (برچسب‌ها):
            تعداد ${tagsCount.value} عدد برچسب (Tag) داغ و سئو شده مرتبط تولید کنید و همه را در یک خط با علامت کامای انگلیسی (,) از هم جدا کنید. این برچسب‌ها را دقیقاً بین بلاک زیر بنویسید:
            [TAGS_START]
            برچسب‌ها در اینجا قرار بگیرند
            [TAGS_END]
            
            بخش تکمیلی دوم (پرامپت تصویر):
            $imagePromptSection

            بخش تکمیلی سوم (عنوان سئو ۶۰ کاراکتری به همراه سال):
            یک عنوان جذاب و حرفه‌ای سئو شده با طول دقیق حدود ۶۰ کاراکتر تولید کنید که ترجیحاً با عنوان مقاله شروع شود و حتماً داخل آن سال جاری خورشیدی ۱۴۰۵ (یا سال میلادی 2026) باشد. این عنوان را دقیقاً در تگ زیر بنویسید:
            [SEO_TITLE_START]
            عنوان سئوی کوتاه در اینجا
            [SEO_TITLE_END]

            بخش تکمیلی چهارم (توضیحات متا ۱۷۰ کاراکتری):
            یک توضیحات متا (Meta Description) فوق‌العاده جذاب و سئو شده برای ترغیب کلیک با طول حداقل ۱۷۰ کاراکتر بنویسید که حتماً با عنوان مقاله شروع شود و به کلمات کلیدی اشاره کند. این را دقیقاً در تگ زیر بنویسید:
            [META_DESC_START]
            توضیحات متا در اینجا
            [META_DESC_END]

            بخش تکمیلی پنجم (کد جیسون اسکیما):
            یک نمونه کد معتبر JSON-LD برای اسکیما (Schema Website / Article / FAQPage) مرتبط با این مقاله به زبان انگلیسی تولید کنید تا مستقیما قابل درج در هدر سایت باشد. کد جیسون را تمیز و بدون بک‌اسلش‌های اضافه درون تگ زیر بنویسید:
            [SCHEMA_START]
            کد اسکیما در اینجا
            [SCHEMA_END]
        """.trimIndent()
    }

    // Output Markdown states
    val generatedMarkdown = mutableStateOf(
        """# مقاله کاربردی و جاذب سئو

لطفاً مقالات را از طریق قالب فنی یا تب متن خام تولید نماییدPage is blank until generated."""
    )
    val seoTitle = mutableStateOf("")
    val metaDescription = mutableStateOf("")
    val metaKeywordsString = mutableStateOf("")
    val jsonSchemaMarkdown = mutableStateOf("")
    val formMarkdown = mutableStateOf("")
    val postGenMarkdown = mutableStateOf("")
    val formColorIndicesString = mutableStateOf("") // e.g. "0,1"
    val imagePrompt = mutableStateOf("")
    val showImagePromptSection = mutableStateOf(false)

    // Quality analysis scores
    val sectionScore = mutableStateOf(100)
    val flowScore = mutableStateOf(100)
    val commitmentScore = mutableStateOf(100)
    val detailedTips = mutableStateOf<List<String>>(emptyList())
    val isEditingMd = mutableStateOf(false)

    // Apikey prompt states
    val geminiApiKey = mutableStateOf("")
    val openRouterApiKey = mutableStateOf("")

    // ANTI-HALLUCINATION & DEEP VERSE CHECK
    val showDeepVerseCheckBottomSheet = mutableStateOf(false)
    val deepVerseClaims = mutableStateOf<List<String>>(emptyList())
    val deepVerseReferences = mutableStateOf<List<String>>(emptyList())
    val deepVerseContent = mutableStateOf("")

    val webviewArticleContent = mutableStateOf("")
    val webviewPostGenContent = mutableStateOf("")
    val webviewImagePrompt = mutableStateOf("")
    val webviewIsFastMode = mutableStateOf(true)

    // GENERATION MODE SELECTION
    val generationMode = mutableStateOf<String?>(null) // "technical" or "webview"

    /**
     * Must stay below every property it touches, because Kotlin runs initializers in file order
     * and a property declared later would still be null here. It loads the account's history and
     * favourites, starts the settings collector, restores link memory, categories, tags and the
     * mode's persona fields, then the draft and the optimizer history.
     */
    init {
        val type = savedStateHandle.get<String>("account") ?: "brandpark"
        // Any account value other than "personal" selects the other account's keys, matching
        // loadHistory and loadFavorites.
        val historyKey = if (type == "personal") "generation_history_personal" else "generation_history_brandpark"
        val favKey = if (type == "personal") "generation_history_favorites_personal" else "generation_history_favorites_brandpark"
        
        // LOAD HISTORY
        try {
            // This local prefs shadows the property and opens the "seo_prefs" file, not the file
            // holding the API-key settings.
            val prefs = application.getSharedPreferences("seo_prefs", Context.MODE_PRIVATE)
            
            // 1. Parse history
            val historyJson = prefs.getString(historyKey, null)
            // History and favourites share one try block, so a malformed history entry also skips
            // loading the favourites.
            if (!historyJson.isNullOrBlank()) {
                val json = org.json.JSONArray(historyJson)
                val list = mutableListOf<GenerationHistoryItem>()
                for (i in 0 until json.length()) {
                    val obj = json.getJSONObject(i)
                    list.add(
                        GenerationHistoryItem(
                            id = obj.getString("id"),
                            title = obj.getString("title"),
                            content = obj.getString("content"),
                            timestamp = obj.getLong("timestamp")
                        )
                    )
                }
                generationHistory.value = list
            }
            
            // 2. Parse favorites
            val favJson = prefs.getString(favKey, null)
            if (!favJson.isNullOrBlank()) {
                val json = org.json.JSONArray(favJson)
                val list = mutableListOf<GenerationHistoryItem>()
                for (i in 0 until json.length()) {
                    val obj = json.getJSONObject(i)
                    list.add(
                        GenerationHistoryItem(
                            id = obj.getString("id"),
                            title = obj.getString("title"),
                            content = obj.getString("content"),
                            timestamp = obj.getLong("timestamp")
                        )
                    )
                }
                favoriteGenerationHistory.value = list
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Collects for the life of the view model, refreshing the API key on every emission; the
        // default template is applied at most once.
        viewModelScope.launch {
            settingsRepository.settingsFlow.collect { settings ->
                geminiApiKey.value = settings.geminiKey ?: ""
                // The flag lives in the handle, so a recreated view model does not reapply the
                // default over the mode the user picked.
                if (savedStateHandle.get<Boolean>("initial_template_setup_done") != true) {
                    savedStateHandle["initial_template_setup_done"] = true
                    applyTemplateById(
                        settings.defaultTemplateId,
                        settings.defaultLocalPrompt,
                        settings.defaultPostGenPrompt,
                        settings.defaultFormPrompt
                    )
                }
            }
        }

        // LOAD IMMEDIATE LINKS MEMORY
        try {
            val prefs = application.getSharedPreferences("seo_prefs", Context.MODE_PRIVATE)
            val memoryJson = prefs.getString("immediate_links_memory", null)
            if (!memoryJson.isNullOrBlank()) {
                val json = org.json.JSONArray(memoryJson)
                val list = mutableListOf<String>()
                for (i in 0 until json.length()) {
                    list.add(json.getString(i))
                }
                immediateLinksMemory.value = list
            } else {
                // Used only when nothing is stored; these defaults are not written back to
                // preferences here.
                immediateLinksMemory.value = listOf("https://brand.example", "https://style.example", "https://blog.brand.example")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // LOAD CATEGORIES AND TAGS SELECTED
        loadCategoriesAndTags()

        // LOAD TEMPLATE
        selectedModeTemplate.value?.let { id ->
            val template = SeoModes.templates.find { it.id == id }
            template?.let {
                // Restore the template's choices
                selectedAudience.value = it.targetAudience
                selectedTone.value = it.textTone
                selectedEmotion.value = it.emotionalTrigger
                selectedStrategy.value = it.persuasionStrategy
            }
        }

        // LOAD SAVED DRAFT
        loadDraft()

        // LOAD OPTIMIZER HISTORY
        optimizerHistory.value = SeoOptimizerPersistent.getHistory(application)
    }

    /**
     * Unlike the init block, a missing key replaces the current list with an empty one instead of
     * leaving it untouched.
     */
    fun loadHistory(type: String) {
        generationHistory.value = readHistory(if (type == "personal") "generation_history_personal" else "generation_history_brandpark")
    }

    fun loadFavorites(type: String) {
        favoriteGenerationHistory.value = readHistory(
            if (type == "personal") "generation_history_favorites_personal" else "generation_history_favorites_brandpark"
        )
    }

    /**
     * Reads one stored list in the format init reads. A missing or malformed list reads as empty.
     */
    private fun readHistory(key: String): List<GenerationHistoryItem> = try {
        // One entry with a missing key throws and empties the whole result.
        val json = org.json.JSONArray(seoPrefs().getString(key, null) ?: "[]")
        (0 until json.length()).map { i ->
            val obj = json.getJSONObject(i)
            GenerationHistoryItem(obj.getString("id"), obj.getString("title"), obj.getString("content"), obj.getLong("timestamp"))
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Both lists are read from the "seo_prefs" file; a missing or malformed key gives an empty
     * list.
     */
    fun loadCategoriesAndTags() {
        categories.value = readStringList("selected_categories")
        tags.value = readStringList("selected_tags")
    }

    private fun readStringList(key: String): List<String> = try {
        val json = org.json.JSONArray(seoPrefs().getString(key, null) ?: "[]")
        (0 until json.length()).map { json.getString(it) }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * A new lookup on each call; the platform returns the same cached SharedPreferences instance
     * for a given name.
     */
    private fun seoPrefs() = getApplication<Application>().getSharedPreferences("seo_prefs", Context.MODE_PRIVATE)

    /**
     * The default writing mode from the settings. Ids that match no template change nothing, and a
     * non-blank local prompt replaces the account's prompt.
     */
    fun applyTemplateById(id: String?, localPrompt: String?, postGenPrompt: String?, formPrompt: String?) {
        SeoModes.templates.find { it.id == id }?.let { selectTemplateMode(it) }
        if (!localPrompt.isNullOrBlank()) promptTemplate.value = localPrompt
    }

    /**
     * Scores the article's structure from 0 to 100: sections (H2 and H3 headings), flow (short
     * paragraphs and at least one list) and commitment (a question, a link and a call to action).
     * Every shortfall adds a tip.
     */
    fun calculateScores(markdown: String) {
        val tips = mutableListOf<String>()
        val lines = markdown.lines().map { it.trim() }
        // Lines are trimmed first; only "## " and "### " count, so a "# " title does not add to
        // the section score.
        val headings = lines.count { it.startsWith("## ") || it.startsWith("### ") }
        if (headings < 3) tips.add("حداقل سه تیتر h2 یا h3 برای بخش‌بندی مقاله بنویسید.")

        // Paragraphs are blocks separated by blank lines, excluding blocks that start with "#". A
        // paragraph counts as long above 120 whitespace-separated words.
        val paragraphs = markdown.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val longParagraphs = paragraphs.count { it.split(Regex("\\s+")).size > 120 }
        if (longParagraphs > 0) tips.add("$longParagraphs پاراگراف بیش از ۱۲۰ کلمه دارد؛ آن‌ها را کوتاه‌تر کنید.")
        val hasList = lines.any { it.startsWith("- ") || it.startsWith("* ") || Regex("^\\d+[.)] ").containsMatchIn(it) }
        if (!hasList) tips.add("برای خوانایی بهتر، دست‌کم یک فهرست نقطه‌ای یا شماره‌دار اضافه کنید.")

        val hasQuestion = markdown.contains('?') || markdown.contains('؟')
        val hasLink = Regex("\\[.+?\\]\\(.+?\\)").containsMatchIn(markdown)
        val hasCallToAction = listOf("تماس", "همین حالا", "ثبت نام", "خرید", "مشاوره").any { markdown.contains(it) }
        if (!hasQuestion) tips.add("با طرح یک پرسش، خواننده را درگیر متن کنید.")
        if (!hasLink) tips.add("دست‌کم یک لینک داخلی یا خارجی در متن قرار دهید.")
        if (!hasCallToAction) tips.add("در پایان مقاله یک دعوت به اقدام (CTA) بنویسید.")

        // Each heading is worth a third of the score: two headings give 66, and three or more
        // reach the cap of 100.
        sectionScore.value = (headings * 100 / 3).coerceAtMost(100)
        // Each long paragraph costs 25 and a missing list costs 30. Three paragraphs with one long
        // and no list score 100 - 25 - 30 = 45; text with no paragraphs scores 0.
        flowScore.value = if (paragraphs.isEmpty()) 0 else (100 - longParagraphs * 25 - (if (hasList) 0 else 30)).coerceIn(0, 100)
        // Weights are 30, 30 and 40, so a link and a call to action without a question give 70.
        commitmentScore.value = (if (hasQuestion) 30 else 0) + (if (hasLink) 30 else 0) + (if (hasCallToAction) 40 else 0)
        detailedTips.value = tips
    }

    private var draftSaveJob: Job? = null

    /**
     * Debounces saves: each call cancels the pending job and restarts a one-second delay. Calls at
     * 0, 400 and 900 ms produce a single save at about 1900 ms.
     */
    fun scheduleDraftSave() {
        draftSaveJob?.cancel()
        draftSaveJob = viewModelScope.launch(Dispatchers.IO) {
            delay(1000)
            saveDraft()
        }
    }

    /**
     * Writes one JSON object under "draft_data" in the "seo_prefs" file. Its keys must match the
     * ones loadDraft reads. Checklist selections, media and studio state are not part of the
     * draft.
     */
    fun saveDraft() {
        try {
            val prefs = getApplication<Application>().getSharedPreferences("seo_prefs", Context.MODE_PRIVATE)
            val obj = org.json.JSONObject().apply {
                put("title", title.value)
                put("keywords", org.json.JSONArray(keywords.toList()))
                put("extraSecondaryKeywords", org.json.JSONArray(extraSecondaryKeywords.toList()))
                put("keywordIntents", org.json.JSONArray(keywordIntents.toList()))
                put("iconicPunchLines", org.json.JSONArray(iconicPunchLines.toList()))
                put("cta", cta.value)
                put("marketingGoal", marketingGoal.value)
                
                put("sourceUrl", sourceUrl.value)
                put("brandName", brandName.value)
                put("customDescription", customDescription.value)
                put("wordCount", wordCount.value)
                put("tagsCount", tagsCount.value)
                put("selectedAudience", selectedAudience.value)
                put("selectedTone", selectedTone.value)
                put("selectedEmotion", selectedEmotion.value)
                put("selectedStrategy", selectedStrategy.value)
                
                put("currentSelectedOptionIndices", org.json.JSONArray(currentSelectedOptionIndices.value))
                put("isAiPersona", isAiPersona.value)
                put("selectedOptions", org.json.JSONArray(selectedOptions.value.toList()))
                put("generateImagePrompt", generateImagePrompt.value)
                put("imagePromptNotes", imagePromptNotes.value)
                put("optimizerSourceConcept", optimizerSourceConcept.value)
                put("optimizerTheme", optimizerTheme.value)
                
                put("generatedMarkdown", generatedMarkdown.value)
                put("seoTitle", seoTitle.value)
                put("metaDescription", metaDescription.value)
                put("metaKeywordsString", metaKeywordsString.value)
                put("jsonSchemaMarkdown", jsonSchemaMarkdown.value)
                put("formMarkdown", formMarkdown.value)
                put("postGenMarkdown", postGenMarkdown.value)
                put("formColorIndicesString", formColorIndicesString.value)
                put("imagePrompt", imagePrompt.value)
                put("showImagePromptSection", showImagePromptSection.value)
            }
            prefs.edit().putString("draft_data", obj.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restores only the keys present, so older drafts keep current values for fields they lack. A
     * list field is cleared only when its key exists. A value of the wrong type throws, and the
     * catch skips every field after it.
     */
    fun loadDraft() {
        try {
            val prefs = getApplication<Application>().getSharedPreferences("seo_prefs", Context.MODE_PRIVATE)
            val jsonStr = prefs.getString("draft_data", null)
            if (!jsonStr.isNullOrBlank()) {
                val obj = org.json.JSONObject(jsonStr)
                
                // Safely load values
                if (obj.has("title")) title.value = obj.getString("title")
                
                if (obj.has("keywords")) {
                    val arr = obj.getJSONArray("keywords")
                    keywords.clear()
                    for (i in 0 until arr.length()) keywords.add(arr.getString(i))
                }
                
                if (obj.has("extraSecondaryKeywords")) {
                    val arr = obj.getJSONArray("extraSecondaryKeywords")
                    extraSecondaryKeywords.clear()
                    for (i in 0 until arr.length()) extraSecondaryKeywords.add(arr.getString(i))
                }
                
                if (obj.has("keywordIntents")) {
                    val arr = obj.getJSONArray("keywordIntents")
                    keywordIntents.clear()
                    for (i in 0 until arr.length()) keywordIntents.add(arr.getString(i))
                }
                
                if (obj.has("iconicPunchLines")) {
                    val arr = obj.getJSONArray("iconicPunchLines")
                    iconicPunchLines.clear()
                    for (i in 0 until arr.length()) iconicPunchLines.add(arr.getString(i))
                }
                
                if (obj.has("cta")) cta.value = obj.getString("cta")
                if (obj.has("marketingGoal")) marketingGoal.value = obj.getString("marketingGoal")
                
                if (obj.has("sourceUrl")) sourceUrl.value = obj.getString("sourceUrl")
                if (obj.has("brandName")) brandName.value = obj.getString("brandName")
                if (obj.has("customDescription")) customDescription.value = obj.getString("customDescription")
                if (obj.has("wordCount")) wordCount.value = obj.getString("wordCount")
                if (obj.has("tagsCount")) tagsCount.value = obj.getString("tagsCount")
                
                if (obj.has("currentSelectedOptionIndices")) {
                    val arr = obj.getJSONArray("currentSelectedOptionIndices")
                    val list = mutableListOf<Int>()
                    for (i in 0 until arr.length()) list.add(arr.getInt(i))
                    currentSelectedOptionIndices.value = list
                }
                if (obj.has("isAiPersona")) isAiPersona.value = obj.getBoolean("isAiPersona")
                
                if (obj.has("selectedOptions")) {
                    val arr = obj.getJSONArray("selectedOptions")
                    val list = mutableSetOf<String>()
                    for (i in 0 until arr.length()) list.add(arr.getString(i))
                    selectedOptions.value = list
                }
                
                if (obj.has("generateImagePrompt")) generateImagePrompt.value = obj.getBoolean("generateImagePrompt")
                if (obj.has("imagePromptNotes")) imagePromptNotes.value = obj.getString("imagePromptNotes")
                if (obj.has("optimizerSourceConcept")) optimizerSourceConcept.value = obj.getString("optimizerSourceConcept")
                if (obj.has("optimizerTheme")) optimizerTheme.value = obj.getString("optimizerTheme")
                
                if (obj.has("generatedMarkdown")) generatedMarkdown.value = obj.getString("generatedMarkdown")
                if (obj.has("seoTitle")) seoTitle.value = obj.getString("seoTitle")
                if (obj.has("metaDescription")) metaDescription.value = obj.getString("metaDescription")
                if (obj.has("metaKeywordsString")) metaKeywordsString.value = obj.getString("metaKeywordsString")
                if (obj.has("jsonSchemaMarkdown")) jsonSchemaMarkdown.value = obj.getString("jsonSchemaMarkdown")
                if (obj.has("formMarkdown")) formMarkdown.value = obj.getString("formMarkdown")
                if (obj.has("postGenMarkdown")) postGenMarkdown.value = obj.getString("postGenMarkdown")
                if (obj.has("formColorIndicesString")) formColorIndicesString.value = obj.getString("formColorIndicesString")
                if (obj.has("imagePrompt")) imagePrompt.value = obj.getString("imagePrompt")
                if (obj.has("showImagePromptSection")) showImagePromptSection.value = obj.getBoolean("showImagePromptSection")
                
                // Scores are recomputed from the restored Markdown so they match it, but only
                // while the article tab is selected.
                if (selectedContentTab.value == 0) {
                    calculateScores(generatedMarkdown.value)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One-shot messages for the screen, delivered through events rather than held as state.
     */
    sealed class UiEvent {
        data class ShowError(val message: String) : UiEvent()
        data class ShowSuccess(val message: String) : UiEvent()
    }

    /**
     * A buffered channel holds events until collected. receiveAsFlow hands each event to one
     * collector only and never replays it.
     */
    private val _events = kotlinx.coroutines.channels.Channel<UiEvent>(
        kotlinx.coroutines.channels.Channel.BUFFERED
    )
    val events = _events.receiveAsFlow()

    /**
     * Nine questions, each with options scored 0, 5 and 10, so the highest possible total is 90.
     */
    val quizQuestions = mutableStateListOf(
        QuizQuestion(
            category = "ربات و پاسخ‌گویی خودکار (Chatbot)",
            questionText = "آیا ربات هوشمند پاسخگوی سوالات متداول مشتریان در پشتیبانی به زبان فارسی دارید؟",
            options = listOf(
                QuizOption("❌ خیر، به هیچ عنوان", 0),
                QuizOption("⚙️ به صورت ساده و محدود", 5),
                QuizOption("✅ بله، کاملاً هوشمند و کاربردی", 10)
            ),
            maxScore = 10
        ),
        QuizQuestion(
            category = "ربات و پاسخ‌گویی خودکار (Chatbot)",
            questionText = "اتوماسیونی جهت زمان‌بندی قرار ملاقات یا دموی محصول تعریف کرده‌اید؟",
            options = listOf(
                QuizOption("❌ خیر، به صورت کاملاً دستی انجام می‌شود", 0),
                QuizOption("⚙️ ثبت نام ساده بازدیدکننده انجام می‌گیرد", 5),
                QuizOption("✅ تقویم هوشمند دریافت و تایید تلفنی پیام‌کی", 10)
            ),
            maxScore = 10
        ),
        QuizQuestion(
            category = "مدیریت لید و فرم‌های کاربردی",
            questionText = "اطلاعات فرم‌های تماس مشتریان بطور خودکار در گوگل شیت ذخیره می‌شوند؟",
            options = listOf(
                QuizOption("❌ خیر، معمولاً دفترچه کاغذی/ادمین سایت لید رخداد را وارد می‌کند", 0),
                QuizOption("⚙️ بعضی فرم‌ها تکراری ارسال می‌کنند", 5),
                QuizOption("✅ بله، مستقیماً وارد شیت و سرمایه گردشی می‌شود", 10)
            ),
            maxScore = 10
        ),
        QuizQuestion(
            category = "مدیریت لید و فرم‌های کاربردی",
            questionText = "در صورت دریافت ایمیل سئوی، مشتریان مبنای لید نوتیکیشن تلفنی تا 12 ساعت پاسخ می‌گیرند؟",
            options = listOf(
                QuizOption("❌ خیر، بعضاً بعضی فقط اش چک ایمیل رسمی می‌پرسند", 0),
                QuizOption("⚙️ فقط دخایر پاسخ موج فهم ها نوتیفیکیشن برایشان ارجاع دارد", 5),
                QuizOption("✅ بله، سیستم نوتیفیکیشن لید آلارم تلفنی هشداری دارد", 10)
            ),
            maxScore = 10
        ),
        QuizQuestion(
            category = "مدیریت پایگاه داده (CRM 3.0)",
            questionText = "آیا وضعیت تعاملات خریداران ویوی رفتارهای مشتری (Segmentation) وجود دارد؟",
            options = listOf(
                QuizOption("❌ خیر، همگی در یک جدول سینگل شیت کور صفر گزارش همفکری شده اند", 0),
                QuizOption("⚙️ نوعی دسته بندی دستی و کوتاه وجود دارد", 5),
                QuizOption("✅ بله، وضعیت پایپ لاین فاکتور هوشمند تنظیمی دارد", 10)
            ),
            maxScore = 10
        ),
        QuizQuestion(
            category = "مدیریت پایگاه داده (CRM 3.0)",
            questionText = "تمایل دارید تا نبض بازار مشتریان مخاطبان تولید کنید؟ برنامه CRM مدرن دارید؟",
            options = listOf(
                QuizOption("❌ خیر - تماس مستقیم به صورت دستی الفبایی نام لید گیرنده مخاطب بسط داده میشود", 0),
                QuizOption("⚙️ گاهی اوقات مخاطبان برای کسب اطلاعات تماس ارجاع داده می‌شوند", 5),
                QuizOption("✅ بله، ساز و سامانه فلکس کاملاً هوشمند به کار می رود", 10)
            ),
            maxScore = 10
        ),
        QuizQuestion(
            category = "اتصال به اینستاگرام و تلگرام",
            questionText = "برای مشتری پاسخگوی استعلام اینستاگرام لید درایر چک دایرکت موضوعات سایت تان سرپا دارید؟",
            options = listOf(
                QuizOption("❌ خیر، ادمین های سوشال دستی و تایپ پر حجم دارند", 0),
                QuizOption("⚙️ دسترسی های نیمه فعالزبانی استاندارد", 5),
                QuizOption("✅ بله - مدیریت تیکت دایرکت خودکار افزوده شده است", 10)
            ),
            maxScore = 10
        ),
        QuizQuestion(
            category = "اتصال به اینستاگرام و تلگرام",
            questionText = "کرسیال و تلگرام ده گواهی سئوی قدرت سرور ماساژد کار سنکیش روا تولیدی فاکتور دارید؟",
            options = listOf(
                QuizOption("❌ خیر، تست آلکسای بت آتولاک بی بات هومپ گانگل صفر هست", 0),
                QuizOption("⚙️ قابلیت قابل بهبود کموجر ساس ناسینوترا استخری دارد", 5),
                QuizOption("✅ بله، کاملاً مدرن 3.0 و اتوماتی آلتوپتیون کیور اسکول کار میکند", 10)
            ),
            maxScore = 10
        ),
        QuizQuestion(
            category = "اتصال به اینستاگرام و تلگرام",
            questionText = "استعلام لید تلگرام وردپلس به کانال برقران ادرس ارجاع سرمایه گردشی دارد؟",
            options = listOf(
                QuizOption("❌ خیر، فرم ون آرت صامولا صفیری تا برند وردپلت تکنبولوژی ون ارتب سینگل کارآمد کنند", 0),
                QuizOption("⚙️ در موارد فردی فقط لید تعریف می شود", 5),
                QuizOption("✅ بله - اگوتین لید تلگرام جذابی از اضافه شده است", 10)
            ),
            maxScore = 10
        )
    )

    /**
     * Also clears the shared loading flag, so closing the sheet ends any loading indicator tied to
     * it.
     */
    fun dismissDeepVerseCheckBottomSheet() {
        showDeepVerseCheckBottomSheet.value = false
        _isLoading.value = false
    }

    fun dismissMissingKeysInfo() {
        showMissingKeysInfo.value = false
    }

    /**
     * Out-of-range indexes are ignored.
     */
    fun removePrompt(index: Int) {
        if (index in savedPrompts.indices) {
            savedPrompts.removeAt(index)
        }
    }

    // Helper: Convert bitmap to Base64 JPEG String
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val os = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    }

    // Treats the device as online whenever the connectivity state cannot be determined
    fun updateOnlineStatus(context: Context) {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm == null) {
                isDeviceOnline.value = true
                return
            }
            val activeNetwork = cm.activeNetwork
            val capabilities = cm.getNetworkCapabilities(activeNetwork)
            // Only Wi-Fi, cellular or Ethernet transports count as online. A missing active
            // network gives no capabilities and therefore offline.
            isDeviceOnline.value = capabilities != null &&
                    (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                     capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ||
                     capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET))
        } catch (e: Exception) {
            Log.e("SEO_BARAN", "Error checking online status, defaulting to true", e)
            isDeviceOnline.value = true
        }
    }

    /**
     * A blank key is rejected synchronously. Otherwise it sends a GET with a Bearer header to the
     * models endpoint and maps the status: 200 is valid, 401 and 403 are invalid, any 5xx is a
     * server problem, and other codes are reported with the number. Results are posted on the main
     * dispatcher.
     */
    fun testApiKey(context: Context, key: String) {
        if (key.isBlank()) {
            testApiKeyResult.value = "لطفاً برای تست، ابتدا کلید را وارد کنید."
            return
        }
        isTestingApiKey.value = true
        testApiKeyResult.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = java.net.URL(outsideUrl("https://openrouter.ai/api/v1/models"))
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Authorization", "Bearer $key")
                }
                // Reading responseCode is what actually sends the request; the connection is then
                // closed without reading the body.
                val code = connection.responseCode
                connection.disconnect()

                val result = when {
                    code == 200 -> "✅ کلید معتبر است و به درستی کار می‌کند."
                    code == 401 || code == 403 -> "❌ کلید نامعتبر است. لطفاً از صحت آن مطمئن شوید."
                    code in 500..599 -> "⚠️ سرورهای OpenRouter موقتاً در دسترس نیستند. بعداً تلاش کنید."
                    else -> "کلید امتحان شد، اما پاسخی با خطای ناشناخته ($code) بازگشت."
                }
                withContext(Dispatchers.Main) {
                    testApiKeyResult.value = result
                    isTestingApiKey.value = false
                }
            } catch (e: java.net.UnknownHostException) {
                withContext(Dispatchers.Main) {
                    testApiKeyResult.value = "❌ اتصال اینترنت شما پایداری مناسبی ندارد. از سالم بودن کلید مطمئن نیستیم. در صورت رفع مشکل، مجدداً تست کنید."
                    isTestingApiKey.value = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    testApiKeyResult.value = "⚠️ خطا در ارتباط: ${e.localizedMessage}"
                    isTestingApiKey.value = false
                }
            }
        }
    }
    // Core Logic: Generate Article using Google Gemini API via Retrofit
    fun generateArticle(context: Context) {
        if (title.value.isBlank()) {
            Toast.makeText(context, "لطفاً عنوان دلخواه را وارد کنید!", Toast.LENGTH_SHORT).show()
            return
        }

        // Check internet status
        updateOnlineStatus(context)
        if (!isDeviceOnline.value) {
            generationState.value = GenerationUiState.Error("پخش زنده اینترنت شما قطع است. لطفا اتصالات اینترنت دستگاه را بررسی کرده و مجدد تلاش کنید.")
            Toast.makeText(context, "عدم اتصال به اینترنت!", Toast.LENGTH_LONG).show()
            return
        }

        generationState.value = GenerationUiState.Loading

        viewModelScope.launch(Dispatchers.IO) {
            // With the public key off and customApiKey blank, a fixed marker string is chosen; the
            // check below treats it as missing.
            val activeKey = if (usePublicApiKey.value) {
                PUBLIC_API_KEY
            } else {
                if (customApiKey.value.isNotBlank()) customApiKey.value else "MY_GEMINI_API_KEY"
            }

            // Handle missing key condition
            if (activeKey.isBlank() || activeKey == "MY_GEMINI_API_KEY") {
                withContext(Dispatchers.Main) {
                    generateArticleMissingKeyError(context)
                }
                return@launch
            }

            try {
                // Construct prompt
                val promptDraft = buildPrompt()

                // Assemble inline data (images and audio files)
                val partsList = mutableListOf<Part>()
                // The prompt is always the first part, so a size above one means at least one
                // media file was attached.
                partsList.add(Part(text = promptDraft))

                if (analyzeMediaEnabled.value) {
                    selectedImages.forEach { bitmap ->
                        try {
                            val base64Str = bitmapToBase64(bitmap)
                            partsList.add(Part(inlineData = InlineData(mimeType = "image/jpeg", data = base64Str)))
                        } catch (e: Exception) {
                            Log.e("SEO_BARAN", "Error encoding image asset", e)
                        }
                    }

                    // Recordings are read whole into memory and Base64-encoded. Missing files are
                    // skipped, and a file that fails to encode is logged while the others are
                    // still sent.
                    recordedAudios.forEach { audioPath ->
                        try {
                            val file = File(audioPath)
                            if (file.exists()) {
                                val bytes = file.readBytes()
                                val base64Audio = Base64.encodeToString(bytes, Base64.NO_WRAP)
                                partsList.add(Part(inlineData = InlineData(mimeType = "audio/aac", data = base64Audio)))
                            }
                        } catch (e: Exception) {
                            Log.e("SEO_BARAN", "Error encoding audio asset", e)
                        }
                    }
                }

                // Add media references description text instruction
                if (partsList.size > 1) {
                    partsList.add(Part(text = "رابطه با فایل‌های چندرسانه‌ای ضمیمه شده بالا: من تصاویر و فایل‌های صوتی بالا را به عنوان مراجع کمکی برای تولید این مقاله و افزایش جزئیات آن ضمیمه کرده‌ام. لطفا محتویات آن‌ها را به دقت آنالیز کرده و در تولید محتوای هوشمند سئو لحاظ کنید."))
                }

                // Call API
                val apiService = RetrofitClient.service
                val requestContainer = GenerateContentRequest(
                    contents = listOf(
                        Content(parts = partsList)
                    )
                )

                val response = apiService.generateContent(activeKey, requestContainer)
                // Only the first part of the first candidate is read; a reply split into several
                // parts keeps just that first piece.
                var rawText = response.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text ?: ""

                if (rawText.isBlank()) {
                    withContext(Dispatchers.Main) {
                        generateArticleNoResponseError()
                    }
                    return@launch
                }

                // Parsing metadata tags, image prompt, and final article text
                var finalArticle = rawText
                var parsedTags = listOf<String>()
                // Kept when the reply has no usable image-prompt block.
                var parsedImagePrompt = "A flat vector background representing SEO optimization and article creation, gold color theme"

                // Parse Tags Section
                try {
                    val tagStart = "[TAGS_START]"
                    val tagEnd = "[TAGS_END]"
                    if (rawText.contains(tagStart) && rawText.contains(tagEnd)) {
                        val startIdx = rawText.indexOf(tagStart) + tagStart.length
                        val endIdx = rawText.indexOf(tagEnd)
                        if (endIdx > startIdx) {
                            val tagsStr = rawText.substring(startIdx, endIdx).trim()
                            parsedTags = tagsStr.split(",", "،").map { it.trim() }.filter { it.isNotEmpty() }
                            finalArticle = finalArticle.replace(rawText.substring(rawText.indexOf(tagStart), endIdx + tagEnd.length), "")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SEO_BARAN", "Error parsing tags section", e)
                }

                // Parse Image Prompt Section
                try {
                    val imgStart = "[IMAGE_PROMPT_START]"
                    val imgEnd = "[IMAGE_PROMPT_END]"
                    if (rawText.contains(imgStart) && rawText.contains(imgEnd)) {
                        val startIdx = rawText.indexOf(imgStart) + imgStart.length
                        val endIdx = rawText.indexOf(imgEnd)
                        if (endIdx > startIdx) {
                            parsedImagePrompt = rawText.substring(startIdx, endIdx).trim()
                            // The span is taken from rawText and removed by text match, which
                            // works because removing the tags block did not alter this separate
                            // span.
                            finalArticle = finalArticle.replace(rawText.substring(rawText.indexOf(imgStart), endIdx + imgEnd.length), "")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SEO_BARAN", "Error parsing image prompt section", e)
                }

                // Strip any leftover section markers
                finalArticle = finalArticle
                    .replace("[TAGS_START]", "")
                    .replace("[TAGS_END]", "")
                    .replace("[IMAGE_PROMPT_START]", "")
                    .replace("[IMAGE_PROMPT_END]", "")
                    .trim()

                // Prepare entity for insertion into Database
                val articleItem = SeoArticle(
                    title = title.value,
                    keywords = keywords.filter { it.isNotBlank() }.joinToString(","),
                    sourceUrl = sourceUrl.value,
                    brandName = brandName.value,
                    wordCount = wordCount.value.toIntOrNull() ?: 2000,
                    checklistOptions = selectedChecklistOptions.joinToString(","),
                    customDescription = customDescription.value,
                    generatedContent = finalArticle,
                    generatedTags = parsedTags.joinToString(","),
                    englishImagePrompt = parsedImagePrompt
                )

                // Room returns the new row id as a Long; it is narrowed to Int for the success
                // handler.
                val id = dao.insertArticle(articleItem).toInt()

                withContext(Dispatchers.Main) {
                    generateArticleSuccess(finalArticle, parsedTags, parsedImagePrompt, id, context)
                }

            } catch (e: Exception) {
                Log.e("SEO_BARAN", "Error generating content", e)
                withContext(Dispatchers.Main) {
                    generateArticleFailure(e)
                }
            }
        }
    }

    // Database Operations
    fun deleteArticle(articleId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            dao.deleteArticleById(articleId)
        }
    }

    fun updateArticleInDatabase(article: SeoArticle) {
        viewModelScope.launch(Dispatchers.IO) {
            dao.updateArticle(article)
        }
    }

    // Form Loaders
    fun loadArticleIntoForm(article: SeoArticle) {
        title.value = article.title
        keywords.clear()
        // Stored keywords are comma-separated; keep at least one (empty) input row
        val loadedKeywords = article.keywords.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        keywords.addAll(loadedKeywords.ifEmpty { listOf("") })

        sourceUrl.value = article.sourceUrl
        brandName.value = article.brandName
        wordCount.value = article.wordCount.toString()
        customDescription.value = article.customDescription

        // A blank stored value leaves the checklist empty instead of restoring the defaults.
        selectedChecklistOptions.clear()
        if (article.checklistOptions.isNotBlank()) {
            selectedChecklistOptions.addAll(article.checklistOptions.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        }
    }

}
