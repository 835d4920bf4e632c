/*
 * Lists the three theme choices: automatic, dark and light.
 */
package com.example.ui

enum class CustomThemeMode {
    AUTO, DARK, LIGHT
}
