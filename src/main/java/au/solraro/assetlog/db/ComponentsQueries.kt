/*
 * Reads and writes the asset_components table through a SQLDelight SqlDriver. Each read is
 * returned as a Query that either maps columns through the caller's lambda or builds
 * Asset_components or ComponentNamesForAsset. Each write runs its statement and then calls
 * notifyQueries with "asset_components". Each private query class registers its listeners on that
 * same table, so a live read of components re-runs after an insert, update or tombstone. Removal
 * is a soft delete: tombstoneComponent sets deleted_at, and the two full-row reads skip rows where
 * it is set.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver and notifyQueries used by every method below. Callers can
 * also wrap several of these writes in its transaction so they land together.
 */
public class ComponentsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Mapper arguments follow the SELECT column order in ComponentByIdQuery. Indices 0–2 and 6–8 are
   * asserted non-null with !!, while part_number, installed_on, notes and deleted_at may be null.
   * Because that SELECT also requires deleted_at IS NULL, index 9 always reads null here.
   */
  public fun <T : Any> componentById(id: String, mapper: (
    id: String,
    asset_id: String,
    name: String,
    part_number: String?,
    installed_on: String?,
    notes: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = ComponentByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * Builds an Asset_components from the same ten columns. The query yields no row for an unknown
   * id or for a tombstoned component.
   */
  public fun componentById(id: String): Query<Asset_components> = componentById(id) { id_, asset_id,
      name, part_number, installed_on, notes, created_at, updated_at, updated_hlc, deleted_at ->
    Asset_components(
      id_,
      asset_id,
      name,
      part_number,
      installed_on,
      notes,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Uses the same column layout as componentById but filters on asset_id, so it can return many
   * rows. Rows are sorted case-insensitively by name, with created_at breaking ties; e.g. "pump",
   * "Pump" and "valve" put both pumps first, the older pump leading.
   */
  public fun <T : Any> componentsForAsset(asset_id: String, mapper: (
    id: String,
    asset_id: String,
    name: String,
    part_number: String?,
    installed_on: String?,
    notes: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = ComponentsForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  public fun componentsForAsset(asset_id: String): Query<Asset_components> =
      componentsForAsset(asset_id) { id, asset_id_, name, part_number, installed_on, notes,
      created_at, updated_at, updated_hlc, deleted_at ->
    Asset_components(
      id,
      asset_id_,
      name,
      part_number,
      installed_on,
      notes,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Reads only two columns, both asserted non-null. Unlike the two full-row reads, it has no
   * deleted_at filter.
   */
  public fun <T : Any> componentNamesForAsset(asset_id: String, mapper: (id: String,
      name: String) -> T): Query<T> = ComponentNamesForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun componentNamesForAsset(asset_id: String): Query<ComponentNamesForAsset> =
      componentNamesForAsset(asset_id) { id, name ->
    ComponentNamesForAsset(
      id,
      name
    )
  }

  /**
   * Binds nine values in column order, and deleted_at is not in the column list. Returns the
   * driver's count of rows changed.
   */
  public fun insertComponent(
    id: String,
    asset_id: String,
    name: String,
    part_number: String?,
    installed_on: String?,
    notes: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    val result = driver.execute(307583712, """
        |INSERT INTO asset_components(id, asset_id, name, part_number, installed_on, notes, created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, asset_id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, part_number)
          bindString(parameterIndex++, installed_on)
          bindString(parameterIndex++, notes)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
        }
    // Notification comes after the statement runs, so listeners on asset_components re-query and
    // see the new row.
    notifyQueries(307583712) { emit ->
      emit("asset_components")
    }
    return result
  }

  /**
   * Rewrites the editable fields and both update stamps of the row with the given id. asset_id,
   * created_at and deleted_at are untouched, so a component stays on its asset and a tombstoned
   * one stays tombstoned. An unknown id changes zero rows rather than failing.
   */
  public fun updateComponent(
    name: String,
    part_number: String?,
    installed_on: String?,
    notes: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-849234224, """
        |UPDATE asset_components SET name = ?, part_number = ?, installed_on = ?, notes = ?, updated_at = ?, updated_hlc = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, part_number)
          bindString(parameterIndex++, installed_on)
          bindString(parameterIndex++, notes)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          // id is bound last because its placeholder in the WHERE clause comes after the six SET
          // placeholders.
          bindString(parameterIndex++, id)
        }
    notifyQueries(-849234224) { emit ->
      emit("asset_components")
    }
    return result
  }

  /**
   * Soft delete: the row stays in the table with deleted_at set. Passing null for deleted_at
   * writes NULL, which makes the row visible again to componentById and componentsForAsset.
   */
  public fun tombstoneComponent(
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1310339764, """UPDATE asset_components SET deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1310339764) { emit ->
      emit("asset_components")
    }
    return result
  }

  private inner class ComponentByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on asset_components ties this query to the notifyQueries calls made by the three
     * writes above.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_components", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_components", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1562213899, """
    |SELECT asset_components.id, asset_components.asset_id, asset_components.name, asset_components.part_number, asset_components.installed_on, asset_components.notes, asset_components.created_at, asset_components.updated_at, asset_components.updated_hlc, asset_components.deleted_at FROM asset_components WHERE id = ? AND deleted_at IS NULL
    """.trimMargin(), mapper, 1) {
      // With a single placeholder, the id is bound directly at index 0.
      bindString(0, id)
    }

    override fun toString(): String = "Components.sq:componentById"
  }

  private inner class ComponentsForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_components", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_components", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(125730497, """
    |SELECT asset_components.id, asset_components.asset_id, asset_components.name, asset_components.part_number, asset_components.installed_on, asset_components.notes, asset_components.created_at, asset_components.updated_at, asset_components.updated_hlc, asset_components.deleted_at FROM asset_components WHERE asset_id = ? AND deleted_at IS NULL ORDER BY name COLLATE NOCASE, created_at
    """.trimMargin(), mapper, 1) {
      bindString(0, asset_id)
    }

    override fun toString(): String = "Components.sq:componentsForAsset"
  }

  /**
   * Tombstoned components keep their names here, so service history still names the part a record
   * was for after the part is removed.
   */
  private inner class ComponentNamesForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_components", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_components", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-893532938, """
    |SELECT id, name FROM asset_components WHERE asset_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, asset_id)
    }

    override fun toString(): String = "Components.sq:componentNamesForAsset"
  }
}
