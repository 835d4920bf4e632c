/*
 * Writes a bitmap into a Pictures subfolder and reports the outcome with a toast. On Android Q and
 * newer it inserts a MediaStore row and opens a stream on the returned Uri; on older versions it
 * creates the folder and writes a plain file. Both branches fill the shared outputStream and uri,
 * so the compression step and the catch block handle either path alike. Toasts are posted on the
 * main dispatcher because the caller's dispatcher is not fixed.
 */
package com.example.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveFeaturedImage(
    context: Context,
    displayName: String,
    bitmap: Bitmap,
    format: Bitmap.CompressFormat,
    mimeType: String
) {
    // Declared outside the try so the catch block can still close the stream and remove the
    // inserted entry.
    var outputStream: OutputStream? = null
    var uri: Uri? = null
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: write through MediaStore into Pictures/SeoBaran
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SeoBaran")
            }
            val resolver = context.contentResolver
            // A null Uri from insert leaves outputStream null, so nothing is written and no toast
            // appears.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            outputStream = uri?.let { resolver.openOutputStream(it) }
        } else {
            val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val seoDir = File(imagesDir, "SeoBaran")
            seoDir.mkdirs()
            val imageFile = File(seoDir, displayName)
            outputStream = FileOutputStream(imageFile)
            uri = Uri.fromFile(imageFile)
        }

        if (outputStream != null) {
            // Quality 90 applies to lossy formats such as JPEG; compress returns false rather than
            // throwing when encoding fails, which selects the second toast.
            val success = bitmap.compress(format, 90, outputStream)
            outputStream.flush()
            outputStream.close()
            withContext(Dispatchers.Main) {
                if (success) {
                    Toast.makeText(context, "تصویر شاخص در پوشه تصاویر ذخیره شد!", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, "خطا در فشرده\u200cسازی تصویر", Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        Log.e("SEO_BARAN", "Failed to download image", e)
        // Close the stream a failed write left open and, on Q and newer, drop its empty entry.
        runCatching { outputStream?.close() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) uri?.let { runCatching { context.contentResolver.delete(it, null, null) } }
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "خطا در ذخیره\u200cسازی تصویر: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }
}
