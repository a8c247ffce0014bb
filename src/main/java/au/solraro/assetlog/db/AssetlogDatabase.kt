/*
 * Exposes the asset database as one Transacter that hands out a query object per area, such as
 * assets, valuations, sync and tasks. The companion builds instances and the schema through shared
 * extension functions on this interface's KClass, so callers start from a SqlDriver and call
 * invoke. It also lists every table name.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import au.solraro.assetlog.db.shared.newInstance
import au.solraro.assetlog.db.shared.schema

public interface AssetlogDatabase : Transacter {
  public val assetsQueries: AssetsQueries

  public val componentsQueries: ComponentsQueries

  public val householdQueries: HouseholdQueries

  public val locationsQueries: LocationsQueries

  public val metaQueries: MetaQueries

  public val metersQueries: MetersQueries

  public val peopleQueries: PeopleQueries

  public val photosQueries: PhotosQueries

  public val recordsQueries: RecordsQueries

  public val specsQueries: SpecsQueries

  public val syncQueries: SyncQueries

  public val tasksQueries: TasksQueries

  public val valuationsQueries: ValuationsQueries

  public companion object {
    /**
     * Computed on each access; QueryResult.Value marks a synchronous schema, so create and migrate
     * return their results directly instead of suspending.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AssetlogDatabase::class.schema

    /**
     * As an operator, invoke lets callers write AssetlogDatabase(driver) as if calling a
     * constructor.
     */
    public operator fun invoke(driver: SqlDriver): AssetlogDatabase =
        AssetlogDatabase::class.newInstance(driver)

    /**
     * Returns the 26 table names as a fixed literal in ASCII order, not read from the database, so
     * it does not follow changes to the schema by itself.
     */
    public fun allTableNames(): List<String> =
       listOf(
          "app_meta",
          "asset_components",
          "asset_owners",
          "asset_photos",
          "asset_specs",
          "asset_valuations",
          "assets",
          "change_log",
          "device_keys",
          "entitlements",
          "field_clashes",
          "household",
          "household_invites",
          "household_keys",
          "household_members",
          "locations",
          "maintenance_tasks",
          "meter_readings",
          "meters",
          "people",
          "record_pages",
          "retired_codes",
          "service_records",
          "sync_peers",
          "task_triggers",
          "unassigned_tags",
        )
  }
}
