/*
 * Defines the Room entity for one saved cover-image design. It stores color, size, weight,
 * position, opacity and font for each of the title, brand and source text elements. It also stores
 * the background mode and colors, a chosen layout index, and extra text layers as one serialized
 * string next to an image-layer count. Each instance is one row of featured_image_templates.
 */
package com.example.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 0 so Room generates it on insert. timestamp defaults to creation time in
 * milliseconds, the column the DAO sorts newest first.
 */
@Entity(tableName = "featured_image_templates")
data class FeaturedImageTemplate(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,

    // Title settings
    val titleColor: String,
    val titleSize: Float,
    val titleWeight: String,
    val titleX: Float,
    val titleY: Float,
    val titleOpacity: Float = 1f,
    val titleFont: String = "یکان (Yekan)",

    // Brand settings
    val brandColor: String,
    val brandSize: Float,
    val brandWeight: String,
    val brandX: Float,
    val brandY: Float,
    val brandShowLabel: Boolean,
    val brandOpacity: Float = 1f,
    val brandFont: String = "یکان (Yekan)",

    // Source settings
    val sourceColor: String,
    val sourceSize: Float,
    val sourceWeight: String,
    val sourceX: Float,
    val sourceY: Float,
    val sourceShowLabel: Boolean,
    val sourceOpacity: Float = 1f,
    val sourceFont: String = "یکان (Yekan)",

    // Background settings
    val backgroundMode: String,
    val solidBackgroundColor: String,
    val gradientStartColor: String,
    val gradientEndColor: String,
    val customBgImageScale: String,
    val coverFontName: String,

    // Layout template selection
    val selectedTemplateIndex: Int,

    // Serialized extra layers
    val extraTextLayersSerialized: String = "",
    val extraImageLayersCount: Int = 0,

    val timestamp: Long = System.currentTimeMillis()
)
