/*
 * Room DAO for saved templates: insertion returns the row id, reading streams the whole table
 * newest first, deletion goes by id.
 */
package com.example.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FeaturedImageTemplateDao {
    /**
     * REPLACE makes an insert with an existing id overwrite that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(template: FeaturedImageTemplate): Long

    @Query("SELECT * FROM featured_image_templates ORDER BY timestamp DESC")
    fun getAllTemplates(): Flow<List<FeaturedImageTemplate>>

    @Query("DELETE FROM featured_image_templates WHERE id = :id")
    suspend fun deleteTemplateById(id: Int)
}
