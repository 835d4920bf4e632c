/*
 * Holds one text layer's mutable text, color string, size, weight, position, opacity and font
 * name; the id defaults to a random UUID string.
 */
package com.example.ui

import java.util.UUID

data class CustomTextLayer(
    val id: String = UUID.randomUUID().toString(),
    var text: String = "متن جدید",
    var color: String = "#FFFFFF",
    var size: Float = 30f,
    var weight: String = "Normal",
    var x: Float = 0.5f,
    var y: Float = 0.8f,
    var opacity: Float = 1.0f,
    var fontName: String = "یکان (Yekan)"
)
