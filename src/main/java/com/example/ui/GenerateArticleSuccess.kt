package com.example.ui

import android.content.Context
import android.widget.Toast

/**
 * insertedId becomes activeEntryId of Success. The Toast is shown directly, so call this on the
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
        articleText = articleText,
        extractedTags = extractedTags,
        imagePrompt = extractedImagePrompt,
        activeEntryId = insertedId
    )
    Toast.makeText(context, "مقاله تولید و در تاریخچه ذخیره شد!", Toast.LENGTH_SHORT).show()
}
