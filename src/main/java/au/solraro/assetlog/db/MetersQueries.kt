/*
 * Wraps SQL reads and writes for two tables, meters and meter_readings, on top of a SqlDriver.
 * Each read returns a lazy Query whose private inner class binds one string key, runs a fixed
 * SELECT and hands each cursor row to a mapper. That mapper is either a caller lambda that
 * receives raw columns or an overload that builds Meters, Meter_readings or ReadingWithUnit. Each
 * write binds its arguments in placeholder order, executes, then calls notifyQueries with the
 * table it touched, which reaches listeners that live queries registered for that table name.
 * Deletion is a soft tombstone in deleted_at, and every read except readingWithUnit skips
 * tombstoned rows.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Passes the driver to TransacterImpl, which supplies notifyQueries, so these statements can run
 * inside its transactions and the inner query classes reach the same driver.
 */
public class MetersQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 9 follow the SELECT order in MeterByIdQuery. Non-null columns use !!, so a
   * NULL there throws NullPointerException, while label and deleted_at pass through as null. A
   * tombstoned or unknown id yields no row.
   */
  public fun <T : Any> meterById(id: String, mapper: (
    id: String,
    asset_id: String,
    meter_type: String,
    unit: String,
    label: String?,
    is_primary: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = MeterByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * Copies the ten columns straight into Meters; the lambda names its first parameter id_ so it
   * does not shadow the id argument.
   */
  public fun meterById(id: String): Query<Meters> = meterById(id) { id_, asset_id, meter_type,
      unit, label, is_primary, created_at, updated_at, updated_hlc, deleted_at ->
    Meters(
      id_,
      asset_id,
      meter_type,
      unit,
      label,
      is_primary,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Uses the same column layout as meterById, read through MetersForAssetQuery. Rows come back
   * with is_primary descending, then created_at, so a meter with is_primary 1 comes before one
   * with 0.
   */
  public fun <T : Any> metersForAsset(asset_id: String, mapper: (
    id: String,
    asset_id: String,
    meter_type: String,
    unit: String,
    label: String?,
    is_primary: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = MetersForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * Builds Meters rows in query order; asset_id_ avoids shadowing the asset_id argument.
   */
  public fun metersForAsset(asset_id: String): Query<Meters> = metersForAsset(asset_id) {
      id_, asset_id_, meter_type, unit, label, is_primary, created_at, updated_at, updated_hlc,
      deleted_at ->
    Meters(
      id_,
      asset_id_,
      meter_type,
      unit,
      label,
      is_primary,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Indexes 0 to 10 follow the SELECT in ReadingByIdQuery. value and offset_value are read as
   * Double and is_replacement as Long, and only note and deleted_at may be null.
   */
  public fun <T : Any> readingById(id: String, mapper: (
    id: String,
    meter_id: String,
    value: Double,
    offset_value: Double,
    is_replacement: Long,
    recorded_at: String,
    source: String,
    note: String?,
    created_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = ReadingByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)
    )
  }

  /**
   * Copies the eleven columns into Meter_readings in SELECT order.
   */
  public fun readingById(id: String): Query<Meter_readings> = readingById(id) { id_, meter_id, value,
      offset_value, is_replacement, recorded_at, source, note, created_at, updated_hlc, deleted_at ->
    Meter_readings(
      id_,
      meter_id,
      value,
      offset_value,
      is_replacement,
      recorded_at,
      source,
      note,
      created_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Returns the meter's live readings sorted by recorded_at, with created_at breaking ties when
   * two readings share a recorded_at.
   */
  public fun <T : Any> readingsForMeter(meter_id: String, mapper: (
    id: String,
    meter_id: String,
    value: Double,
    offset_value: Double,
    is_replacement: Long,
    recorded_at: String,
    source: String,
    note: String?,
    created_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = ReadingsForMeterQuery(meter_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)
    )
  }

  /**
   * Uses the same mapping as the readingById overload; here meter_id_ is the renamed lambda
   * parameter that avoids shadowing.
   */
  public fun readingsForMeter(meter_id: String): Query<Meter_readings> = readingsForMeter(meter_id) {
      id, meter_id_, value, offset_value, is_replacement, recorded_at, source, note, created_at,
      updated_hlc, deleted_at ->
    Meter_readings(
      id,
      meter_id_,
      value,
      offset_value,
      is_replacement,
      recorded_at,
      source,
      note,
      created_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Reads the two-column join result: index 0 is the reading's value and index 1 is the unit of
   * the meter it points to.
   */
  public fun <T : Any> readingWithUnit(id: String, mapper: (value_: Double, unit: String) -> T):
      Query<T> = ReadingWithUnitQuery(id) { cursor ->
    mapper(
      cursor.getDouble(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun readingWithUnit(id: String): Query<ReadingWithUnit> = readingWithUnit(id) { value_,
      unit ->
    ReadingWithUnit(
      value_,
      unit
    )
  }

  /**
   * Adds one meter. deleted_at is not in the column list, so its value is left to the table
   * definition. Returns the driver's execute result, which for SQLDelight drivers is the count of
   * affected rows.
   */
  public fun insertMeter(
    id: String,
    asset_id: String,
    meter_type: String,
    unit: String,
    label: String?,
    is_primary: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    val result = driver.execute(411100473, """
        |INSERT INTO meters(id, asset_id, meter_type, unit, label, is_primary, created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Binding indexes start at 0 and follow the placeholder order, so reordering these calls
          // would store values in the wrong columns; label may bind null.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, asset_id)
          bindString(parameterIndex++, meter_type)
          bindString(parameterIndex++, unit)
          bindString(parameterIndex++, label)
          bindLong(parameterIndex++, is_primary)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
        }
    // Runs after the insert so listeners on meters re-query and see the new row; the number
    // matches the one passed to execute.
    notifyQueries(411100473) { emit ->
      emit("meters")
    }
    return result
  }

  /**
   * Sets the flag on this row only. Other meters of the same asset keep their is_primary, since
   * nothing here clears them, and an unknown id updates no row.
   */
  public fun setMeterPrimary(
    is_primary: Long,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-2130005980, """UPDATE meters SET is_primary = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, is_primary)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-2130005980) { emit ->
      emit("meters")
    }
    return result
  }

  /**
   * Changes the unit in place. readingWithUnit joins on the meter's current unit, so existing
   * readings then report the new unit.
   */
  public fun setMeterUnit(
    unit: String,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-108053854, """UPDATE meters SET unit = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, unit)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-108053854) { emit ->
      emit("meters")
    }
    return result
  }

  /**
   * Rows stay in the table, but meterById and metersForAsset filter on deleted_at IS NULL and so
   * stop returning this one. deleted_at is nullable, so binding null makes the meter visible
   * again. Readings of the meter are not touched.
   */
  public fun tombstoneMeter(
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1220539925, """UPDATE meters SET deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1220539925) { emit ->
      emit("meters")
    }
    return result
  }

  /**
   * Adds a reading; note may be null, and deleted_at is left out of the column list.
   */
  public fun insertReading(
    id: String,
    meter_id: String,
    value_: Double,
    offset_value: Double,
    is_replacement: Long,
    recorded_at: String,
    source: String,
    note: String?,
    created_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    // The count 10 equals the number of ? placeholders, and trimMargin removes the leading | from
    // each line before the SQL reaches the driver.
    val result = driver.execute(55532604, """
        |INSERT INTO meter_readings(id, meter_id, value, offset_value, is_replacement, recorded_at, source, note,
        |  created_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, meter_id)
          bindDouble(parameterIndex++, value_)
          bindDouble(parameterIndex++, offset_value)
          bindLong(parameterIndex++, is_replacement)
          bindString(parameterIndex++, recorded_at)
          bindString(parameterIndex++, source)
          bindString(parameterIndex++, note)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_hlc)
        }
    notifyQueries(55532604) { emit ->
      emit("meter_readings")
    }
    return result
  }

  /**
   * Rewrites value, offset_value and recorded_at together and stamps updated_hlc. meter_id,
   * is_replacement, source and note keep their stored values, and readings have no updated_at
   * column to set.
   */
  public fun updateReading(
    value_: Double,
    offset_value: Double,
    recorded_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-928910292, """UPDATE meter_readings SET value = ?, offset_value = ?, recorded_at = ?, updated_hlc = ? WHERE id = ?""", 5) {
          var parameterIndex = 0
          bindDouble(parameterIndex++, value_)
          bindDouble(parameterIndex++, offset_value)
          bindString(parameterIndex++, recorded_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-928910292) { emit ->
      emit("meter_readings")
    }
    return result
  }

  /**
   * Sets deleted_at and updated_hlc, after which readingById and readingsForMeter skip the
   * reading. readingWithUnit still finds it, because its SELECT has no deleted_at condition.
   */
  public fun tombstoneReading(
    deleted_at: String?,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-287826834, """UPDATE meter_readings SET deleted_at = ?, updated_hlc = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    // Emits meter_readings only, which reaches the readingById, readingsForMeter and
    // readingWithUnit listeners but not queries registered only on meters.
    notifyQueries(-287826834) { emit ->
      emit("meter_readings")
    }
    return result
  }

  /**
   * Declared inner so that execute and the listener hooks use the outer driver. It keeps the bound
   * id, and its listeners are notified whenever a write above emits meters.
   */
  private inner class MeterByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("meters", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("meters", listener = listener)
    }

    /**
     * Called each time the Query is read; it binds id at index 0 and excludes tombstoned rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(246208036, """
    |SELECT meters.id, meters.asset_id, meters.meter_type, meters.unit, meters.label, meters.is_primary, meters.created_at, meters.updated_at, meters.updated_hlc, meters.deleted_at FROM meters WHERE id = ? AND deleted_at IS NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Meters.sq:meterById"
  }

  private inner class MetersForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("meters", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("meters", listener = listener)
    }

    /**
     * is_primary DESC puts 1 before 0, and created_at then orders meters within each flag value,
     * lowest created_at first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1282362952, """
    |SELECT meters.id, meters.asset_id, meters.meter_type, meters.unit, meters.label, meters.is_primary, meters.created_at, meters.updated_at, meters.updated_hlc, meters.deleted_at FROM meters WHERE asset_id = ? AND deleted_at IS NULL ORDER BY is_primary DESC, created_at
    """.trimMargin(), mapper, 1) {
      bindString(0, asset_id)
    }

    override fun toString(): String = "Meters.sq:metersForAsset"
  }

  private inner class ReadingByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("meter_readings", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("meter_readings", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(72259943, """
    |SELECT meter_readings.id, meter_readings.meter_id, meter_readings.value, meter_readings.offset_value, meter_readings.is_replacement, meter_readings.recorded_at, meter_readings.source, meter_readings.note, meter_readings.created_at, meter_readings.updated_hlc, meter_readings.deleted_at FROM meter_readings WHERE id = ? AND deleted_at IS NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Meters.sq:readingById"
  }

  private inner class ReadingsForMeterQuery<out T : Any>(
    public val meter_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("meter_readings", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("meter_readings", listener = listener)
    }

    /**
     * Excludes tombstoned readings and orders ascending by recorded_at, then created_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-412689026, """
    |SELECT meter_readings.id, meter_readings.meter_id, meter_readings.value, meter_readings.offset_value, meter_readings.is_replacement, meter_readings.recorded_at, meter_readings.source, meter_readings.note, meter_readings.created_at, meter_readings.updated_hlc, meter_readings.deleted_at FROM meter_readings WHERE meter_id = ? AND deleted_at IS NULL ORDER BY recorded_at, created_at
    """.trimMargin(), mapper, 1) {
      bindString(0, meter_id)
    }

    override fun toString(): String = "Meters.sq:readingsForMeter"
  }

  private inner class ReadingWithUnitQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both tables because the result combines a reading's value with its meter's
     * unit. A write to either table, such as setMeterUnit, notifies this listener.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("meter_readings", "meters", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("meter_readings", "meters", listener = listener)
    }

    /**
     * This is an inner JOIN, so a reading whose meter_id matches no meter row gives an empty
     * result. Tombstoned readings and meters are not filtered here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(534484607, """
    |SELECT r.value, m.unit FROM meter_readings r JOIN meters m ON m.id = r.meter_id WHERE r.id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Meters.sq:readingWithUnit"
  }
}
