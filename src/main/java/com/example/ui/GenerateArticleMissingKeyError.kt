/*
 * Sets an Error state for a missing API key and shows a toast, so call it on the main thread.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast

fun SeoViewModel.generateArticleMissingKeyError(context: Context) {
    generationState.value = GenerationUiState.Error("کلید API جمنی یافت نشد. لطفاً در بخش تنظیمات کلید را ست کنید.")
    Toast.makeText(context, "کلید API تنظیم نیست!", Toast.LENGTH_LONG).show()
}
