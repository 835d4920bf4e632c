package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The first byte of each value is alpha, so FF is fully opaque and lower values let content show
 * through.
 */
val OrangePrimary = Color(0xFFFF9500)
val OrangeLight = Color(0xFFFFB347)
val LightBackground = Color(0xFFF2F2F7)
val LightSurfaceGlass = Color(0xB2FFFFFF) // 70% white
val LightBorderGlass = Color(0x33FFA500) // translucent orange border
val TextDark = Color(0xFF1C1C1E) 
// Dark vibrant gold/yellow
val GoldPrimary = Color(0xFFFFD700)
val GoldAccent = Color(0xFFFFE57F)
val DarkBackground = Color(0xFF000000)

val DarkSurfaceGlass = Color(0x991C1C1E) // 60% opacity dark gray
val DarkBorderGlass = Color(0x4DFFD700) // gold translucent border
val TextLight = Color(0xFFF2F2F7)

val GlassBorderSelected = Color(0x99FFFFFF) // 0.6 alpha white

/**
 * Alpha 0x1F is 31/255, about 12% black.
 */
val GlassShadow = Color(0x1F000000)
