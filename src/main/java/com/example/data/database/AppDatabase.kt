package com.example.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room finds the generated AppDatabase_Impl beside this class. getDatabase hands out one instance
 * for the whole process.
 */
@Database(entities = [SeoArticle::class, FeaturedImageTemplate::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun seoArticleDao(): SeoArticleDao
    abstract fun featuredImageTemplateDao(): FeaturedImageTemplateDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "seo_baran_database")
                .build()
                .also { instance = it }
        }
    }
}
