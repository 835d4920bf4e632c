/*
 * Stores, lists and deletes featured image templates in the SQLite table featured_image_templates
 * through Room. The init block saves the database and builds one insert adapter, and every
 * insertTemplate call reuses it. Each FeaturedImageTemplate becomes 35 bound columns on the way
 * in, and getAllTemplates maps each row back into a FeaturedImageTemplate by column name. Inserts
 * and deletes run as suspending write transactions. getAllTemplates returns a Flow that runs its
 * query again whenever Room reports a write to featured_image_templates, so inserts and deletes
 * made here reach its collectors.
 */
package com.example.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FeaturedImageTemplateDao_Impl(
  __db: RoomDatabase,
) : FeaturedImageTemplateDao {
  /**
   * Database handle shared by all three operations; it is passed to performSuspending and
   * createFlow, which open the connection each block receives.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertTemplate call, so its SQL text and binding order
   * stay fixed for the life of this object.
   */
  private val __insertAdapterOfFeaturedImageTemplate: EntityInsertAdapter<FeaturedImageTemplate>
  init {
    this.__db = __db
    // The adapter pairs the INSERT text with a bind function, and the two must agree column for
    // column. Adding a column means editing both the column list and the bind calls.
    this.__insertAdapterOfFeaturedImageTemplate = object : EntityInsertAdapter<FeaturedImageTemplate>() {
      // OR REPLACE overwrites an existing row that has the same key instead of failing. nullif(?,
      // 0) turns an id of 0 into NULL, so for an integer primary key SQLite assigns a fresh row
      // id. Any other id replaces the row that has that id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `featured_image_templates` (`id`,`name`,`titleColor`,`titleSize`,`titleWeight`,`titleX`,`titleY`,`titleOpacity`,`titleFont`,`brandColor`,`brandSize`,`brandWeight`,`brandX`,`brandY`,`brandShowLabel`,`brandOpacity`,`brandFont`,`sourceColor`,`sourceSize`,`sourceWeight`,`sourceX`,`sourceY`,`sourceShowLabel`,`sourceOpacity`,`sourceFont`,`backgroundMode`,`solidBackgroundColor`,`gradientStartColor`,`gradientEndColor`,`customBgImageScale`,`coverFontName`,`selectedTemplateIndex`,`extraTextLayersSerialized`,`extraImageLayersCount`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and follow the column order in createQuery. Float fields
      // are widened to Double, and a Float widened to Double and narrowed back is unchanged, so
      // positions and sizes survive a round trip exactly.
      protected override fun bind(statement: SQLiteStatement, entity: FeaturedImageTemplate) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.titleColor)
        statement.bindDouble(4, entity.titleSize.toDouble())
        statement.bindText(5, entity.titleWeight)
        statement.bindDouble(6, entity.titleX.toDouble())
        statement.bindDouble(7, entity.titleY.toDouble())
        statement.bindDouble(8, entity.titleOpacity.toDouble())
        statement.bindText(9, entity.titleFont)
        statement.bindText(10, entity.brandColor)
        statement.bindDouble(11, entity.brandSize.toDouble())
        statement.bindText(12, entity.brandWeight)
        statement.bindDouble(13, entity.brandX.toDouble())
        statement.bindDouble(14, entity.brandY.toDouble())
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The reader treats any
        // non-zero value as true.
        val _tmp: Int = if (entity.brandShowLabel) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        statement.bindDouble(16, entity.brandOpacity.toDouble())
        statement.bindText(17, entity.brandFont)
        statement.bindText(18, entity.sourceColor)
        statement.bindDouble(19, entity.sourceSize.toDouble())
        statement.bindText(20, entity.sourceWeight)
        statement.bindDouble(21, entity.sourceX.toDouble())
        statement.bindDouble(22, entity.sourceY.toDouble())
        val _tmp_1: Int = if (entity.sourceShowLabel) 1 else 0
        statement.bindLong(23, _tmp_1.toLong())
        statement.bindDouble(24, entity.sourceOpacity.toDouble())
        statement.bindText(25, entity.sourceFont)
        statement.bindText(26, entity.backgroundMode)
        statement.bindText(27, entity.solidBackgroundColor)
        statement.bindText(28, entity.gradientStartColor)
        statement.bindText(29, entity.gradientEndColor)
        statement.bindText(30, entity.customBgImageScale)
        statement.bindText(31, entity.coverFontName)
        // Int fields widen losslessly to the 64-bit integer that bindLong takes.
        statement.bindLong(32, entity.selectedTemplateIndex.toLong())
        statement.bindText(33, entity.extraTextLayersSerialized)
        statement.bindLong(34, entity.extraImageLayersCount.toLong())
        // timestamp is already a Long, so it is bound without conversion. getAllTemplates sorts on
        // this column.
        statement.bindLong(35, entity.timestamp)
      }
    }
  }

  /**
   * The flags open a write (not read-only) connection inside a transaction. The returned Long is
   * the row id SQLite reports for the inserted row. For example, a template with id 0 might come
   * back as 7, and a template with id 5 that replaced an existing row comes back as 5.
   */
  public override suspend fun insertTemplate(template: FeaturedImageTemplate): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFeaturedImageTemplate.insertAndReturnId(_connection, template)
    _result
  }

  /**
   * The list is ordered newest first. For example, rows with timestamps 100, 300 and 200 arrive as
   * 300, 200, 100.
   */
  public override fun getAllTemplates(): Flow<List<FeaturedImageTemplate>> {
    val _sql: String = "SELECT * FROM featured_image_templates ORDER BY timestamp DESC"
    // The array names the tables this query reads. Room re-runs the block and emits a new list
    // after any write to featured_image_templates. The block runs without a transaction because it
    // is a single SELECT.
    return createFlow(__db, false, arrayOf("featured_image_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before the loop, so SELECT * does not have to return
        // columns in any particular order. A missing column throws here instead of during row
        // mapping.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTitleColor: Int = getColumnIndexOrThrow(_stmt, "titleColor")
        val _columnIndexOfTitleSize: Int = getColumnIndexOrThrow(_stmt, "titleSize")
        val _columnIndexOfTitleWeight: Int = getColumnIndexOrThrow(_stmt, "titleWeight")
        val _columnIndexOfTitleX: Int = getColumnIndexOrThrow(_stmt, "titleX")
        val _columnIndexOfTitleY: Int = getColumnIndexOrThrow(_stmt, "titleY")
        val _columnIndexOfTitleOpacity: Int = getColumnIndexOrThrow(_stmt, "titleOpacity")
        val _columnIndexOfTitleFont: Int = getColumnIndexOrThrow(_stmt, "titleFont")
        val _columnIndexOfBrandColor: Int = getColumnIndexOrThrow(_stmt, "brandColor")
        val _columnIndexOfBrandSize: Int = getColumnIndexOrThrow(_stmt, "brandSize")
        val _columnIndexOfBrandWeight: Int = getColumnIndexOrThrow(_stmt, "brandWeight")
        val _columnIndexOfBrandX: Int = getColumnIndexOrThrow(_stmt, "brandX")
        val _columnIndexOfBrandY: Int = getColumnIndexOrThrow(_stmt, "brandY")
        val _columnIndexOfBrandShowLabel: Int = getColumnIndexOrThrow(_stmt, "brandShowLabel")
        val _columnIndexOfBrandOpacity: Int = getColumnIndexOrThrow(_stmt, "brandOpacity")
        val _columnIndexOfBrandFont: Int = getColumnIndexOrThrow(_stmt, "brandFont")
        val _columnIndexOfSourceColor: Int = getColumnIndexOrThrow(_stmt, "sourceColor")
        val _columnIndexOfSourceSize: Int = getColumnIndexOrThrow(_stmt, "sourceSize")
        val _columnIndexOfSourceWeight: Int = getColumnIndexOrThrow(_stmt, "sourceWeight")
        val _columnIndexOfSourceX: Int = getColumnIndexOrThrow(_stmt, "sourceX")
        val _columnIndexOfSourceY: Int = getColumnIndexOrThrow(_stmt, "sourceY")
        val _columnIndexOfSourceShowLabel: Int = getColumnIndexOrThrow(_stmt, "sourceShowLabel")
        val _columnIndexOfSourceOpacity: Int = getColumnIndexOrThrow(_stmt, "sourceOpacity")
        val _columnIndexOfSourceFont: Int = getColumnIndexOrThrow(_stmt, "sourceFont")
        val _columnIndexOfBackgroundMode: Int = getColumnIndexOrThrow(_stmt, "backgroundMode")
        val _columnIndexOfSolidBackgroundColor: Int = getColumnIndexOrThrow(_stmt,
            "solidBackgroundColor")
        val _columnIndexOfGradientStartColor: Int = getColumnIndexOrThrow(_stmt,
            "gradientStartColor")
        val _columnIndexOfGradientEndColor: Int = getColumnIndexOrThrow(_stmt, "gradientEndColor")
        val _columnIndexOfCustomBgImageScale: Int = getColumnIndexOrThrow(_stmt, "customBgImageScale")
        val _columnIndexOfCoverFontName: Int = getColumnIndexOrThrow(_stmt, "coverFontName")
        val _columnIndexOfSelectedTemplateIndex: Int = getColumnIndexOrThrow(_stmt,
            "selectedTemplateIndex")
        val _columnIndexOfExtraTextLayersSerialized: Int = getColumnIndexOrThrow(_stmt,
            "extraTextLayersSerialized")
        val _columnIndexOfExtraImageLayersCount: Int = getColumnIndexOrThrow(_stmt,
            "extraImageLayersCount")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // If the table has no rows, the loop never runs and an empty list is emitted rather than
        // null.
        val _result: MutableList<FeaturedImageTemplate> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so each pass maps
        // exactly one row.
        while (_stmt.step()) {
          val _item: FeaturedImageTemplate
          val _tmpId: Int
          // The id is read as a 64-bit integer and narrowed with toInt to match the entity's Int
          // field.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTitleColor: String
          _tmpTitleColor = _stmt.getText(_columnIndexOfTitleColor)
          val _tmpTitleSize: Float
          // Stored as a double and narrowed back to Float, the inverse of the widening in bind.
          _tmpTitleSize = _stmt.getDouble(_columnIndexOfTitleSize).toFloat()
          val _tmpTitleWeight: String
          _tmpTitleWeight = _stmt.getText(_columnIndexOfTitleWeight)
          val _tmpTitleX: Float
          _tmpTitleX = _stmt.getDouble(_columnIndexOfTitleX).toFloat()
          val _tmpTitleY: Float
          _tmpTitleY = _stmt.getDouble(_columnIndexOfTitleY).toFloat()
          val _tmpTitleOpacity: Float
          _tmpTitleOpacity = _stmt.getDouble(_columnIndexOfTitleOpacity).toFloat()
          val _tmpTitleFont: String
          _tmpTitleFont = _stmt.getText(_columnIndexOfTitleFont)
          val _tmpBrandColor: String
          _tmpBrandColor = _stmt.getText(_columnIndexOfBrandColor)
          val _tmpBrandSize: Float
          _tmpBrandSize = _stmt.getDouble(_columnIndexOfBrandSize).toFloat()
          val _tmpBrandWeight: String
          _tmpBrandWeight = _stmt.getText(_columnIndexOfBrandWeight)
          val _tmpBrandX: Float
          _tmpBrandX = _stmt.getDouble(_columnIndexOfBrandX).toFloat()
          val _tmpBrandY: Float
          _tmpBrandY = _stmt.getDouble(_columnIndexOfBrandY).toFloat()
          val _tmpBrandShowLabel: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBrandShowLabel).toInt()
          // Any non-zero stored value counts as true, so 1 or any other non-zero value gives true
          // and only 0 gives false.
          _tmpBrandShowLabel = _tmp != 0
          val _tmpBrandOpacity: Float
          _tmpBrandOpacity = _stmt.getDouble(_columnIndexOfBrandOpacity).toFloat()
          val _tmpBrandFont: String
          _tmpBrandFont = _stmt.getText(_columnIndexOfBrandFont)
          val _tmpSourceColor: String
          _tmpSourceColor = _stmt.getText(_columnIndexOfSourceColor)
          val _tmpSourceSize: Float
          _tmpSourceSize = _stmt.getDouble(_columnIndexOfSourceSize).toFloat()
          val _tmpSourceWeight: String
          _tmpSourceWeight = _stmt.getText(_columnIndexOfSourceWeight)
          val _tmpSourceX: Float
          _tmpSourceX = _stmt.getDouble(_columnIndexOfSourceX).toFloat()
          val _tmpSourceY: Float
          _tmpSourceY = _stmt.getDouble(_columnIndexOfSourceY).toFloat()
          val _tmpSourceShowLabel: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSourceShowLabel).toInt()
          _tmpSourceShowLabel = _tmp_1 != 0
          val _tmpSourceOpacity: Float
          _tmpSourceOpacity = _stmt.getDouble(_columnIndexOfSourceOpacity).toFloat()
          val _tmpSourceFont: String
          _tmpSourceFont = _stmt.getText(_columnIndexOfSourceFont)
          val _tmpBackgroundMode: String
          _tmpBackgroundMode = _stmt.getText(_columnIndexOfBackgroundMode)
          val _tmpSolidBackgroundColor: String
          _tmpSolidBackgroundColor = _stmt.getText(_columnIndexOfSolidBackgroundColor)
          val _tmpGradientStartColor: String
          _tmpGradientStartColor = _stmt.getText(_columnIndexOfGradientStartColor)
          val _tmpGradientEndColor: String
          _tmpGradientEndColor = _stmt.getText(_columnIndexOfGradientEndColor)
          val _tmpCustomBgImageScale: String
          _tmpCustomBgImageScale = _stmt.getText(_columnIndexOfCustomBgImageScale)
          val _tmpCoverFontName: String
          _tmpCoverFontName = _stmt.getText(_columnIndexOfCoverFontName)
          val _tmpSelectedTemplateIndex: Int
          _tmpSelectedTemplateIndex = _stmt.getLong(_columnIndexOfSelectedTemplateIndex).toInt()
          val _tmpExtraTextLayersSerialized: String
          _tmpExtraTextLayersSerialized = _stmt.getText(_columnIndexOfExtraTextLayersSerialized)
          val _tmpExtraImageLayersCount: Int
          _tmpExtraImageLayersCount = _stmt.getLong(_columnIndexOfExtraImageLayersCount).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // The arguments are positional, so their order must match the parameter order of the
          // FeaturedImageTemplate constructor. Swapping two fields of the same type would compile
          // but mix up values.
          _item = FeaturedImageTemplate(_tmpId,_tmpName,_tmpTitleColor,_tmpTitleSize,_tmpTitleWeight,_tmpTitleX,_tmpTitleY,_tmpTitleOpacity,_tmpTitleFont,_tmpBrandColor,_tmpBrandSize,_tmpBrandWeight,_tmpBrandX,_tmpBrandY,_tmpBrandShowLabel,_tmpBrandOpacity,_tmpBrandFont,_tmpSourceColor,_tmpSourceSize,_tmpSourceWeight,_tmpSourceX,_tmpSourceY,_tmpSourceShowLabel,_tmpSourceOpacity,_tmpSourceFont,_tmpBackgroundMode,_tmpSolidBackgroundColor,_tmpGradientStartColor,_tmpGradientEndColor,_tmpCustomBgImageScale,_tmpCoverFontName,_tmpSelectedTemplateIndex,_tmpExtraTextLayersSerialized,_tmpExtraImageLayersCount,_tmpTimestamp)
          _result.add(_item)
        }
        // The last expression of the try block is the value the flow emits for this run of the
        // query.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a conversion
        // throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction. If no row has the given id, nothing is removed and no error is
   * raised.
   */
  public override suspend fun deleteTemplateById(id: Int): Unit {
    val _sql: String = "DELETE FROM featured_image_templates WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Index 1 is the only placeholder in the DELETE.
        _stmt.bindLong(_argIndex, id.toLong())
        // A DELETE returns no rows, so a single step() runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every field maps directly to a TEXT, REAL or INTEGER column,
     * so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
