package com.example.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.database.AppDatabase
import com.example.data.database.SeoArticle
import java.util.Timer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * Holds the editor, studio, media and generation state in Compose snapshot state and flows. It
 * takes the Application, not an Activity, so it can outlive configuration changes without keeping
 * a screen alive.
 */
class SeoViewModel(application: Application) : AndroidViewModel(application) {

    private var mediaPlayer: MediaPlayer? = null
    private var mediaRecorder: MediaRecorder? = null
    private var timer: Timer? = null

    private val PUBLIC_API_KEY = "YOUR_PUBLIC_API_KEY"

    /**
     * MODE_PRIVATE keeps this preferences file readable only by this app. The key, toggle and
     * dialog flags below are read from it once, at construction.
     */
    private val prefs = application.getSharedPreferences("seo_baran_prefs", Context.MODE_PRIVATE)

    /**
     * getString is typed as nullable, so the elvis keeps the state non-null. An empty string means
     * no custom key has been saved.
     */
    private var customApiKey = mutableStateOf(prefs.getString("custom_api_key", "") ?: "")
    private var usePublicApiKey = mutableStateOf(prefs.getBoolean("use_public_api_key", false))
    private var showWelcomeDialog = mutableStateOf(prefs.getBoolean("show_welcome_dialog_2026", true))

    private var appFontFamily = mutableStateOf<androidx.compose.ui.text.font.FontFamily>(androidx.compose.ui.text.font.FontFamily.SansSerif)
    private val customFontsList = mutableStateListOf<String>()
    private val loadedComposeFonts = mutableMapOf<String, androidx.compose.ui.text.font.FontFamily>()
    private val downloadedTypefaces = mutableMapOf<String, Typeface>()

    /**
     * Kotlin runs init blocks and property initializers in declaration order. These two calls
     * therefore see only the properties declared above; everything declared below is still unset
     * while they run.
     */
    init {
        // Download and load the built-in Vazirmatn font
        downloadAndLoadVazirmatn()
        // Load previously saved custom fonts
        loadPersistedCustomFonts()
    }

    // Canvas Studio States
    private var coverFontName = mutableStateOf("یکان (Yekan)")
    private var titleColor = mutableStateOf("#FFFFFF")
    private var titleSize = mutableStateOf(65f)
    private var titleWeight = mutableStateOf("Bold")
    private var titleX = mutableStateOf(0.5f)
    private var titleY = mutableStateOf(0.4f)

    private var brandColor = mutableStateOf("#FFA500")
    private var brandSize = mutableStateOf(35f)
    private var brandWeight = mutableStateOf("Bold")
    private var brandX = mutableStateOf(0.5f)
    private var brandY = mutableStateOf(0.6f)
    private var brandShowLabel = mutableStateOf(false)

    private var sourceColor = mutableStateOf("#CCCCCC")
    private var sourceSize = mutableStateOf(26f)
    private var sourceWeight = mutableStateOf("Normal")
    private var sourceX = mutableStateOf(0.5f)
    private var sourceY = mutableStateOf(0.7f)
    private var sourceShowLabel = mutableStateOf(false)

    private var backgroundMode = mutableStateOf("Gradient")
    private var solidBackgroundColor = mutableStateOf("#0A0A0A")
    private var gradientStartColor = mutableStateOf("#0D1B2A")
    private var gradientEndColor = mutableStateOf("#1B263B")
    private var customBgImageUri = mutableStateOf<Uri?>(null)
    private var customBgImageBitmap = mutableStateOf<Bitmap?>(null)
    private var customBgImageScale = mutableStateOf("Crop")

    // Dynamic Studio layers
    private val customTexts = mutableStateListOf<CustomTextLayer>()
    private val customImages = mutableStateListOf<CustomImageLayer>()
    private var activeLayerId = mutableStateOf<String?>("title") // Currently selected layer in the Studio

    // Per-layer Opacity Variables (Title, Brand, Source)
    private var titleOpacity = mutableStateOf(1f)
    private var brandOpacity = mutableStateOf(1f)
    private var sourceOpacity = mutableStateOf(1f)

