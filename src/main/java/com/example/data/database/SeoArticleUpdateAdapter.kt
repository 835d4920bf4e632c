/*
 * Supplies the UPDATE statement and the bindings that SeoArticleDao_Impl uses to update an
 * article, matching the row by its primary key.
 */
package com.example.data.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class SeoArticleUpdateAdapter : EntityDeleteOrUpdateAdapter<SeoArticle>() {
  /**
   * Every column, id included, is rewritten, and OR ABORT makes a constraint failure abort the
   * statement and undo its changes.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `seo_articles` SET `id` = ?,`title` = ?,`keywords` = ?,`sourceUrl` = ?,`brandName` = ?,`wordCount` = ?,`checklistOptions` = ?,`customDescription` = ?,`generatedContent` = ?,`generatedTags` = ?,`englishImagePrompt` = ?,`seoTitle` = ?,`metaDesc` = ?,`schemaJson` = ?,`timestamp` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SeoArticle) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.keywords)
    statement.bindText(4, entity.sourceUrl)
    statement.bindText(5, entity.brandName)
    statement.bindLong(6, entity.wordCount.toLong())
    statement.bindText(7, entity.checklistOptions)
    statement.bindText(8, entity.customDescription)
    statement.bindText(9, entity.generatedContent)
    statement.bindText(10, entity.generatedTags)
    statement.bindText(11, entity.englishImagePrompt)
    statement.bindText(12, entity.seoTitle)
    statement.bindText(13, entity.metaDesc)
    statement.bindText(14, entity.schemaJson)
    statement.bindLong(15, entity.timestamp)
    // The sixteenth parameter fills WHERE id, so an article with id 7 rewrites only row 7, and
    // because SET id binds the same value the key stays 7.
    statement.bindLong(16, entity.id.toLong())
  }
}
