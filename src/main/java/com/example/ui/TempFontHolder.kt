package com.example.ui

import androidx.compose.ui.text.font.FontFamily

// Holds the font currently applied to the app
object TempFontHolder {
    /**
     * Null means no custom font; the value lasts only for the process.
     */
    var appFont: FontFamily? = null
}
