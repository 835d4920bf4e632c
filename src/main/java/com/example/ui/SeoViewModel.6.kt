package com.example.ui

import android.app.Application
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * The JSON keys read in init are "id", "title", "content" and "timestamp". A stored entry missing
 * any of them fails the whole load.
 */
data class GenerationHistoryItem(
    val id: String,
    val title: String,
    val content: String,
    val timestamp: Long // In milliseconds
)

data class ContentGenerationHistoryItem(
    val id: String,
    val outline: String,
    val fullContent: String,
    val timestamp: Long
)

data class QuizOption(
    val text: String,
    val score: Int
)

data class QuizQuestion(
    val category: String,
    val questionText: String,
    val options: List<QuizOption>,
    val maxScore: Int
)

class SeoViewModel(application: Application) : AndroidViewModel(application) {
    // Common state
    private val _isLoading = mutableStateOf(false)
    val isLoading: State<Boolean> = _isLoading

    // Selected account type
    private val _accountType = mutableStateOf(savedStateHandle.get<String>("account") ?: "brandpark")
    val accountType: State<String> = _accountType

    /**
     * The account type is written to savedStateHandle so it survives process recreation and drives
     * the account checks in init and elsewhere.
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
        template.optionsRequired.forEach { opt ->
            when {
                // The when branches are tried in order and only the first match counts. Short
                // labels such as "H2", "CTA" or "FAQ" therefore win over longer labels further
                // down that contain them. "H2" maps to index 0 only when no option mentions "H3".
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
                // "Source Citations" matches but adds no index. Matching here also keeps it from
                // reaching any later branch.
                opt.contains("Source Citations") -> Unit
                opt.contains("Practical Tips") || opt.contains("Potential Pitfalls") -> indices.add(5)
                opt.contains("FAQ Section") -> indices.add(8)
            }
        }
        // The mutableSetOf result keeps insertion order and drops repeats. For example, "H2
        // Headings" and "H2" both landing on 0 give a single 0.
        currentSelectedOptionIndices.value = indices.toList()

        // Also update checkbox options if generic mode
        selectedOptions.value = template.optionsRequired.toSet()

        // Update Art Gen toggle and note
        generateImagePrompt.value = template.generateImagePrompt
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
     * This default is read from savedStateHandle once at construction, and switchAccount does not
     * change it.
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

    fun analyzeSeoInLiveEditor(content: String, keywordsListStr: String) {
        // Blank content returns early, so the previous analysis state stays on screen.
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
        // Only one of groups 1, 4 and 6 is filled for any match, so the ifBlank chain picks
        // whichever alternative matched. An image is counted here only when that alt is blank, as
        // in "![](pic.png)".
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
        
        keywords.forEachIndexed { index, kw ->
            val kwMatchCount = listOf(kw).fold(0) { acc, s ->
                acc + Regex(Regex.escape(s)).findAll(content.lowercase()).count()
            }
            // Density is a percentage of all words. For example, 3 matches in 200 words gives 1.5.
            // An empty keyword list leaves every density at 0.
            val density = if (totalWords > 0) (kwMatchCount * 100f / totalWords) else 0f
            
            // Keyword order decides the bucket. The first is primary, the second to fourth are
            // secondary, and any after that are intents.
            when (index) {
                0 -> primaryDensity = density
                in 1..3 -> secondaryDensities.add(Pair(kw, density))
                else -> intentDensities.add(Pair(kw, density))
            }
        }

        // Calculate score based on targets
        val readingAgeEst = if (totalWords > 500) 12 else 8
        
        var scoreValue = 30 // baseline
        // A density inside 0.8–2.5 earns 20 points. Any other non-zero density earns 10, and zero
        // earns nothing.
        if (primaryDensity in 0.8f..2.5f) scoreValue += 20 else if (primaryDensity > 0f) scoreValue += 10
        if (h2Matches >= 2) scoreValue += 15
        if (h2Matches >= 3) scoreValue += 5
        // The range is inclusive, so 2, 3 or 4 links score and 5 or more score nothing.
        if (linkCount in 2..4) scoreValue += 15
        if (imageCount >= 2) scoreValue += 10
        // The alt bonus needs at least one image, so a page with no images never gets it.
        if (missingAltCount == 0 && imageCount > 0) scoreValue += 5
        
        // With the current bonuses the highest total is exactly 100: 30+20+15+5+15+10+5. The clamp
        // keeps any later bonus from pushing it higher. For example, density 1.2, three H2s, two
        // links and one image with alt give 30+20+15+5+15+0+5 = 90.
        if (scoreValue > 100) scoreValue = 100
        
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
    


    fun resetGenerationForm() {
        selectedModeTemplate.value = null
        // The id is removed from savedStateHandle too, so init will not restore a template after
        // recreation.
        savedStateHandle["mode_template_id"] = null
        title.value = ""
        // Clearing and then adding "" leaves exactly one empty keyword row, so the form always
        // shows an input. buildPrompt filters blank rows out.
        keywords.clear()
        keywords.add("")
        extraSecondaryKeywords.clear()
        keywordIntents.clear()
        iconicPunchLines.clear()
        sourceUrl.value = ""
        // The brand default follows the saved account, matching the value switchAccount sets.
        brandName.value = if (savedStateHandle.get<String?>("account") == "personal") "رسانه نمونه" else "برند نمونه"
        customDescription.value = ""
        wordCount.value = "1500"
        tagsCount.value = "۵"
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
    var title = mutableStateOf("")
    val cta = mutableStateOf("")
    val marketingGoal = mutableStateOf("")
    var keywords = mutableStateListOf("")
    val extraSecondaryKeywords = mutableStateListOf<String>()
    val keywordIntents = mutableStateListOf<String>()
    val iconicPunchLines = mutableStateListOf<String>()
    var sourceUrl = mutableStateOf("")
    var brandName = mutableStateOf(
        if (savedStateHandle.get<String>("account") == "personal") "رسانه نمونه" else "برند نمونه"
    )
    var customDescription = mutableStateOf("")
    var wordCount = mutableStateOf("1500")
    var tagsCount = mutableStateOf("۵")
    val selectedOptions = mutableStateOf<Set<String>>(emptySet())
    val selectedChecklistOptions = mutableStateListOf<String>()
    val currentSelectedOptionIndices = mutableStateOf<List<Int>>(emptyList())
    var generateImagePrompt = mutableStateOf(false)
    var imagePromptNotes = mutableStateOf("")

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
        // The template puts "- " before $optionsString, so joining with "\n- " bullets every item.
        // An empty selection leaves a lone "- " line. This reads selectedChecklistOptions, not
        // selectedOptions.
        val optionsString = selectedChecklistOptions.joinToString("\n- ") { it }
        val keywordsString = keywords.filter { it.isNotBlank() }.joinToString(", ")
        // The section text uses the same 12-space indent as the outer template. trimIndent then
        // strips both evenly after interpolation, and blank lines do not count toward the minimum
        // indent.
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
        // Each extra section asks the model to wrap its output in a bracketed START/END marker
        // pair. Renaming a marker changes what the reply contains.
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

    init {
        val account = savedStateHandle.get<String>("account") ?: "brandpark"
        val type = account
        // History and favorites use separate keys per account, so switching accounts never mixes
        // the two lists. Any account value other than "personal" uses the brandpark keys.
        val historyKey = if (type == "personal") "generation_history_personal" else "generation_history_brandpark"
        val favKey = if (type == "personal") "generation_history_favorites_personal" else "generation_history_favorites_brandpark"
        
        // LOAD HISTORY
        try {
            val prefs = application.getSharedPreferences("seo_prefs", android.content.Context.MODE_PRIVATE)
            
            // 1. Parse history
            val historyJson = prefs.getString(historyKey, null)
            // If a single entry is malformed or missing a field, getString or getLong throws. The
            // whole list is then discarded, and because this try block also holds the favorites
            // parsing, favorites are skipped too.
            if (!historyJson.isNullOrBlank()) {
                val json = org.json.JSONArray(historyJson)
                val list = mutableListOf<com.example.ui.GenerationHistoryItem>()
                for (i in 0 until json.length()) {
                    val obj = json.getJSONObject(i)
                    list.add(
                        com.example.ui.GenerationHistoryItem(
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
                val list = mutableListOf<com.example.ui.GenerationHistoryItem>()
                for (i in 0 until json.length()) {
                    val obj = json.getJSONObject(i)
                    list.add(
                        com.example.ui.GenerationHistoryItem(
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
        
        viewModelScope.launch {
            // This collection runs for the whole life of viewModelScope and ends only when the
            // view model is cleared.
            settingsRepository.settingsFlow.collect { settings ->
                geminiApiKey.value = settings.geminiKey ?: ""
                // The flag is set before the template is applied and lives in savedStateHandle.
                // Later emissions of the flow, and a restored process, therefore do not reapply
                // the default template over the user's choices.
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
            val prefs = application.getSharedPreferences("seo_prefs", android.content.Context.MODE_PRIVATE)
            val memoryJson = prefs.getString("immediate_links_memory", null)
            if (!memoryJson.isNullOrBlank()) {
                val json = org.json.JSONArray(memoryJson)
                val list = mutableListOf<String>()
                for (i in 0 until json.length()) {
                    list.add(json.getString(i))
                }
                immediateLinksMemory.value = list
            } else {
                // The defaults apply only when the stored value is absent or blank. A stored "[]"
                // is not blank, so it loads as an empty list and the defaults do not return.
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

    private var draftSaveJob: Job? = null

    /**
     * This debounces saves. Each call cancels the pending job, so several edits within one second
     * produce a single write, one second after the last edit.
     */
    fun scheduleDraftSave() {
        draftSaveJob?.cancel()
        draftSaveJob = viewModelScope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(1000)
            saveDraft()
        }
    }

    fun saveDraft() {
        try {
            val prefs = getApplication<Application>().getSharedPreferences("seo_prefs", android.content.Context.MODE_PRIVATE)
            val obj = org.json.JSONObject().apply {
                put("title", title.value)
                // The keyword list is saved as it stands, blank rows included, so the input rows
                // come back exactly.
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
            // Every account shares one "draft_data" key, so a save from either account replaces
            // the previous draft. apply() writes asynchronously and reports no failure.
            prefs.edit().putString("draft_data", obj.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadDraft() {
        try {
            val prefs = getApplication<Application>().getSharedPreferences("seo_prefs", android.content.Context.MODE_PRIVATE)
            val jsonStr = prefs.getString("draft_data", null)
            if (!jsonStr.isNullOrBlank()) {
                // If a value has the wrong type, that getter throws and the catch ends loading.
                // Fields read before it stay applied and later ones keep their current values.
                val obj = org.json.JSONObject(jsonStr)
                
                // Safely load values
                if (obj.has("title")) title.value = obj.getString("title")
                
                if (obj.has("keywords")) {
                    val arr = obj.getJSONArray("keywords")
                    // The list is cleared only when its key is present, so a draft lacking the key
                    // leaves the current rows untouched.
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
                
                // Scores are recomputed from the restored article only while content tab 0 is
                // selected.
                if (selectedContentTab.value == 0) {
                    calculateScores(generatedMarkdown.value)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    sealed class UiEvent {
        data class ShowError(val message: String) : UiEvent()
        data class ShowSuccess(val message: String) : UiEvent()
    }

    /**
     * A BUFFERED channel holds up to its default capacity before send suspends. receiveAsFlow
     * hands each event to only one collector, so an event is shown at most once.
     */
    private val _events = kotlinx.coroutines.channels.Channel<UiEvent>(
        kotlinx.coroutines.channels.Channel.BUFFERED
    )
    val events = _events.receiveAsFlow()

    /**
     * Every question has options worth 0, 5 or 10 and a maxScore of 10. Nine questions give a
     * highest total of 90.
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
     * The loading flag is cleared too, so closing the sheet never leaves a spinner running.
     */
    fun dismissDeepVerseCheckBottomSheet() {
        showDeepVerseCheckBottomSheet.value = false
        _isLoading.value = false
    }

    fun dismissMissingKeysInfo() {
        showMissingKeysInfo.value = false
    }

    /**
     * An out-of-range index is ignored rather than throwing.
     */
    fun removePrompt(index: Int) {
        if (index in savedPrompts.indices) {
            savedPrompts.removeAt(index)
        }
    }
}
