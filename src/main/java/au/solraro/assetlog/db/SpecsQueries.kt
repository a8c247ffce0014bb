/*
 * Keeps the per-asset spec rows in asset_specs: labelled values with an optional unit, part
 * numbers and note, ordered within groups. Two reads return whole rows, by id or for one asset.
 * Both hide rows whose deleted_at is set, so the deleted_at they return is always null. The three
 * writes (insert, full update and tombstone) each emit "asset_specs" afterwards, which re-runs any
 * read being observed. Each write takes a caller-made hlc_at_write string and stores it in
 * updated_hlc next to updated_at.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Built on TransacterImpl, so a caller can group these writes in one transaction.
 */
public class SpecsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 13 follow the SELECT column order. Indexes 5 to 8 and 13 may be null; the
   * rest are forced with !!, so a NULL in any of those columns throws while mapping.
   */
  public fun <T : Any> specById(id: String, mapper: (
    id: String,
    asset_id: String,
    spec_group: String,
    label: String,
    value_text: String,
    unit: String?,
    oem_part_no: String?,
    aftermarket_part_no: String?,
    note: String?,
    sort_order: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = SpecByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)
    )
  }

  /**
   * Copies all fourteen values into Asset_specs; id_ only keeps the lambda parameter apart from
   * the function's id.
   */
  public fun specById(id: String): Query<Asset_specs> = specById(id) { id_, asset_id, spec_group, label, value_text, unit, oem_part_no, aftermarket_part_no, note, sort_order, created_at, updated_at, updated_hlc, deleted_at ->
    Asset_specs(
      id_,
      asset_id,
      spec_group,
      label,
      value_text,
      unit,
      oem_part_no,
      aftermarket_part_no,
      note,
      sort_order,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Same fourteen-column mapping as specById, applied to each row of the asset's list in turn.
   */
  public fun <T : Any> specsForAsset(asset_id: String, mapper: (
    id: String,
    asset_id: String,
    spec_group: String,
    label: String,
    value_text: String,
    unit: String?,
    oem_part_no: String?,
    aftermarket_part_no: String?,
    note: String?,
    sort_order: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = SpecsForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)
    )
  }

  /**
   * An asset with no live specs gives an empty list, not an error.
   */
  public fun specsForAsset(asset_id: String): Query<Asset_specs> = specsForAsset(asset_id) { id, asset_id_, spec_group, label, value_text, unit, oem_part_no, aftermarket_part_no, note, sort_order, created_at, updated_at, updated_hlc, deleted_at ->
    Asset_specs(
      id,
      asset_id_,
      spec_group,
      label,
      value_text,
      unit,
      oem_part_no,
      aftermarket_part_no,
      note,
      sort_order,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * hlc_at_write is stored in updated_hlc.
   */
  public fun insertSpec(
    id: String,
    asset_id: String,
    spec_group: String,
    label: String,
    value_text: String,
    unit: String?,
    oem_part_no: String?,
    aftermarket_part_no: String?,
    note: String?,
    sort_order: Long,
    created_at: String,
    updated_at: String,
    hlc_at_write: String,
  ): QueryResult<Long> {
    // Thirteen placeholders; deleted_at is not in the column list, and the group, label and value
    // must be non-null strings.
    val result = driver.execute(798330170, """
        |INSERT INTO asset_specs(id, asset_id, spec_group, label, value_text, unit, oem_part_no, aftermarket_part_no, note, sort_order,
        |  created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Positions start at 0 and follow the column list; the last one takes hlc_at_write.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, asset_id)
          bindString(parameterIndex++, spec_group)
          bindString(parameterIndex++, label)
          bindString(parameterIndex++, value_text)
          bindString(parameterIndex++, unit)
          bindString(parameterIndex++, oem_part_no)
          bindString(parameterIndex++, aftermarket_part_no)
          bindString(parameterIndex++, note)
          // sort_order is bound as a Long, the one non-text value in this insert.
          bindLong(parameterIndex++, sort_order)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, hlc_at_write)
        }
    notifyQueries(798330170) { emit ->
      emit("asset_specs")
    }
    return result
  }

  /**
   * Overwrites every editable column at once. To change one field, the caller passes the current
   * values of the others, and a null unit, part number or note clears that column. asset_id,
   * created_at and deleted_at are left as they are.
   */
  public fun updateSpec(
    spec_group: String,
    label: String,
    value_text: String,
    unit: String?,
    oem_part_no: String?,
    aftermarket_part_no: String?,
    note: String?,
    sort_order: Long,
    updated_at: String,
    hlc_at_write: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-463766710, """
        |UPDATE asset_specs SET spec_group = ?, label = ?, value_text = ?, unit = ?, oem_part_no = ?, aftermarket_part_no = ?, note = ?,
        |  sort_order = ?, updated_at = ?, updated_hlc = ?
        |WHERE id = ?
        """.trimMargin(), 11) {
          // id is bound last because its placeholder is in the WHERE clause, after the ten SET
          // values.
          var parameterIndex = 0
          bindString(parameterIndex++, spec_group)
          bindString(parameterIndex++, label)
          bindString(parameterIndex++, value_text)
          bindString(parameterIndex++, unit)
          bindString(parameterIndex++, oem_part_no)
          bindString(parameterIndex++, aftermarket_part_no)
          bindString(parameterIndex++, note)
          bindLong(parameterIndex++, sort_order)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, hlc_at_write)
          bindString(parameterIndex++, id)
        }
    // Emits even when no row matched the id; the returned count tells the caller that.
    notifyQueries(-463766710) { emit ->
      emit("asset_specs")
    }
    return result
  }

  /**
   * Marks the row deleted and nothing more: the spec's values stay stored, and only the reads'
   * deleted_at filter hides them. Passing a null deleted_at makes the row show again in both
   * reads.
   */
  public fun tombstoneSpec(
    deleted_at: String?,
    updated_at: String,
    hlc_at_write: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1281639030, """UPDATE asset_specs SET deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, hlc_at_write)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1281639030) { emit ->
      emit("asset_specs")
    }
    return result
  }

  /**
   * Listens on the whole table, so a write to any spec re-runs this single-row query too.
   */
  private inner class SpecByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_specs", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_specs", listener = listener)
    }

    /**
     * Unknown or tombstoned ids give no row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-109615405, """SELECT asset_specs.id, asset_specs.asset_id, asset_specs.spec_group, asset_specs.label, asset_specs.value_text, asset_specs.unit, asset_specs.oem_part_no, asset_specs.aftermarket_part_no, asset_specs.note, asset_specs.sort_order, asset_specs.created_at, asset_specs.updated_at, asset_specs.updated_hlc, asset_specs.deleted_at FROM asset_specs WHERE id = ? AND deleted_at IS NULL""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Specs.sq:specById"
  }

  private inner class SpecsForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_specs", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_specs", listener = listener)
    }

    /**
     * Grouped for display: by spec_group, then sort_order, then the order they were added.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1952371449, """SELECT asset_specs.id, asset_specs.asset_id, asset_specs.spec_group, asset_specs.label, asset_specs.value_text, asset_specs.unit, asset_specs.oem_part_no, asset_specs.aftermarket_part_no, asset_specs.note, asset_specs.sort_order, asset_specs.created_at, asset_specs.updated_at, asset_specs.updated_hlc, asset_specs.deleted_at FROM asset_specs WHERE asset_id = ? AND deleted_at IS NULL ORDER BY spec_group, sort_order, created_at""", mapper, 1) {
      // spec_group is compared as text under SQLite's default binary collation, so "Z" sorts
      // before "a". For example, two "Engine" specs that both have sort_order 0 come out with the
      // earlier created_at first.
      var parameterIndex = 0
      bindString(parameterIndex++, asset_id)
    }

    override fun toString(): String = "Specs.sq:specsForAsset"
  }
}
