package com.example.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _seoArticleDao: Lazy<SeoArticleDao> = lazy {
    SeoArticleDao_Impl(this)
  }

  private val _featuredImageTemplateDao: Lazy<FeaturedImageTemplateDao> = lazy {
    FeaturedImageTemplateDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "70a02c9bf36278c3b4c21cdb197fa0b8", "f31b6c541f93ac6c3fa1c6e1454fe059") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `seo_articles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `keywords` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `brandName` TEXT NOT NULL, `wordCount` INTEGER NOT NULL, `checklistOptions` TEXT NOT NULL, `customDescription` TEXT NOT NULL, `generatedContent` TEXT NOT NULL, `generatedTags` TEXT NOT NULL, `englishImagePrompt` TEXT NOT NULL, `seoTitle` TEXT NOT NULL, `metaDesc` TEXT NOT NULL, `schemaJson` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `featured_image_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `titleColor` TEXT NOT NULL, `titleSize` REAL NOT NULL, `titleWeight` TEXT NOT NULL, `titleX` REAL NOT NULL, `titleY` REAL NOT NULL, `titleOpacity` REAL NOT NULL, `titleFont` TEXT NOT NULL, `brandColor` TEXT NOT NULL, `brandSize` REAL NOT NULL, `brandWeight` TEXT NOT NULL, `brandX` REAL NOT NULL, `brandY` REAL NOT NULL, `brandShowLabel` INTEGER NOT NULL, `brandOpacity` REAL NOT NULL, `brandFont` TEXT NOT NULL, `sourceColor` TEXT NOT NULL, `sourceSize` REAL NOT NULL, `sourceWeight` TEXT NOT NULL, `sourceX` REAL NOT NULL, `sourceY` REAL NOT NULL, `sourceShowLabel` INTEGER NOT NULL, `sourceOpacity` REAL NOT NULL, `sourceFont` TEXT NOT NULL, `backgroundMode` TEXT NOT NULL, `solidBackgroundColor` TEXT NOT NULL, `gradientStartColor` TEXT NOT NULL, `gradientEndColor` TEXT NOT NULL, `customBgImageScale` TEXT NOT NULL, `coverFontName` TEXT NOT NULL, `selectedTemplateIndex` INTEGER NOT NULL, `extraTextLayersSerialized` TEXT NOT NULL, `extraImageLayersCount` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '70a02c9bf36278c3b4c21cdb197fa0b8')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `seo_articles`")
        connection.execSQL("DROP TABLE IF EXISTS `featured_image_templates`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsSeoArticles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeoArticles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("keywords", TableInfo.Column("keywords", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("brandName", TableInfo.Column("brandName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("wordCount", TableInfo.Column("wordCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("checklistOptions", TableInfo.Column("checklistOptions", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("customDescription", TableInfo.Column("customDescription", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("generatedContent", TableInfo.Column("generatedContent", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("generatedTags", TableInfo.Column("generatedTags", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("englishImagePrompt", TableInfo.Column("englishImagePrompt", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("seoTitle", TableInfo.Column("seoTitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("metaDesc", TableInfo.Column("metaDesc", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("schemaJson", TableInfo.Column("schemaJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeoArticles.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeoArticles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeoArticles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeoArticles: TableInfo = TableInfo("seo_articles", _columnsSeoArticles,
            _foreignKeysSeoArticles, _indicesSeoArticles)
        val _existingSeoArticles: TableInfo = read(connection, "seo_articles")
        if (!_infoSeoArticles.equals(_existingSeoArticles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |seo_articles(com.example.data.database.SeoArticle).
              | Expected:
              |""".trimMargin() + _infoSeoArticles + """
              |
              | Found:
              |""".trimMargin() + _existingSeoArticles)
        }
        val _columnsFeaturedImageTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeaturedImageTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("titleColor", TableInfo.Column("titleColor", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("titleSize", TableInfo.Column("titleSize", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("titleWeight", TableInfo.Column("titleWeight", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("titleX", TableInfo.Column("titleX", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("titleY", TableInfo.Column("titleY", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("titleOpacity", TableInfo.Column("titleOpacity", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("titleFont", TableInfo.Column("titleFont", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("brandColor", TableInfo.Column("brandColor", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("brandSize", TableInfo.Column("brandSize", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("brandWeight", TableInfo.Column("brandWeight", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("brandX", TableInfo.Column("brandX", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("brandY", TableInfo.Column("brandY", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("brandShowLabel", TableInfo.Column("brandShowLabel",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("brandOpacity", TableInfo.Column("brandOpacity", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("brandFont", TableInfo.Column("brandFont", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("sourceColor", TableInfo.Column("sourceColor", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("sourceSize", TableInfo.Column("sourceSize", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("sourceWeight", TableInfo.Column("sourceWeight", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("sourceX", TableInfo.Column("sourceX", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("sourceY", TableInfo.Column("sourceY", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("sourceShowLabel", TableInfo.Column("sourceShowLabel",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("sourceOpacity", TableInfo.Column("sourceOpacity", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("sourceFont", TableInfo.Column("sourceFont", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("backgroundMode", TableInfo.Column("backgroundMode",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("solidBackgroundColor",
            TableInfo.Column("solidBackgroundColor", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("gradientStartColor",
            TableInfo.Column("gradientStartColor", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("gradientEndColor", TableInfo.Column("gradientEndColor",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("customBgImageScale",
            TableInfo.Column("customBgImageScale", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("coverFontName", TableInfo.Column("coverFontName",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("selectedTemplateIndex",
            TableInfo.Column("selectedTemplateIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("extraTextLayersSerialized",
            TableInfo.Column("extraTextLayersSerialized", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("extraImageLayersCount",
            TableInfo.Column("extraImageLayersCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeaturedImageTemplates.put("timestamp", TableInfo.Column("timestamp", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFeaturedImageTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeaturedImageTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFeaturedImageTemplates: TableInfo = TableInfo("featured_image_templates",
            _columnsFeaturedImageTemplates, _foreignKeysFeaturedImageTemplates,
            _indicesFeaturedImageTemplates)
        val _existingFeaturedImageTemplates: TableInfo = read(connection,
            "featured_image_templates")
        if (!_infoFeaturedImageTemplates.equals(_existingFeaturedImageTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |featured_image_templates(com.example.data.database.FeaturedImageTemplate).
              | Expected:
              |""".trimMargin() + _infoFeaturedImageTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingFeaturedImageTemplates)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "seo_articles",
        "featured_image_templates")
  }

  public override fun clearAllTables() {
    super.performClear(false, "seo_articles", "featured_image_templates")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SeoArticleDao::class, SeoArticleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FeaturedImageTemplateDao::class,
        FeaturedImageTemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun seoArticleDao(): SeoArticleDao = _seoArticleDao.value

  public override fun featuredImageTemplateDao(): FeaturedImageTemplateDao =
      _featuredImageTemplateDao.value
}
