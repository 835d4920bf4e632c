/*
 * Names an image style by its Int start and end background colors, element and stroke colors, and
 * an Int style type.
 */
package com.example.ui

data class ImageTemplate(
    val name: String,
    val bgStartColor: Int,
    val bgEndColor: Int,
    val elementColor: Int,
    val strokeColor: Int,
    val styleType: Int
)
