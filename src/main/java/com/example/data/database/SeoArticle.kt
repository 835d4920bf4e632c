/*
 * Defines one row of the seo_articles Room table, holding an article's inputs, its produced text
 * and metadata, and an auto-assigned id.
 */
package com.example.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "seo_articles")
data class SeoArticle(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val keywords: String,
    val sourceUrl: String,
    val brandName: String,
    val wordCount: Int,
    val checklistOptions: String,
    val customDescription: String,
    val generatedContent: String,
    val generatedTags: String,
    val englishImagePrompt: String,
    val seoTitle: String = "",
    val metaDesc: String = "",
    val schemaJson: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
