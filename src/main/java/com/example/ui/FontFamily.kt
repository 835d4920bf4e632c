package com.example.ui

/**
 * This object's name shadows Compose's FontFamily within this package, hence the fully qualified
 * names.
 */
object FontFamily {
    // Falls back to the system sans-serif family when no app font has been loaded
    val sansSerif: androidx.compose.ui.text.font.FontFamily
        get() = TempFontHolder.appFont ?: androidx.compose.ui.text.font.FontFamily.SansSerif
    val monospace: androidx.compose.ui.text.font.FontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
    val default: androidx.compose.ui.text.font.FontFamily = androidx.compose.ui.text.font.FontFamily.Default
}
