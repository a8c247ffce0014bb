/*
 * Reads and writes the locations table through a SqlDriver. Reads cover a sorted list of live
 * locations, a lookup by short_code, and a count of rows holding an id; writes are insert, full
 * update, re-parent and tombstone. Each location links to a parent through parent_id.
 * setLocationParent changes only that link and the stamps, while updateLocation rewrites parent_id
 * together with the editable fields. Every write ends with notifyQueries on "locations" and every
 * read listens on that table, so an open list or lookup re-runs after any change.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every statement below goes through the driver inherited from TransacterImpl, so several writes
 * can share one transaction.
 */
public class LocationsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Live locations only; the caller builds paths from parent_id.
   */
  public fun <T : Any> allLocations(mapper: (
    id: String,
    short_code: String,
    name: String,
    parent_id: String?,
    notes: String?,
    address: String?,
    latitude: Double?,
    longitude: Double?,
    access_notes: String?,
    contact_name: String?,
    contact_phone: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = Query(1604685737, arrayOf("locations"), driver,
      "Locations.sq", "allLocations",
      "SELECT locations.id, locations.short_code, locations.name, locations.parent_id, locations.notes, locations.address, locations.latitude, locations.longitude, locations.access_notes, locations.contact_name, locations.contact_phone, locations.created_at, locations.updated_at, locations.updated_hlc, locations.deleted_at FROM locations WHERE deleted_at IS NULL ORDER BY name COLLATE NOCASE, created_at") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)
    )
  }

  /**
   * Builds Locations from all fifteen columns. latitude and longitude come through getDouble and
   * stay null when the row has no coordinates. Rows come sorted by name ignoring case, then by
   * created_at.
   */
  public fun allLocations(): Query<Locations> = allLocations { id, short_code, name, parent_id, notes, address, latitude, longitude, access_notes, contact_name, contact_phone, created_at, updated_at, updated_hlc, deleted_at ->
    Locations(
      id,
      short_code,
      name,
      parent_id,
      notes,
      address,
      latitude,
      longitude,
      access_notes,
      contact_name,
      contact_phone,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Only a live row matches, so a short_code held by a tombstoned location gives no row, just as
   * an unknown code does.
   */
  public fun <T : Any> locationByShortCode(short_code: String, mapper: (
    id: String,
    short_code: String,
    name: String,
    parent_id: String?,
    notes: String?,
    address: String?,
    latitude: Double?,
    longitude: Double?,
    access_notes: String?,
    contact_name: String?,
    contact_phone: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = LocationByShortCodeQuery(short_code) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)
    )
  }

  /**
   * Runs the same lookup mapped into Locations. The lambda names the column short_code_ because
   * the method's parameter is already called short_code.
   */
  public fun locationByShortCode(short_code: String): Query<Locations> = locationByShortCode(short_code) { id, short_code_, name, parent_id, notes, address, latitude, longitude, access_notes, contact_name, contact_phone, created_at, updated_at, updated_hlc, deleted_at ->
    Locations(
      id,
      short_code_,
      name,
      parent_id,
      notes,
      address,
      latitude,
      longitude,
      access_notes,
      contact_name,
      contact_phone,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Tombstoned rows count too: id is the primary key, so a tombstoned id can't be inserted again.
   */
  public fun locationIdTaken(id: String): Query<Long> = LocationIdTakenQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Binds fourteen values in column order, and deleted_at is not in the column list. latitude and
   * longitude go through bindDouble and the rest through bindString; nullable parameters accept
   * null.
   */
  public fun insertLocation(
    id: String,
    short_code: String,
    name: String,
    parent_id: String?,
    notes: String?,
    address: String?,
    latitude: Double?,
    longitude: Double?,
    access_notes: String?,
    contact_name: String?,
    contact_phone: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    val result = driver.execute(-719995014, """
        |INSERT INTO locations(id, short_code, name, parent_id, notes, address, latitude, longitude, access_notes, contact_name, contact_phone, created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, short_code)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, parent_id)
          bindString(parameterIndex++, notes)
          bindString(parameterIndex++, address)
          bindDouble(parameterIndex++, latitude)
          bindDouble(parameterIndex++, longitude)
          bindString(parameterIndex++, access_notes)
          bindString(parameterIndex++, contact_name)
          bindString(parameterIndex++, contact_phone)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
        }
    // Notifying "locations" after the insert makes allLocations, locationByShortCode and
    // locationIdTaken re-run for any listener.
    notifyQueries(-719995014) { emit ->
      emit("locations")
    }
    return result
  }

  /**
   * short_code and created_at stay as inserted.
   */
  public fun updateLocation(
    name: String,
    parent_id: String?,
    notes: String?,
    address: String?,
    latitude: Double?,
    longitude: Double?,
    access_notes: String?,
    contact_name: String?,
    contact_phone: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // deleted_at is untouched, so editing a tombstoned location leaves it tombstoned. parent_id is
    // always overwritten, so a caller that changes only the name must still pass the current
    // parent_id to keep the location where it is.
    val result = driver.execute(-1172953718, """
        |UPDATE locations SET name = ?, parent_id = ?, notes = ?, address = ?, latitude = ?, longitude = ?, access_notes = ?, contact_name = ?, contact_phone = ?, updated_at = ?, updated_hlc = ?
        |WHERE id = ?
        """.trimMargin(), 12) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, parent_id)
          bindString(parameterIndex++, notes)
          bindString(parameterIndex++, address)
          bindDouble(parameterIndex++, latitude)
          bindDouble(parameterIndex++, longitude)
          bindString(parameterIndex++, access_notes)
          bindString(parameterIndex++, contact_name)
          bindString(parameterIndex++, contact_phone)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          // id goes last to fill the WHERE placeholder that follows the eleven SET placeholders.
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1172953718) { emit ->
      emit("locations")
    }
    return result
  }

  /**
   * Changes only parent_id and the two update stamps, leaving name, notes and contact fields as
   * they are. A null parent_id writes NULL, and an unknown id changes zero rows.
   */
  public fun setLocationParent(
    parent_id: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-561949611, """UPDATE locations SET parent_id = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, parent_id)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-561949611) { emit ->
      emit("locations")
    }
    return result
  }

  /**
   * Soft delete: the row keeps its id and short_code, and only deleted_at and the stamps change. A
   * null deleted_at writes NULL, which brings the row back into allLocations and
   * locationByShortCode.
   */
  public fun tombstoneLocation(
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1795614334, """UPDATE locations SET deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(1795614334) { emit ->
      emit("locations")
    }
    return result
  }

  private inner class LocationByShortCodeQuery<out T : Any>(
    public val short_code: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on "locations" ties this lookup to the notifyQueries calls made by every write
     * in this class.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("locations", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("locations", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1005991057, """SELECT locations.id, locations.short_code, locations.name, locations.parent_id, locations.notes, locations.address, locations.latitude, locations.longitude, locations.access_notes, locations.contact_name, locations.contact_phone, locations.created_at, locations.updated_at, locations.updated_hlc, locations.deleted_at FROM locations WHERE short_code = ? AND deleted_at IS NULL""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, short_code)
    }

    override fun toString(): String = "Locations.sq:locationByShortCode"
  }

  private inner class LocationIdTakenQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on "locations", so a caller watching the count sees it change when a location with
     * that id is inserted.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("locations", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("locations", listener = listener)
    }

    /**
     * COUNT(*) always yields exactly one row, so the !! in locationIdTaken never meets null. With
     * id as the primary key, the value is 0 or 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-500390261, """SELECT COUNT(*) FROM locations WHERE id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Locations.sq:locationIdTaken"
  }
}
