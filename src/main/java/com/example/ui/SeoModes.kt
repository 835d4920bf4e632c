package com.example.ui

/**
 * A writing mode. optionsRequired uses the English labels that selectTemplateMode maps onto the
 * checklist.
 */
data class SeoModeTemplate(
    val id: String,
    val name: String,
    val targetAudience: String,
    val textTone: String,
    val emotionalTrigger: String,
    val persuasionStrategy: String,
    val optionsRequired: List<String>,
    val generateImagePrompt: Boolean,
    val imageStylePrompt: String
)

object SeoModes {
    val templates = listOf(
        SeoModeTemplate(
            id = "educational",
            name = "آموزشی جامع",
            targetAudience = "کاربران مبتدی و علاقه‌مند به یادگیری",
            textTone = "آموزشی، ساده و گام‌به‌گام",
            emotionalTrigger = "کنجکاوی",
            persuasionStrategy = "اثبات با مثال‌های واقعی",
            optionsRequired = listOf("H2 Headings", "H3 Headings", "Table of Contents", "Practical Steps", "FAQ Section"),
            generateImagePrompt = true,
            imageStylePrompt = "flat vector illustration, bright colors"
        ),
        SeoModeTemplate(
            id = "sales",
            name = "فروش و تبدیل",
            targetAudience = "خریداران آماده خرید",
            textTone = "قاطع، صمیمی و ترغیب‌کننده",
            emotionalTrigger = "ترس از دست دادن فرصت",
            persuasionStrategy = "اثبات اجتماعی و دعوت به اقدام",
            optionsRequired = listOf("H2", "CTA", "Table", "Values", "Metadata"),
            generateImagePrompt = true,
            imageStylePrompt = "photorealistic product shot, studio lighting"
        ),
        SeoModeTemplate(
            id = "news",
            name = "خبری و تحلیلی",
            targetAudience = "خوانندگان اخبار و متخصصان حوزه",
            textTone = "خبری، بی‌طرف و دقیق",
            emotionalTrigger = "اعتماد",
            persuasionStrategy = "استناد به منابع معتبر",
            optionsRequired = listOf("H1 Heading", "History", "External Links", "Source Citations", "Scannable"),
            generateImagePrompt = false,
            imageStylePrompt = ""
        )
    )
}
