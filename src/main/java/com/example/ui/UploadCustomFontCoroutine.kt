/*
 * Copies a font chosen by URI into the app's private custom_fonts folder, then registers it on the
 * main thread. The file name comes from the custom name if one is given, otherwise from the
 * provider's display name, and keeps the source extension. Any failure is only logged, so the
 * caller gets no result.
 */
package com.example.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SeoViewModel.uploadCustomFontCoroutine(context: Context, uri: Uri, customName: String?) {
    try {
        val resolver = context.contentResolver
        // This fallback stays when the provider has no display-name column or returns no row.
        var displayName = "font_${System.currentTimeMillis()}.ttf"
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex != -1 && cursor.moveToFirst()) {
                displayName = cursor.getString(nameIndex)
            }
        }

        // A non-blank custom name gets spaces turned to underscores; otherwise "Vazir.ttf" gives "Vazir".
        val baseName = customName?.trim()?.takeIf { it.isNotEmpty() }?.replace(" ", "_") ?: displayName.substringBeforeLast(".")
        // With no dot, the extension defaults to ttf, so "MyFont" becomes "MyFont.ttf".
        val ext = displayName.substringAfterLast(".", "ttf")
        val finalFileName = "$baseName.$ext"

        val fontsDir = File(context.filesDir, "custom_fonts")
        fontsDir.mkdirs()
        val destFile = File(fontsDir, finalFileName)
        // Rejects names that resolve outside custom_fonts, such as a custom name "../x" giving
        // "../x.ttf".
        if (destFile.canonicalFile.parentFile != fontsDir.canonicalFile) {
            throw IOException("Invalid font file name: $finalFileName")
        }

        resolver.openInputStream(uri)?.use { inputStream ->
            FileOutputStream(destFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }

        withContext(Dispatchers.Main) {
            uploadCustomFontRegister(baseName, destFile, context)
        }
    } catch (e: Exception) {
        Log.e("SEO_STUDIO", "Failed to upload custom font", e)
    }
}
