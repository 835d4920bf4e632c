/*
 * Moves the generation state to Error, appending the exception's localized message.
 */
package com.example.ui

fun SeoViewModel.generateArticleFailure(e: Exception) {
    generationState.value = GenerationUiState.Error("خطا در تولید محتوا: ${e.localizedMessage}")
}
