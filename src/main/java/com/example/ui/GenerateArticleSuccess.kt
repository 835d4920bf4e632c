package com.example.ui

import android.content.Context
import android.widget.Toast

/**
 * insertedId becomes savedArticleId of Success. The Toast is shown directly, so call this on the
 * main thread.
 */
fun SeoViewModel.generateArticleSuccess(
    articleText: String,
    extractedTags: List<String>,
    extractedImagePrompt: String,
    insertedId: Int,
    context: Context
) {
    generationState.value = GenerationUiState.Success(
        article = articleText,
        tags = extractedTags,
        imagePrompt = extractedImagePrompt,
        savedArticleId = insertedId
    )
    Toast.makeText(context, "مقاله تولید و در تاریخچه ذخیره شد!", Toast.LENGTH_SHORT).show()
}
