/*
 * Declares the Room operations on seo_articles: insert with replace, update, delete by id, and a
 * Flow of all rows with the newest first.
 */
package com.example.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SeoArticleDao {
    /**
     * Returns the row id, and an existing id replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertArticle(article: SeoArticle): Long

    @Update
    suspend fun updateArticle(article: SeoArticle)

    @Query("SELECT * FROM seo_articles ORDER BY timestamp DESC")
    fun getAllArticles(): Flow<List<SeoArticle>>

    @Query("DELETE FROM seo_articles WHERE id = :id")
    suspend fun deleteArticleById(id: Int)
}
