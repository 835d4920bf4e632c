/*
 * Supplies the INSERT OR REPLACE statement and the field bindings that SeoArticleDao_Impl uses to
 * insert an article.
 */
package com.example.data.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SeoArticleInsertAdapter : EntityInsertAdapter<SeoArticle>() {
  /**
   * nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid, while a nonzero id such
   * as 5 replaces any existing row 5.
   */
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `seo_articles` (`id`,`title`,`keywords`,`sourceUrl`,`brandName`,`wordCount`,`checklistOptions`,`customDescription`,`generatedContent`,`generatedTags`,`englishImagePrompt`,`seoTitle`,`metaDesc`,`schemaJson`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Bind positions 1 to 15 must match the column list order above.
   */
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
  }
}
