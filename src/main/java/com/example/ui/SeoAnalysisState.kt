package com.example.ui

/**
 * What analyzeSeoInLiveEditor finds in an article. Densities are percentages of all words.
 */
data class SeoAnalysisState(
    val wordCount: Int = 0,
    val keywordDensityPrimary: Float = 0f,
    val keywordDensitySecondaries: List<Pair<String, Float>> = emptyList(),
    val keywordDensityIntents: List<Pair<String, Float>> = emptyList(),
    val headings: Int = 0,
    val h1Count: Int = 0,
    val h2Count: Int = 0,
    val h3Count: Int = 0,
    val images: Int = 0,
    val imagesWithoutAlt: Int = 0,
    val links: Int = 0,
    val readingAge: Int = 0,
    val score: Int = 0
)
