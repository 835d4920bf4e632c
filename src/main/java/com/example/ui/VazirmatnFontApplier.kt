/*
 * Loads one font file as both a Compose FontFamily and an Android Typeface, registers both under a
 * single display name, and makes it the app font and the cover font.
 */
package com.example.ui

import android.graphics.Typeface
import android.util.Log
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import java.io.File

fun SeoViewModel.applyVazirmatnFont(destFile: File) {
    try {
        val loadedFont = FontFamily(Font(destFile))
        appFontFamily.value = loadedFont
        TempFontHolder.appFont = loadedFont
        
        val tf = Typeface.createFromFile(destFile)
        downloadedTypefaces["وزیر متن (Vazirmatn)"] = tf
        loadedComposeFonts["وزیر متن (Vazirmatn)"] = loadedFont
        // The check keeps repeated calls from listing the font twice.
        if (!customFontsList.contains("وزیر متن (Vazirmatn)")) {
            customFontsList.add("وزیر متن (Vazirmatn)")
        }
        coverFontName.value = "وزیر متن (Vazirmatn)"
        
        Log.d("SEO_BARAN", "Vazirmatn font loaded and set for entire app")
    } catch (e: Exception) {
        Log.e("SEO_BARAN", "Error applying loaded Vazirmatn font", e)
    }
}
