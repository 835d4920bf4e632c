/*
 * Sets generation state to a fixed Error for an empty response.
 */
package com.example.ui

fun SeoViewModel.generateArticleNoResponseError() {
    generationState.value = GenerationUiState.Error("پاسخی از هوش مصنوعی دریافت نشد.")
}
