/*
 * Implements SeoArticleDao against a RoomDatabase by running SQL through prepared statements.
 * Insert and update pass the entity to the two adapter objects, which hold the SQL and the order
 * in which fields are bound. Delete and the list query prepare and bind their own statements.
 * Every write goes through performSuspending on a write connection inside a transaction. The list
 * query goes through createFlow, which maps each row back into a SeoArticle, and every statement
 * opened here is closed in a finally block.
 */
package com.example.data.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

class SeoArticleDao_Impl(
  __db: RoomDatabase,
) : SeoArticleDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSeoArticle: EntityInsertAdapter<SeoArticle>

  private val __updateAdapterOfSeoArticle: EntityDeleteOrUpdateAdapter<SeoArticle>
  /**
   * The adapters are built once per DAO and reused for every call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSeoArticle = SeoArticleInsertAdapter()
    this.__updateAdapterOfSeoArticle = SeoArticleUpdateAdapter()
  }

  /**
   * Returns the rowid SQLite reports for the inserted row: a newly assigned id when the article's
   * id is 0, otherwise the id passed in.
   */
  public override suspend fun insertArticle(article: SeoArticle): Long = performSuspending(__db, false, true) { _connection ->
    val _result = __insertAdapterOfSeoArticle.insertAndReturnId(_connection, article)
    _result
  }

  /**
   * handle runs the UPDATE for this one entity, and an id with no matching row changes nothing and
   * raises no error.
   */
  public override suspend fun updateArticle(article: SeoArticle): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSeoArticle.handle(_connection, article)
  }

  public override fun getAllArticles(): Flow<List<SeoArticle>> {
    val _sql: String = "SELECT * FROM seo_articles ORDER BY timestamp DESC"
    // The flow runs the query when collected and again whenever a write invalidates seo_articles,
    // emitting a fresh full list each time; false means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("seo_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once before the loop, and a missing column throws rather
        // than reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfBrandName: Int = getColumnIndexOrThrow(_stmt, "brandName")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
        val _columnIndexOfChecklistOptions: Int = getColumnIndexOrThrow(_stmt, "checklistOptions")
        val _columnIndexOfCustomDescription: Int = getColumnIndexOrThrow(_stmt, "customDescription")
        val _columnIndexOfGeneratedContent: Int = getColumnIndexOrThrow(_stmt, "generatedContent")
        val _columnIndexOfGeneratedTags: Int = getColumnIndexOrThrow(_stmt, "generatedTags")
        val _columnIndexOfEnglishImagePrompt: Int = getColumnIndexOrThrow(_stmt, "englishImagePrompt")
        val _columnIndexOfSeoTitle: Int = getColumnIndexOrThrow(_stmt, "seoTitle")
        val _columnIndexOfMetaDesc: Int = getColumnIndexOrThrow(_stmt, "metaDesc")
        val _columnIndexOfSchemaJson: Int = getColumnIndexOrThrow(_stmt, "schemaJson")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<SeoArticle> = mutableListOf()
        // step advances one row per call and returns false after the last one, so an empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: SeoArticle
          val _tmpId: Int
          // SQLite integers come back as Long and are narrowed to the entity's Int fields.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeywords: String
          _tmpKeywords = _stmt.getText(_columnIndexOfKeywords)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpBrandName: String
          _tmpBrandName = _stmt.getText(_columnIndexOfBrandName)
          val _tmpWordCount: Int
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpChecklistOptions: String
          _tmpChecklistOptions = _stmt.getText(_columnIndexOfChecklistOptions)
          val _tmpCustomDescription: String
          _tmpCustomDescription = _stmt.getText(_columnIndexOfCustomDescription)
          val _tmpGeneratedContent: String
          _tmpGeneratedContent = _stmt.getText(_columnIndexOfGeneratedContent)
          val _tmpGeneratedTags: String
          _tmpGeneratedTags = _stmt.getText(_columnIndexOfGeneratedTags)
          val _tmpEnglishImagePrompt: String
          _tmpEnglishImagePrompt = _stmt.getText(_columnIndexOfEnglishImagePrompt)
          val _tmpSeoTitle: String
          _tmpSeoTitle = _stmt.getText(_columnIndexOfSeoTitle)
          val _tmpMetaDesc: String
          _tmpMetaDesc = _stmt.getText(_columnIndexOfMetaDesc)
          val _tmpSchemaJson: String
          _tmpSchemaJson = _stmt.getText(_columnIndexOfSchemaJson)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Arguments are positional and must follow the constructor's order, and the stored
          // timestamp is passed so the default current time is not used.
          _item = SeoArticle(_tmpId,_tmpTitle,_tmpKeywords,_tmpSourceUrl,_tmpBrandName,_tmpWordCount,_tmpChecklistOptions,_tmpCustomDescription,_tmpGeneratedContent,_tmpGeneratedTags,_tmpEnglishImagePrompt,_tmpSeoTitle,_tmpMetaDesc,_tmpSchemaJson,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteArticleById(id: Int): Unit {
    val _sql: String = "DELETE FROM seo_articles WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indexes start at 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // A single step runs the DELETE, and an id with no row deletes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The entity has only Int, Long and String fields, so no type converters are required.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
