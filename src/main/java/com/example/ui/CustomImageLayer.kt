/*
 * Holds one bitmap layer's mutable size, position and opacity; the id defaults to a random UUID
 * string.
 */
package com.example.ui

import android.graphics.Bitmap
import java.util.UUID

data class CustomImageLayer(
    val id: String = UUID.randomUUID().toString(),
    val bitmap: Bitmap,
    var sizePercent: Float = 20f,
    var x: Float = 0.8f,
    var y: Float = 0.2f,
    var opacity: Float = 1.0f
)