    // Per-layer Font Family Variables (Title, Brand, Source)
    private var titleFontName = mutableStateOf("یکان (Yekan)")
    private var brandFontName = mutableStateOf("یکان (Yekan)")
    private var sourceFontName = mutableStateOf("یکان (Yekan)")

    // Database
    private val database = AppDatabase.getDatabase(application)
    private val dao = database.seoArticleDao()
    private val templateDao = database.featuredImageTemplateDao()
    /**
     * WhileSubscribed(5000) keeps the upstream flow collected for five seconds after the last
     * collector leaves, so a brief gap does not restart the query. Until the first emission the
     * value is emptyList(), so empty does not yet mean there are no rows.
     */
    private val userTemplates = templateDao.getAllTemplates().stateIn(
        viewModelScope, 
        SharingStarted.WhileSubscribed(5000), 
        emptyList()
    )
    /**
     * Same sharing rule as userTemplates: an empty list is also the value before the first load.
     */
    private val articleHistory = dao.getAllArticles().stateIn(
        viewModelScope, 
        SharingStarted.WhileSubscribed(5000), 
        emptyList()
    )

    // Draft input states
    private var title = mutableStateOf("")
    /**
     * Starts with one blank entry rather than none, so there is always one keyword slot to fill.
     */
    private var keywords = mutableStateListOf("") // Support multiple dynamic keywords
    private var sourceUrl = mutableStateOf("https://")
    private var brandName = mutableStateOf("")
    private var customDescription = mutableStateOf("")
    private var wordCount = mutableStateOf("2000")
    private var tagsCount = mutableStateOf("10")
    private var selectedImageUri = mutableStateOf<Uri?>(null)
    private var selectedImageBitmap = mutableStateOf<Bitmap?>(null)
    
    // Multimedia additional collection
    private val selectedImages = mutableStateListOf<Bitmap>()
    private var analyzeMediaEnabled = mutableStateOf(true)
    
    // Dynamic multimedia state
    private var isRecording = mutableStateOf(false)
    private var recordedAudioPath = mutableStateOf<String?>(null)
    private val recordedAudios = mutableStateListOf<String>() // List of recorded audio file paths
    private var recordingDuration = mutableStateOf(0)
    private var playingAudioPath = mutableStateOf<String?>(null)
    private var isPlaying = mutableStateOf(false)
    
    // Connectivity state
    private var isDeviceOnline = mutableStateOf(true)
    
    // Template states
    private val imageTemplates = listOf(
        ImageTemplate("طرح کلاسیک طلایی (پیش‌فرض)", -16777216, -14937344, -23296, 452984831, 1),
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
     * Index into imageTemplates; it must stay within 0..19 for the twenty entries.
     */
    private var selectedTemplateIndex = mutableStateOf(0)

    // Checklist states
    private val selectedChecklistOptions = mutableStateListOf(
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
    private val allChecklistOptions = listOf(
        "ساخت عنوان", "ساخت پیوند یکتا انگلیسی", "مقدمه محتوا", "درج پاراگراف",
        "درج لیست ها", "درج جدول", "درج نقل قول", "درج تیترهای h2 و h3",
        "درج ایموجی مرتبط برای متن ها", "کال تو اکشن", "نتیجه گیری", "ساخت 10 عدد faq با پاسخ", "رنگ بندی جذاب تیترها"
    )

    private var generateImagePrompt = mutableStateOf(false)
    private var imagePromptNotes = mutableStateOf("")

    // Featured Image Dimension options
    private var featuredImageEnabled = mutableStateOf(false)
    private var featuredImageSize = mutableStateOf("افقی (16:9)")
    private var featuredImageFormat = mutableStateOf("PNG")
    private var createdFeaturedImage = mutableStateOf<Bitmap?>(null)

    // Theme state
    private var themeMode = mutableStateOf(CustomThemeMode.DARK)

    // Operation State
    private val generationState = MutableStateFlow<GenerationUiState>(GenerationUiState.Idle)
    private var activeArticle = mutableStateOf<SeoArticle?>(null)
    private var activeArticleEditText = mutableStateOf("")

    // Test connection states
    private var isTestingApiKey = mutableStateOf(false)
    private var testApiKeyResult = mutableStateOf<String?>(null)
}
