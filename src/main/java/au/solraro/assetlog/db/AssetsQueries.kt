/*
 * Reads and writes rows of the assets table through a SqlDriver, turning each result row's twenty
 * columns into caller-built objects or into Assets. Read methods return lazy Query objects that
 * register listeners under the "assets" key. Every write method runs one statement and then calls
 * notifyQueries with that same key, so live queries re-run after any insert or update. Rows are
 * soft-deleted: deleted_at marks a tombstone and every read filters on deleted_at IS NULL, while
 * archiving only sets is_archived and hides a row from the active list and the count. Each mapper
 * reads cursor columns by position, so the column order in each SELECT must match its mapper's
 * indices.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support and notifyQueries from TransacterImpl. The driver passed in is the
 * one that every statement and listener registration in this class uses.
 */
class AssetsQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Looks up one non-tombstoned asset by id, archived ones included, and hands its columns to
   * mapper in SELECT order. Columns the mapper types as non-null (id, short_code, name,
   * is_archived, created_at, updated_at, updated_hlc) are read with !!, so a NULL in one of them
   * throws NullPointerException while mapping. Nullable ones such as year (index 9) and
   * purchase_price (index 17) pass through as null.
   */
  public fun <T : Any> assetById(id: String, mapper: (
    id: String,
    short_code: String,
    name: String,
    category: String?,
    template_id: String?,
    location_label: String?,
    make: String?,
    model: String?,
    serial_number: String?,
    year: Long?,
    notes: String?,
    stale_reading_days: Long?,
    is_archived: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    purchase_price: Double?,
    purchase_currency: String?,
    location_id: String?,
  ) -> T): Query<T> = AssetByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getDouble(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  /**
   * Builds an Assets from the twenty mapped values in the same order. The first lambda parameter
   * is named id_ so it does not shadow the function's own id argument.
   */
  public fun assetById(id: String): Query<Assets> = assetById(id) { id_, short_code, name, category,
      template_id, location_label, make, model, serial_number, year, notes, stale_reading_days,
      is_archived, created_at, updated_at, updated_hlc, deleted_at, purchase_price,
      purchase_currency, location_id ->
    Assets(
      id_,
      short_code,
      name,
      category,
      template_id,
      location_label,
      make,
      model,
      serial_number,
      year,
      notes,
      stale_reading_days,
      is_archived,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      purchase_price,
      purchase_currency,
      location_id
    )
  }

  /**
   * Same mapping as assetById, but matches on short_code. A code whose only row is tombstoned
   * returns no row, even though that row is still in the table.
   */
  public fun <T : Any> assetByShortCode(short_code: String, mapper: (
    id: String,
    short_code: String,
    name: String,
    category: String?,
    template_id: String?,
    location_label: String?,
    make: String?,
    model: String?,
    serial_number: String?,
    year: Long?,
    notes: String?,
    stale_reading_days: Long?,
    is_archived: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    purchase_price: Double?,
    purchase_currency: String?,
    location_id: String?,
  ) -> T): Query<T> = AssetByShortCodeQuery(short_code) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getDouble(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  /**
   * Builds Assets from assetByShortCode rows; short_code_ keeps the lambda parameter from
   * shadowing the short_code argument.
   */
  public fun assetByShortCode(short_code: String): Query<Assets> = assetByShortCode(short_code) {
      id, short_code_, name, category, template_id, location_label, make, model, serial_number, year,
      notes, stale_reading_days, is_archived, created_at, updated_at, updated_hlc, deleted_at,
      purchase_price, purchase_currency, location_id ->
    Assets(
      id,
      short_code_,
      name,
      category,
      template_id,
      location_label,
      make,
      model,
      serial_number,
      year,
      notes,
      stale_reading_days,
      is_archived,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      purchase_price,
      purchase_currency,
      location_id
    )
  }

  /**
   * Lists assets that are neither tombstoned nor archived, sorted by name with COLLATE NOCASE so
   * ASCII case is ignored. For example, "bolt cutter" sorts before "Drill", although a plain
   * binary comparison would put uppercase "D" first. The library Query factory is used here
   * because there is no parameter to bind; the array names the "assets" table for change
   * listeners.
   */
  public fun <T : Any> activeAssets(mapper: (
    id: String,
    short_code: String,
    name: String,
    category: String?,
    template_id: String?,
    location_label: String?,
    make: String?,
    model: String?,
    serial_number: String?,
    year: Long?,
    notes: String?,
    stale_reading_days: Long?,
    is_archived: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    purchase_price: Double?,
    purchase_currency: String?,
    location_id: String?,
  ) -> T): Query<T> = Query(260217305, arrayOf("assets"), driver, "Assets.sq", "activeAssets", "SELECT assets.id, assets.short_code, assets.name, assets.category, assets.template_id, assets.location_label, assets.make, assets.model, assets.serial_number, assets.year, assets.notes, assets.stale_reading_days, assets.is_archived, assets.created_at, assets.updated_at, assets.updated_hlc, assets.deleted_at, assets.purchase_price, assets.purchase_currency, assets.location_id FROM assets WHERE deleted_at IS NULL AND is_archived = 0 ORDER BY name COLLATE NOCASE") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getDouble(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  /**
   * Maps each activeAssets row into Assets without reordering fields.
   */
  public fun activeAssets(): Query<Assets> = activeAssets { id, short_code, name, category,
      template_id, location_label, make, model, serial_number, year, notes, stale_reading_days,
      is_archived, created_at, updated_at, updated_hlc, deleted_at, purchase_price,
      purchase_currency, location_id ->
    Assets(
      id,
      short_code,
      name,
      category,
      template_id,
      location_label,
      make,
      model,
      serial_number,
      year,
      notes,
      stale_reading_days,
      is_archived,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      purchase_price,
      purchase_currency,
      location_id
    )
  }

  /**
   * Like activeAssets, but keeps archived rows, so the list holds every non-tombstoned asset in
   * the same case-insensitive name order.
   */
  public fun <T : Any> allAssets(mapper: (
    id: String,
    short_code: String,
    name: String,
    category: String?,
    template_id: String?,
    location_label: String?,
    make: String?,
    model: String?,
    serial_number: String?,
    year: Long?,
    notes: String?,
    stale_reading_days: Long?,
    is_archived: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    purchase_price: Double?,
    purchase_currency: String?,
    location_id: String?,
  ) -> T): Query<T> = Query(-1926339884, arrayOf("assets"), driver, "Assets.sq", "allAssets", "SELECT assets.id, assets.short_code, assets.name, assets.category, assets.template_id, assets.location_label, assets.make, assets.model, assets.serial_number, assets.year, assets.notes, assets.stale_reading_days, assets.is_archived, assets.created_at, assets.updated_at, assets.updated_hlc, assets.deleted_at, assets.purchase_price, assets.purchase_currency, assets.location_id FROM assets WHERE deleted_at IS NULL ORDER BY name COLLATE NOCASE") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getDouble(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  /**
   * Builds Assets from allAssets rows field by field.
   */
  public fun allAssets(): Query<Assets> = allAssets { id, short_code, name, category, template_id,
      location_label, make, model, serial_number, year, notes, stale_reading_days, is_archived,
      created_at, updated_at, updated_hlc, deleted_at, purchase_price, purchase_currency,
      location_id ->
    Assets(
      id,
      short_code,
      name,
      category,
      template_id,
      location_label,
      make,
      model,
      serial_number,
      year,
      notes,
      stale_reading_days,
      is_archived,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      purchase_price,
      purchase_currency,
      location_id
    )
  }

  /**
   * Counts rows under the same filter as activeAssets, so it equals that list's size when both
   * read the same data. COUNT(*) always yields exactly one row, giving 0 for an empty table, so
   * getLong(0)!! never sees null.
   */
  public fun countActiveAssets(): Query<Long> = Query(1283800872, arrayOf("assets"), driver,
      "Assets.sq", "countActiveAssets",
      "SELECT COUNT(*) FROM assets WHERE deleted_at IS NULL AND is_archived = 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns non-tombstoned assets whose location_id equals the argument, archived ones included.
   * Passing null selects assets with no location_id at all, using the IS form built in
   * AssetsAtLocationQuery.
   */
  public fun <T : Any> assetsAtLocation(location_id: String?, mapper: (
    id: String,
    short_code: String,
    name: String,
    category: String?,
    template_id: String?,
    location_label: String?,
    make: String?,
    model: String?,
    serial_number: String?,
    year: Long?,
    notes: String?,
    stale_reading_days: Long?,
    is_archived: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    purchase_price: Double?,
    purchase_currency: String?,
    location_id: String?,
  ) -> T): Query<T> = AssetsAtLocationQuery(location_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getDouble(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  /**
   * Builds Assets; the last lambda parameter is location_id_ so it does not shadow the location_id
   * argument.
   */
  public fun assetsAtLocation(location_id: String?): Query<Assets> = assetsAtLocation(location_id) {
      id, short_code, name, category, template_id, location_label, make, model, serial_number, year,
      notes, stale_reading_days, is_archived, created_at, updated_at, updated_hlc, deleted_at,
      purchase_price, purchase_currency, location_id_ ->
    Assets(
      id,
      short_code,
      name,
      category,
      template_id,
      location_label,
      make,
      model,
      serial_number,
      year,
      notes,
      stale_reading_days,
      is_archived,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      purchase_price,
      purchase_currency,
      location_id_
    )
  }

  /**
   * Finds non-tombstoned assets that have a free-text location_label but no location_id. Because
   * the WHERE clause excludes a null label, location_label is typed String here and column 5 is
   * read with !!, unlike every other query in this class; results therefore map to
   * AssetsWithoutLocationId rather than Assets. Archived rows are included, and with no ORDER BY
   * the row order is whatever SQLite returns.
   */
  public fun <T : Any> assetsWithoutLocationId(mapper: (
    id: String,
    short_code: String,
    name: String,
    category: String?,
    template_id: String?,
    location_label: String,
    make: String?,
    model: String?,
    serial_number: String?,
    year: Long?,
    notes: String?,
    stale_reading_days: Long?,
    is_archived: Long,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
    purchase_price: Double?,
    purchase_currency: String?,
    location_id: String?,
  ) -> T): Query<T> = Query(-300765275, arrayOf("assets"), driver, "Assets.sq",
      "assetsWithoutLocationId", "SELECT assets.id, assets.short_code, assets.name, assets.category, assets.template_id, assets.location_label, assets.make, assets.model, assets.serial_number, assets.year, assets.notes, assets.stale_reading_days, assets.is_archived, assets.created_at, assets.updated_at, assets.updated_hlc, assets.deleted_at, assets.purchase_price, assets.purchase_currency, assets.location_id FROM assets WHERE location_id IS NULL AND location_label IS NOT NULL AND deleted_at IS NULL") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getDouble(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  /**
   * Builds AssetsWithoutLocationId, whose location_label field receives the non-null String.
   */
  public fun assetsWithoutLocationId(): Query<AssetsWithoutLocationId> =
      assetsWithoutLocationId { id, short_code, name, category, template_id, location_label, make,
      model, serial_number, year, notes, stale_reading_days, is_archived, created_at, updated_at,
      updated_hlc, deleted_at, purchase_price, purchase_currency, location_id ->
    AssetsWithoutLocationId(
      id,
      short_code,
      name,
      category,
      template_id,
      location_label,
      make,
      model,
      serial_number,
      year,
      notes,
      stale_reading_days,
      is_archived,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      purchase_price,
      purchase_currency,
      location_id
    )
  }

  /**
   * Adds a new asset, with the caller supplying created_at, updated_at and updated_hlc.
   * is_archived is not a parameter because the statement writes the literal 0, so every new asset
   * starts in the active list. deleted_at is not among the inserted columns, so its value comes
   * from the table definition.
   */
  public fun insertAsset(
    id: String,
    short_code: String,
    name: String,
    category: String?,
    template_id: String?,
    location_label: String?,
    location_id: String?,
    make: String?,
    model: String?,
    serial_number: String?,
    year: Long?,
    notes: String?,
    stale_reading_days: Long?,
    purchase_price: Double?,
    purchase_currency: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    // The column list names nineteen columns but has only eighteen placeholders, because the
    // sixteenth value is the literal 0 for is_archived; the final argument 18 is that placeholder
    // count. trimMargin strips the leading | markers before the SQL is sent.
    val result = driver.execute(-13257209, """
        |INSERT INTO assets(id, short_code, name, category, template_id, location_label, location_id, make, model,
        |  serial_number, year, notes, stale_reading_days, purchase_price, purchase_currency, is_archived, created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?)
        """.trimMargin(), 18) {
          // Bind indices are zero-based and follow placeholder order, not the SELECT column order
          // the mappers use. A column added to the INSERT shifts every later index.
          bindString(0, id)
          bindString(1, short_code)
          bindString(2, name)
          bindString(3, category)
          bindString(4, template_id)
          bindString(5, location_label)
          // location_id is bound at index 6, right after location_label, although every read takes
          // it from cursor index 19.
          bindString(6, location_id)
          bindString(7, make)
          bindString(8, model)
          bindString(9, serial_number)
          bindLong(10, year)
          bindString(11, notes)
          bindLong(12, stale_reading_days)
          bindDouble(13, purchase_price)
          bindString(14, purchase_currency)
          // The three timestamps fill indices 15 to 17. The literal 0 sits between
          // purchase_currency and created_at in VALUES, so no bind index is skipped.
          bindString(15, created_at)
          bindString(16, updated_at)
          bindString(17, updated_hlc)
        }
    // Notifies listeners on "assets" after the statement runs, so activeAssets, allAssets,
    // countActiveAssets and the other live queries re-run and show the new row.
    notifyQueries(-13257209) { emit ->
      emit("assets")
    }
    // Returns the driver's QueryResult for the insert unchanged; the method adds no check of its
    // own.
    return result
  }

  /**
   * Overwrites every editable field of one asset in a single statement, leaving short_code,
   * template_id, is_archived, created_at and deleted_at as they are. The WHERE clause matches only
   * on id, so archived and tombstoned rows are updated too, and an unknown id changes no row
   * without raising an error. Nullable arguments are written as NULL, so passing null clears a
   * field rather than keeping its old value.
   */
  public fun updateAsset(
    name: String,
    category: String?,
    location_label: String?,
    location_id: String?,
    make: String?,
    model: String?,
    serial_number: String?,
    year: Long?,
    notes: String?,
    stale_reading_days: Long?,
    purchase_price: Double?,
    purchase_currency: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // Has fifteen placeholders: fourteen SET values followed by the id for WHERE, matching the
    // count argument 15.
    val result = driver.execute(-483554825, """
        |UPDATE assets SET name = ?, category = ?, location_label = ?, location_id = ?, make = ?, model = ?,
        |  serial_number = ?, year = ?, notes = ?, stale_reading_days = ?, purchase_price = ?, purchase_currency = ?, updated_at = ?, updated_hlc = ?
        |WHERE id = ?
        """.trimMargin(), 15) {
          bindString(0, name)
          bindString(1, category)
          bindString(2, location_label)
          bindString(3, location_id)
          bindString(4, make)
          bindString(5, model)
          bindString(6, serial_number)
          bindLong(7, year)
          bindString(8, notes)
          bindLong(9, stale_reading_days)
          bindDouble(10, purchase_price)
          bindString(11, purchase_currency)
          bindString(12, updated_at)
          bindString(13, updated_hlc)
          // id binds last at index 14 because its placeholder follows all the SET placeholders,
          // although it is the first column in every read.
          bindString(14, id)
        }
    // Sends the same "assets" notification as the other writes, so queries that show this row pick
    // up the edit.
    notifyQueries(-483554825) { emit ->
      emit("assets")
    }
    return result
  }

  /**
   * Sets is_archived to the given value and stamps updated_at and updated_hlc. Reads compare
   * is_archived with 0, so 0 returns the asset to activeAssets and countActiveAssets, and any
   * other value hides it from both. allAssets, assetById and the location queries still return the
   * asset either way.
   */
  public fun setArchived(
    is_archived: Long,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // Four placeholders in SET-then-WHERE order, bound at indices 0 to 3; the update matches on id
    // alone.
    val result = driver.execute(390629556, """UPDATE assets SET is_archived = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          bindLong(0, is_archived)
          bindString(1, updated_at)
          bindString(2, updated_hlc)
          bindString(3, id)
        }
    notifyQueries(390629556) { emit ->
      emit("assets")
    }
    return result
  }

  /**
   * Soft-deletes by writing deleted_at instead of removing the row. Every read here filters on
   * deleted_at IS NULL, so a non-null value hides the asset everywhere, including assetById.
   * Because the parameter is nullable, passing null clears the tombstone and the row shows up
   * again.
   */
  public fun tombstoneAsset(
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // Matches on id alone, so tombstoning a row that is already tombstoned overwrites its
    // deleted_at and update stamps again.
    val result = driver.execute(1040116363, """UPDATE assets SET deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          bindString(0, deleted_at)
          bindString(1, updated_at)
          bindString(2, updated_hlc)
          bindString(3, id)
        }
    notifyQueries(1040116363) { emit ->
      emit("assets")
    }
    return result
  }

  /**
   * Changes only category and the two update stamps; passing null stores NULL, which clears the
   * category.
   */
  public fun setCategory(
    category: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // Binds category, updated_at and updated_hlc, then id for the WHERE clause.
    val result = driver.execute(-2137518640, """UPDATE assets SET category = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          bindString(0, category)
          bindString(1, updated_at)
          bindString(2, updated_hlc)
          bindString(3, id)
        }
    notifyQueries(-2137518640) { emit ->
      emit("assets")
    }
    return result
  }

  /**
   * Writes location_label and location_id together, so both must be passed even when only one
   * changes. A label with a null id makes a non-tombstoned row appear in assetsWithoutLocationId.
   * A non-null id makes the row appear in assetsAtLocation for that id.
   */
  public fun setLocation(
    location_label: String?,
    location_id: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // Five placeholders: four SET values, then id for WHERE at index 4.
    val result = driver.execute(-286986105, """UPDATE assets SET location_label = ?, location_id = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 5) {
          bindString(0, location_label)
          bindString(1, location_id)
          bindString(2, updated_at)
          bindString(3, updated_hlc)
          bindString(4, id)
        }
    notifyQueries(-286986105) { emit ->
      emit("assets")
    }
    return result
  }

  /**
   * Query behind assetById that keeps the id to bind each time it runs. It listens on the "assets"
   * key that every write here notifies, so a subscribed caller re-runs it after any change to the
   * table.
   */
  private inner class AssetByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener with the driver under "assets", the same key the write methods emit.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("assets", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assets", listener = listener)
    }

    /**
     * Runs the SELECT with the id bound at index 0, where the 1 is the parameter count. The cursor
     * goes to the mapper passed to execute, which reads columns by the positions listed in the
     * SELECT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(336120114, """SELECT assets.id, assets.short_code, assets.name, assets.category, assets.template_id, assets.location_label, assets.make, assets.model, assets.serial_number, assets.year, assets.notes, assets.stale_reading_days, assets.is_archived, assets.created_at, assets.updated_at, assets.updated_hlc, assets.deleted_at, assets.purchase_price, assets.purchase_currency, assets.location_id FROM assets WHERE id = ? AND deleted_at IS NULL""",
            mapper, 1) {
      bindString(0, id)
    }

    /**
     * This label is what toString returns, so the query can be recognised in logs and while
     * debugging.
     */
    override fun toString(): String = "Assets.sq:assetById"
  }

  /**
   * Same structure as AssetByIdQuery, keyed on short_code instead of id.
   */
  private inner class AssetByShortCodeQuery<out T : Any>(
    public val short_code: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assets", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assets", listener = listener)
    }

    /**
     * Binds short_code at index 0; tombstoned rows are excluded just as in AssetByIdQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(205378706, """SELECT assets.id, assets.short_code, assets.name, assets.category, assets.template_id, assets.location_label, assets.make, assets.model, assets.serial_number, assets.year, assets.notes, assets.stale_reading_days, assets.is_archived, assets.created_at, assets.updated_at, assets.updated_hlc, assets.deleted_at, assets.purchase_price, assets.purchase_currency, assets.location_id FROM assets WHERE short_code = ? AND deleted_at IS NULL""",
            mapper, 1) {
      bindString(0, short_code)
    }

    override fun toString(): String = "Assets.sq:assetByShortCode"
  }

  /**
   * Query behind assetsAtLocation. Its location_id may be null, and that changes the SQL text at
   * run time.
   */
  private inner class AssetsAtLocationQuery<out T : Any>(
    public val location_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on "assets" like the other query classes, so a setLocation call refreshes the
     * location lists.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("assets", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assets", listener = listener)
    }

    // The statement text depends on whether location_id is null, so it is not cached (identifier null).
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT assets.id, assets.short_code, assets.name, assets.category, assets.template_id, assets.location_label, assets.make, assets.model, assets.serial_number, assets.year, assets.notes, assets.stale_reading_days, assets.is_archived, assets.created_at, assets.updated_at, assets.updated_hlc, assets.deleted_at, assets.purchase_price, assets.purchase_currency, assets.location_id FROM assets WHERE location_id ${ if (location_id == null) "IS" else "=" } ? AND deleted_at IS NULL""",
            mapper, 1) {
      // Binding null with the IS form gives location_id IS NULL, which matches rows lacking a
      // location id. With "=", a null would compare as unknown and match nothing, so the operator
      // is chosen from the argument. For a value such as "shed-1", the text uses = and matches
      // only that id.
      bindString(0, location_id)
    }

    /**
     * Returns the same label for both forms of the SQL, so the label does not show whether the IS
     * or = variant ran.
     */
    override fun toString(): String = "Assets.sq:assetsAtLocation"
  }
}
