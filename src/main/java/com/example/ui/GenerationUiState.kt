/*
 * Represents generation state as exactly one of four cases: idle, loading, a success result or an
 * error message.
 */
package com.example.ui

sealed interface GenerationUiState {
    object Idle : GenerationUiState
    object Loading : GenerationUiState
    /**
     * The SEO title, meta description and schema JSON default to empty strings, and savedArticleId
     * defaults to null.
     */
    data class Success(
        val article: String,
        val tags: List<String>,
        val imagePrompt: String,
        val seoTitle: String = "",
        val metaDesc: String = "",
        val schemaJson: String = "",
        val savedArticleId: Int? = null
    ) : GenerationUiState
    data class Error(val message: String) : GenerationUiState
}
