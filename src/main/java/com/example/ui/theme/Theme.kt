/*
 * Chooses a gold-on-black dark palette or an orange-on-light palette and passes it, with the
 * shared Typography, to MaterialTheme, which styles everything composed inside SeoBaranTheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Surface is the 60% opaque dark gray, so the black background shows through surfaces; roles not
 * named here keep darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = GoldPrimary,
    onPrimary = Color.Black,
    secondary = GoldAccent,
    onSecondary = Color.Black,
    background = DarkBackground,
    onBackground = TextLight,
    surface = DarkSurfaceGlass,
    onSurface = TextLight
)

/**
 * Surface is 70% white over the light gray background, and onPrimary is white for contrast on
 * orange.
 */
private val LightColorScheme = lightColorScheme(
    primary = OrangePrimary,
    onPrimary = Color.White,
    secondary = OrangeLight,
    onSecondary = Color.White,
    background = LightBackground,
    onBackground = TextDark,
    surface = LightSurfaceGlass,
    onSurface = TextDark
)

@Composable
fun SeoBaranTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme follows the system setting unless a caller passes a value to force one palette.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
