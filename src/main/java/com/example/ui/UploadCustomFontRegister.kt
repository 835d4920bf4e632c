/*
 * Loads a copied font file as both an Android Typeface and a Compose FontFamily, makes it the
 * cover font and regenerates the featured image. A file that cannot be loaded only shows an error
 * toast.
 */
package com.example.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.Toast
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import java.io.File

internal fun SeoViewModel.uploadCustomFontRegister(baseName: String, destFile: File, context: Context) {
    // Reverses the upload's underscores, so "My_Font" becomes "My Font".
    val fontCleanName = baseName.replace("_", " ")
    try {
        val tf = Typeface.createFromFile(destFile)
        downloadedTypefaces[fontCleanName] = tf
        val composeFont = FontFamily(Font(destFile))
        loadedComposeFonts[fontCleanName] = composeFont
        // Uploading the same name again replaces both cached fonts but keeps a single list entry.
        if (!customFontsList.contains(fontCleanName)) {
            customFontsList.add(fontCleanName)
        }
        coverFontName.value = fontCleanName
        Toast.makeText(context, "فونت $fontCleanName با موفقیت ثبت شد!", Toast.LENGTH_SHORT).show()
        generateFeaturedImage(context)
    } catch (e: Exception) {
        Toast.makeText(context, "خطا در بارگذاری فونت. مطمئن شوید فرمت TTF یا OTF معتبر است.", Toast.LENGTH_LONG).show()
    }
}
