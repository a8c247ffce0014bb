/*
 * Sets up a SQLDelight database over one SqlDriver. AssetlogDatabaseImpl gives callers one query
 * object per area and inherits transaction handling from TransacterImpl. Its nested Schema either
 * builds a fresh version-16 database in one pass through create, or upgrades an older file through
 * migrate. migrate places AfterVersion callbacks between the guarded steps of migrateInternal.
 * Step k runs only when an upgrade crosses from version k to k+1, so create and the full chain of
 * steps must end with the same tables, columns, column order and indexes. The two extensions on
 * KClass<AssetlogDatabase> give callers the schema and a way to build the database.
 */
package au.solraro.assetlog.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.Unit
import kotlin.reflect.KClass

import au.solraro.assetlog.db.AssetlogDatabase
import au.solraro.assetlog.db.AssetsQueries
import au.solraro.assetlog.db.ComponentsQueries
import au.solraro.assetlog.db.HouseholdQueries
import au.solraro.assetlog.db.LocationsQueries
import au.solraro.assetlog.db.MetaQueries
import au.solraro.assetlog.db.MetersQueries
import au.solraro.assetlog.db.PeopleQueries
import au.solraro.assetlog.db.PhotosQueries
import au.solraro.assetlog.db.RecordsQueries
import au.solraro.assetlog.db.SpecsQueries
import au.solraro.assetlog.db.SyncQueries
import au.solraro.assetlog.db.TasksQueries
import au.solraro.assetlog.db.ValuationsQueries

/**
 * Built once per driver. Every query property below and the transaction support inherited from
 * TransacterImpl receive that same driver object, so statements issued through any of them inside
 * a transaction block share it. The constructor runs no SQL, so the tables must already exist
 * through Schema before any query is used.
 */
internal class AssetlogDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), AssetlogDatabase {
  /**
   * Each query holder is built eagerly, once for the life of this object, so every read of the
   * property returns the same instance.
   */
  public override val assetsQueries: AssetsQueries = AssetsQueries(driver)

  public override val componentsQueries: ComponentsQueries = ComponentsQueries(driver)

  public override val householdQueries: HouseholdQueries = HouseholdQueries(driver)

  public override val locationsQueries: LocationsQueries = LocationsQueries(driver)

  public override val metaQueries: MetaQueries = MetaQueries(driver)

  public override val metersQueries: MetersQueries = MetersQueries(driver)

  public override val peopleQueries: PeopleQueries = PeopleQueries(driver)

  public override val photosQueries: PhotosQueries = PhotosQueries(driver)

  public override val recordsQueries: RecordsQueries = RecordsQueries(driver)

  public override val specsQueries: SpecsQueries = SpecsQueries(driver)

  public override val syncQueries: SyncQueries = SyncQueries(driver)

  public override val tasksQueries: TasksQueries = TasksQueries(driver)

  public override val valuationsQueries: ValuationsQueries = ValuationsQueries(driver)

  /**
   * Singleton implementing SqlSchema with synchronous QueryResult.Value results, so create and
   * migrate have executed all their SQL by the time they return. Callers reach it through the
   * schema extension at the end of the file.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // The version a database holds after create or after a full migrate. The last guarded step in
    // migrateInternal is k = 15, which lifts a database to 16. A new schema change needs a step
    // guarded on 16, this value raised to 17, and create updated to the same end shape.
    override val version: Long
      get() = 16

    // Builds a blank database directly at version 16 without replaying any migration, running each
    // CREATE in sequence. This method opens no transaction itself, so if a statement throws, the
    // tables already created stay. On a database that already has these tables it fails at the
    // first CREATE TABLE, since none uses IF NOT EXISTS.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The columns after deleted_at sit in the order migrations append them: purchase_price at
      // step 3, purchase_currency at step 8, location_id at step 15. A fresh table and an upgraded
      // one therefore share one column order. short_code is UNIQUE across all rows, including rows
      // with deleted_at set. location_id refers to locations, which is created later here; SQLite
      // resolves foreign-key parents when rows are written, not at CREATE time.
      driver.execute(null, """
          |CREATE TABLE assets (
          |    id                 TEXT NOT NULL PRIMARY KEY,
          |    short_code         TEXT NOT NULL UNIQUE,
          |    name               TEXT NOT NULL,
          |    category           TEXT,
          |    template_id        TEXT,
          |    location_label     TEXT,
          |    make               TEXT,
          |    model              TEXT,
          |    serial_number      TEXT,
          |    year               INTEGER,
          |    notes              TEXT,
          |    stale_reading_days INTEGER,
          |    is_archived        INTEGER NOT NULL DEFAULT 0,
          |    created_at         TEXT NOT NULL,
          |    updated_at         TEXT NOT NULL,
          |    updated_hlc        TEXT NOT NULL,
          |    deleted_at         TEXT
          |, purchase_price REAL, purchase_currency TEXT, location_id TEXT REFERENCES locations(id) ON DELETE SET NULL)
          """.trimMargin(), 0)
      // Deleting an asset removes its components by cascade. Tasks and service records pointing at
      // a removed component keep their rows with component_id cleared. Like every ON DELETE action
      // in this schema, these take effect only on connections where SQLite foreign-key enforcement
      // is switched on.
      driver.execute(null, """
          |CREATE TABLE asset_components (
          |    id           TEXT NOT NULL PRIMARY KEY,
          |    asset_id     TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    name         TEXT NOT NULL,
          |    part_number  TEXT,
          |    installed_on TEXT,
          |    notes        TEXT,
          |    created_at   TEXT NOT NULL,
          |    updated_at   TEXT NOT NULL,
          |    updated_hlc  TEXT NOT NULL,
          |    deleted_at   TEXT
          |)
          """.trimMargin(), 0)
      // parent_id forms a tree of locations. Deleting a parent sets its children's parent_id to
      // NULL, making them top-level instead of deleting them. short_code is UNIQUE over every row,
      // including rows with deleted_at set. Deleting a location also clears assets.location_id
      // rather than removing assets.
      driver.execute(null, """
          |CREATE TABLE locations (
          |    id            TEXT NOT NULL PRIMARY KEY,
          |    short_code    TEXT NOT NULL UNIQUE,
          |    name          TEXT NOT NULL,
          |    parent_id     TEXT REFERENCES locations(id) ON DELETE SET NULL,
          |    notes         TEXT,
          |    address       TEXT,
          |    latitude      REAL,
          |    longitude     REAL,
          |    access_notes  TEXT,
          |    contact_name  TEXT,
          |    contact_phone TEXT,
          |    created_at    TEXT NOT NULL,
          |    updated_at    TEXT NOT NULL,
          |    updated_hlc   TEXT NOT NULL,
          |    deleted_at    TEXT
          |)
          """.trimMargin(), 0)
      // One row per short_code. The primary key rejects a second insert of the same code even when
      // the earlier row has deleted_at set. No foreign key ties these codes to assets or
      // locations.
      driver.execute(null, """
          |CREATE TABLE unassigned_tags (
          |    short_code  TEXT NOT NULL PRIMARY KEY,
          |    created_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)
      // Follows the same one-row-per-code rule under its own primary key. No constraint links it
      // to unassigned_tags, so one code can appear in both tables.
      driver.execute(null, """
          |CREATE TABLE retired_codes (
          |    short_code  TEXT NOT NULL PRIMARY KEY,
          |    retired_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)
      // The CHECKs compare exact, case-sensitive spellings: unit 'h' passes, but 'H' or 'hours'
      // makes the insert fail. Deleting an asset removes its meters, and through the cascades
      // below, their readings and METER triggers too.
      driver.execute(null, """
          |CREATE TABLE meters (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    asset_id    TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    meter_type  TEXT NOT NULL CHECK (meter_type IN ('HOURS','DISTANCE')),
          |    unit        TEXT NOT NULL CHECK (unit IN ('h','km','mi')),
          |    label       TEXT,
          |    is_primary  INTEGER NOT NULL DEFAULT 0,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)
      // When an insert leaves out offset_value, is_replacement or source, they default to 0, 0 and
      // 'MANUAL'. Unlike most tables it has created_at and updated_hlc but no updated_at. Deleting
      // a meter removes its readings. A service record pointing at a removed reading keeps its row
      // with meter_reading_id cleared.
      driver.execute(null, """
          |CREATE TABLE meter_readings (
          |    id             TEXT NOT NULL PRIMARY KEY,
          |    meter_id       TEXT NOT NULL REFERENCES meters(id) ON DELETE CASCADE,
          |    value          REAL NOT NULL,
          |    offset_value   REAL NOT NULL DEFAULT 0,
          |    is_replacement INTEGER NOT NULL DEFAULT 0,
          |    recorded_at    TEXT NOT NULL,
          |    source         TEXT NOT NULL DEFAULT 'MANUAL',
          |    note           TEXT,
          |    created_at     TEXT NOT NULL,
          |    updated_hlc    TEXT NOT NULL,
          |    deleted_at     TEXT
          |)
          """.trimMargin(), 0)
      // is_recurring defaults to 1, so a task is recurring unless the insert says otherwise.
      // Reminders default to off, with a lead of 1. status must be 'ACTIVE', 'COMPLETED' or
      // 'ARCHIVED'. component_id comes last because step 5 appends it; deleting that component
      // clears it and keeps the task.
      driver.execute(null, """
          |CREATE TABLE maintenance_tasks (
          |    id                 TEXT NOT NULL PRIMARY KEY,
          |    asset_id           TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    title              TEXT NOT NULL,
          |    description        TEXT,
          |    is_recurring       INTEGER NOT NULL DEFAULT 1,
          |    status             TEXT NOT NULL DEFAULT 'ACTIVE' CHECK (status IN ('ACTIVE','COMPLETED','ARCHIVED')),
          |    reminder_enabled   INTEGER NOT NULL DEFAULT 0,
          |    reminder_lead_days INTEGER NOT NULL DEFAULT 1,
          |    created_at         TEXT NOT NULL,
          |    updated_at         TEXT NOT NULL,
          |    updated_hlc        TEXT NOT NULL,
          |    deleted_at         TEXT
          |, component_id TEXT REFERENCES asset_components(id) ON DELETE SET NULL)
          """.trimMargin(), 0)
      // The table CHECK splits rows by trigger_type. A CALENDAR row needs calendar_unit and
      // anchor_date, and meter_id must be NULL. A METER row needs meter_id and anchor_reading, and
      // calendar_unit must be NULL. For example, a METER row with calendar_unit 'DAY' is rejected.
      // meter_id cascades, so deleting a meter removes its METER triggers; a SET NULL action there
      // would leave rows that break this CHECK. An interval_value of 0 fails the insert.
      driver.execute(null, """
          |CREATE TABLE task_triggers (
          |    id             TEXT NOT NULL PRIMARY KEY,
          |    task_id        TEXT NOT NULL REFERENCES maintenance_tasks(id) ON DELETE CASCADE,
          |    trigger_type   TEXT NOT NULL CHECK (trigger_type IN ('CALENDAR','METER')),
          |    calendar_unit  TEXT CHECK (calendar_unit IN ('DAY','WEEK','MONTH','YEAR')),
          |    anchor_date    TEXT,
          |    meter_id       TEXT REFERENCES meters(id) ON DELETE CASCADE,
          |    anchor_reading REAL,
          |    interval_value REAL NOT NULL CHECK (interval_value > 0),
          |    created_at     TEXT NOT NULL,
          |    updated_at     TEXT NOT NULL,
          |    updated_hlc    TEXT NOT NULL,
          |    deleted_at     TEXT,
          |    repeat_mode    TEXT NOT NULL DEFAULT 'FROM_LAST_SERVICE' CHECK (repeat_mode IN ('FROM_LAST_SERVICE','ON_MULTIPLES','FROM_FIRST_DUE')),
          |    first_due      REAL,
          |    CHECK (
          |      (trigger_type = 'CALENDAR' AND calendar_unit IS NOT NULL AND anchor_date IS NOT NULL AND meter_id IS NULL)
          |      OR
          |      (trigger_type = 'METER' AND meter_id IS NOT NULL AND anchor_reading IS NOT NULL AND calendar_unit IS NULL)
          |    )
          |)
          """.trimMargin(), 0)
      // A service record survives deletion of its task or its meter reading, with that link set to
      // NULL, but it is removed along with its asset. cost_minor may be NULL or any integer from 0
      // up, so -1 fails the insert. currency_code becomes 'AUD' when an insert omits it.
      driver.execute(null, """
          |CREATE TABLE service_records (
          |    id               TEXT NOT NULL PRIMARY KEY,
          |    asset_id         TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    task_id          TEXT REFERENCES maintenance_tasks(id) ON DELETE SET NULL,
          |    title            TEXT NOT NULL,
          |    completed_on     TEXT NOT NULL,
          |    meter_reading_id TEXT REFERENCES meter_readings(id) ON DELETE SET NULL,
          |    cost_minor       INTEGER CHECK (cost_minor IS NULL OR cost_minor >= 0),
          |    currency_code    TEXT NOT NULL DEFAULT 'AUD',
          |    performed_by     TEXT,
          |    notes            TEXT,
          |    created_at       TEXT NOT NULL,
          |    updated_hlc      TEXT NOT NULL,
          |    deleted_at       TEXT
          |, component_id TEXT REFERENCES asset_components(id) ON DELETE SET NULL)
          """.trimMargin(), 0)
      // Pages are removed with their service record. page_no is not unique, so two pages of one
      // record can share a number. Rows read in page_no order through idx_record_pages_record have
      // no fixed order between such ties.
      driver.execute(null, """
          |CREATE TABLE record_pages (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    record_id   TEXT NOT NULL REFERENCES service_records(id) ON DELETE CASCADE,
          |    page_no     INTEGER NOT NULL,
          |    mime_type   TEXT NOT NULL,
          |    image       BLOB NOT NULL,
          |    thumbnail   BLOB,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)
      // Specs are removed with their asset. sort_order defaults to 0, so specs inserted without
      // one tie with each other when sorted by it.
      driver.execute(null, """
          |CREATE TABLE asset_specs (
          |    id                  TEXT NOT NULL PRIMARY KEY,
          |    asset_id            TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    spec_group          TEXT NOT NULL,
          |    label               TEXT NOT NULL,
          |    value_text          TEXT NOT NULL,
          |    unit                TEXT,
          |    oem_part_no         TEXT,
          |    aftermarket_part_no TEXT,
          |    note                TEXT,
          |    sort_order          INTEGER NOT NULL DEFAULT 0,
          |    created_at          TEXT NOT NULL,
          |    updated_at          TEXT NOT NULL,
          |    updated_hlc         TEXT NOT NULL,
          |    deleted_at          TEXT
          |)
          """.trimMargin(), 0)
      // Has the shape step 6 rebuilds: kind also allows 'EXTRA', and thumbnail is the last column,
      // so fresh and upgraded tables match.
      driver.execute(null, """
          |CREATE TABLE asset_photos (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    asset_id    TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    kind        TEXT NOT NULL CHECK (kind IN ('ASSET','SPEC_PLATE','EXTRA')),
          |    mime_type   TEXT NOT NULL,
          |    image       BLOB NOT NULL,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT,
          |    thumbnail   BLOB
          |)
          """.trimMargin(), 0)
      // kind, evidence and valued_on follow the original columns in the order steps 3 and 4 add
      // them. kind defaults to 'AI', and confidence must be 'HIGH', 'MEDIUM' or 'LOW'.
      driver.execute(null, """
          |CREATE TABLE asset_valuations (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    asset_id    TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    price_low   REAL,
          |    price_high  REAL,
          |    currency    TEXT,
          |    basis       TEXT,
          |    confidence  TEXT NOT NULL CHECK (confidence IN ('HIGH','MEDIUM','LOW')),
          |    sources     TEXT NOT NULL,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |, kind TEXT NOT NULL DEFAULT 'AI', evidence BLOB, valued_on TEXT)
          """.trimMargin(), 0)
      // Unlike the asset tables, it has no updated_hlc or deleted_at. platform and status accept
      // only the listed values. product_id is not unique, so one product can have several rows.
      driver.execute(null, """
          |CREATE TABLE entitlements (
          |    id               TEXT NOT NULL PRIMARY KEY,
          |    product_id       TEXT NOT NULL,
          |    platform         TEXT NOT NULL CHECK (platform IN ('IOS','ANDROID','BETA')),
          |    status           TEXT NOT NULL CHECK (status IN ('ACTIVE','REVOKED','PENDING')),
          |    transaction_ref  TEXT,
          |    purchased_at     TEXT,
          |    last_verified_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Key-value table with one value per key. A plain INSERT of a key that already exists fails
      // on the primary key.
      driver.execute(null, """
          |CREATE TABLE app_meta (
          |    key   TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by hlc, so two entries with the same hlc string cannot both be stored. op accepts
      // only 'INSERT', 'UPDATE' or 'DELETE'. member_id is last because step 10 appends it, and
      // entries stored before that step keep it NULL.
      driver.execute(null, """
          |CREATE TABLE change_log (
          |    hlc            TEXT NOT NULL PRIMARY KEY,
          |    device_id      TEXT NOT NULL,
          |    table_name     TEXT NOT NULL,
          |    row_id         TEXT NOT NULL,
          |    op             TEXT NOT NULL CHECK (op IN ('INSERT','UPDATE','DELETE')),
          |    changed_fields TEXT NOT NULL
          |, member_id TEXT)
          """.trimMargin(), 0)
      // Each row pairs a kept value and a lost value for one field of one row, each with its own
      // hlc and _by column. dismissed_at and deleted_at are nullable. idx_clashes_row serves
      // lookups by table_name and row_id.
      driver.execute(null, """
          |CREATE TABLE field_clashes (
          |    id           TEXT NOT NULL PRIMARY KEY,
          |    table_name   TEXT NOT NULL,
          |    row_id       TEXT NOT NULL,
          |    field_name   TEXT NOT NULL,
          |    kept_value   TEXT NOT NULL,
          |    kept_hlc     TEXT NOT NULL,
          |    kept_by      TEXT NOT NULL,
          |    lost_value   TEXT NOT NULL,
          |    lost_hlc     TEXT NOT NULL,
          |    lost_by      TEXT NOT NULL,
          |    created_at   TEXT NOT NULL,
          |    dismissed_at TEXT,
          |    updated_at   TEXT NOT NULL,
          |    updated_hlc  TEXT NOT NULL,
          |    deleted_at   TEXT
          |)
          """.trimMargin(), 0)
      // One row per device_id, with public_key held as raw bytes. last_seen_hlc and revoked_at are
      // nullable, and paired_at is required.
      driver.execute(null, """
          |CREATE TABLE sync_peers (
          |    device_id     TEXT NOT NULL PRIMARY KEY,
          |    display_name  TEXT NOT NULL,
          |    public_key    BLOB NOT NULL,
          |    last_seen_hlc TEXT,
          |    paired_at     TEXT NOT NULL,
          |    revoked_at    TEXT
          |)
          """.trimMargin(), 0)
      // id is the key. member_id is NOT NULL but not unique, so several rows may carry the same
      // member_id. sign_key and agree_key are TEXT here, whereas device_keys and household hold
      // keys as BLOB.
      driver.execute(null, """
          |CREATE TABLE household_members (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    member_id   TEXT NOT NULL,
          |    name        TEXT NOT NULL,
          |    sign_key    TEXT NOT NULL,
          |    agree_key   TEXT NOT NULL,
          |    added_by    TEXT,
          |    removed_at  TEXT,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)
      // The primary key together with the CHECK allows at most two rows, named 'SIGN' and 'AGREE'.
      // A third name, or a second 'SIGN' row, fails the insert.
      driver.execute(null, """
          |CREATE TABLE device_keys (
          |    name        TEXT NOT NULL PRIMARY KEY CHECK (name IN ('SIGN','AGREE')),
          |    private_key BLOB NOT NULL,
          |    public_key  BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      // Only id is required; every other column may be NULL.
      driver.execute(null, """
          |CREATE TABLE household (
          |    id                TEXT NOT NULL PRIMARY KEY,
          |    member_id         TEXT,
          |    invite_id         TEXT,
          |    inviter_device_id TEXT,
          |    inviter_sign_key  BLOB,
          |    inviter_agree_key BLOB,
          |    joined_at         TEXT
          |)
          """.trimMargin(), 0)
      // Holds one key per integer version, and that version is the primary key, so a second key
      // under the same version fails to insert.
      driver.execute(null, """
          |CREATE TABLE household_keys (
          |    version    INTEGER NOT NULL PRIMARY KEY,
          |    key        BLOB NOT NULL,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // secret, created_at and expires_at are required; used_at is nullable.
      driver.execute(null, """
          |CREATE TABLE household_invites (
          |    id         TEXT NOT NULL PRIMARY KEY,
          |    secret     BLOB NOT NULL,
          |    created_at TEXT NOT NULL,
          |    expires_at TEXT NOT NULL,
          |    used_at    TEXT
          |)
          """.trimMargin(), 0)
      // member_id is nullable and has no foreign key or uniqueness rule.
      driver.execute(null, """
          |CREATE TABLE people (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    name        TEXT NOT NULL,
          |    phone       TEXT,
          |    email       TEXT,
          |    notes       TEXT,
          |    member_id   TEXT,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)
      // An ownership row is removed when either its asset or its person is deleted. share_bp is
      // last because step 14 appends it; it is nullable and has no range check.
      driver.execute(null, """
          |CREATE TABLE asset_owners (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    asset_id    TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    person_id   TEXT NOT NULL REFERENCES people(id) ON DELETE CASCADE,
          |    removed_at  TEXT,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |, share_bp INTEGER)
          """.trimMargin(), 0)
      // Indexes are created after all tables. Each name here is also created by a migration step,
      // so upgraded files end up with the same set. In a composite index the filter column comes
      // first, so idx_readings_meter_time serves lookups by meter_id alone and by meter_id ordered
      // by recorded_at.
      driver.execute(null, "CREATE INDEX idx_components_asset ON asset_components(asset_id)", 0)
      driver.execute(null, "CREATE INDEX idx_readings_meter_time ON meter_readings(meter_id, recorded_at)", 0)
      driver.execute(null, "CREATE INDEX idx_records_asset ON service_records(asset_id, completed_on)", 0)
      driver.execute(null, "CREATE INDEX idx_record_pages_record ON record_pages(record_id, page_no)", 0)
      driver.execute(null, "CREATE INDEX idx_photos_asset ON asset_photos(asset_id, kind)", 0)
      driver.execute(null, "CREATE INDEX idx_valuations_asset ON asset_valuations(asset_id, created_at)", 0)
      driver.execute(null, "CREATE INDEX idx_clashes_row ON field_clashes(table_name, row_id)", 0)
      driver.execute(null, "CREATE INDEX idx_owners_asset ON asset_owners(asset_id)", 0)
      // asset_owners gets an index on each foreign key, so lookups from the asset side and from
      // the person side can each use one.
      driver.execute(null, "CREATE INDEX idx_owners_person ON asset_owners(person_id)", 0)
      return QueryResult.Unit
    }

    // Splits the upgrade at each qualifying callback. With oldVersion 3, newVersion 16 and
    // callbacks after 5 and 10, it runs steps 3 to 5, then callback 5, then steps 6 to 10, then
    // callback 10, then steps 11 to 15. Callbacks below oldVersion, or at or above newVersion, are
    // skipped.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // lastVersion tracks the version reached so far. A callback whose afterVersion equals
      // oldVersion is kept and runs after the single step from oldVersion to oldVersion + 1. Two
      // callbacks with the same afterVersion both run; the second calls migrateInternal with equal
      // bounds, which executes nothing.
      var lastVersion = oldVersion
      // Run migrations up to each callback's version, then the callback, in ascending order.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The callback sees the database at exactly afterVersion + 1: after that version's step
        // and before any later step.
        callback.block(driver)
        // Moving lastVersion past the callback's version stops the next migrateInternal call from
        // repeating steps that already ran.
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps left after the last callback, or every step when no callback qualifies.
      // When the last callback is at newVersion - 1, lastVersion already equals newVersion and
      // nothing more runs.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    // Runs, in text order, every step k with oldVersion <= k < newVersion, since each statement
    // carries its own guard. Bounds 6 and 11 run steps 6 through 10, and equal bounds run nothing.
    // A step run twice fails on its existing table, index or column. No transaction is opened
    // here.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step 1 creates asset_photos with only two kinds and no thumbnail; step 6 later rebuilds it
      // into the current shape.
      if (oldVersion <= 1 && newVersion > 1) driver.execute(null, """
          |CREATE TABLE asset_photos (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    asset_id    TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    kind        TEXT NOT NULL CHECK (kind IN ('ASSET','SPEC_PLATE')),
          |    mime_type   TEXT NOT NULL,
          |    image       BLOB NOT NULL,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 1 && newVersion > 1) driver.execute(null, "CREATE INDEX idx_photos_asset ON asset_photos(asset_id, kind)", 0)
      // Step 2 creates asset_valuations without kind, evidence or valued_on; steps 3 and 4 append
      // those columns.
      if (oldVersion <= 2 && newVersion > 2) driver.execute(null, """
          |CREATE TABLE asset_valuations (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    asset_id    TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    price_low   REAL,
          |    price_high  REAL,
          |    currency    TEXT,
          |    basis       TEXT,
          |    confidence  TEXT NOT NULL CHECK (confidence IN ('HIGH','MEDIUM','LOW')),
          |    sources     TEXT NOT NULL,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 2 && newVersion > 2) driver.execute(null, "CREATE INDEX idx_valuations_asset ON asset_valuations(asset_id, created_at)", 0)
      // Existing assets get purchase_price NULL.
      if (oldVersion <= 3 && newVersion > 3) driver.execute(null, "ALTER TABLE assets ADD COLUMN purchase_price REAL", 0)
      // SQLite allows ADD COLUMN for a NOT NULL column only when it has a non-NULL default, so
      // every existing valuation row takes 'AI'.
      if (oldVersion <= 3 && newVersion > 3) driver.execute(null, "ALTER TABLE asset_valuations ADD COLUMN kind TEXT NOT NULL DEFAULT 'AI'", 0)
      if (oldVersion <= 3 && newVersion > 3) driver.execute(null, "ALTER TABLE asset_valuations ADD COLUMN evidence BLOB", 0)
      // Added as nullable; the next statement fills it for rows that already exist.
      if (oldVersion <= 4 && newVersion > 4) driver.execute(null, "ALTER TABLE asset_valuations ADD COLUMN valued_on TEXT", 0)
      // Sets valued_on to the first ten characters of created_at for every existing row, including
      // rows with deleted_at set. For a created_at text that begins with a YYYY-MM-DD date, the
      // result is that date alone. Rows written later get valued_on only if their insert sets it.
      if (oldVersion <= 4 && newVersion > 4) driver.execute(null, "UPDATE asset_valuations SET valued_on = substr(created_at, 1, 10)", 0)
      // Step 5 adds components and links tasks and records to them; the table must exist before
      // the two ALTERs that reference it.
      if (oldVersion <= 5 && newVersion > 5) driver.execute(null, """
          |CREATE TABLE asset_components (
          |    id           TEXT NOT NULL PRIMARY KEY,
          |    asset_id     TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    name         TEXT NOT NULL,
          |    part_number  TEXT,
          |    installed_on TEXT,
          |    notes        TEXT,
          |    created_at   TEXT NOT NULL,
          |    updated_at   TEXT NOT NULL,
          |    updated_hlc  TEXT NOT NULL,
          |    deleted_at   TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 5 && newVersion > 5) driver.execute(null, "CREATE INDEX idx_components_asset ON asset_components(asset_id)", 0)
      // SQLite accepts ADD COLUMN with a REFERENCES clause here because the new column defaults to
      // NULL. Existing tasks start with no component link.
      if (oldVersion <= 5 && newVersion > 5) driver.execute(null, """
          |ALTER TABLE maintenance_tasks ADD COLUMN component_id TEXT REFERENCES asset_components(id) ON DELETE SET NULL
          """.trimMargin(), 0)

      // Existing service records likewise start with component_id NULL.
      if (oldVersion <= 5 && newVersion > 5) driver.execute(null, """
          |ALTER TABLE service_records ADD COLUMN component_id TEXT REFERENCES asset_components(id) ON DELETE SET NULL
          """.trimMargin(), 0)

      // Rebuild asset_photos to widen the kind check and add the thumbnail column.
      if (oldVersion <= 6 && newVersion > 6) driver.execute(null, "DROP INDEX idx_photos_asset", 0)
      // The index was dropped first because SQLite keeps an index attached to a table when the
      // table is renamed. Leaving it would keep the name idx_photos_asset taken, and the CREATE
      // INDEX at the end of this step would fail.
      if (oldVersion <= 6 && newVersion > 6) driver.execute(null, "ALTER TABLE asset_photos RENAME TO asset_photos_v6", 0)
      if (oldVersion <= 6 && newVersion > 6) driver.execute(null, """
          |CREATE TABLE asset_photos (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    asset_id    TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    kind        TEXT NOT NULL CHECK (kind IN ('ASSET','SPEC_PLATE','EXTRA')),
          |    mime_type   TEXT NOT NULL,
          |    image       BLOB NOT NULL,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT,
          |    thumbnail   BLOB
          |)
          """.trimMargin(), 0)

      // Copies every old row by named column. thumbnail is not listed, so copied photos start with
      // thumbnail NULL. The old kinds 'ASSET' and 'SPEC_PLATE' both pass the widened check.
      if (oldVersion <= 6 && newVersion > 6) driver.execute(null, """
          |INSERT INTO asset_photos(id, asset_id, kind, mime_type, image, created_at, updated_at, updated_hlc, deleted_at)
          |SELECT id, asset_id, kind, mime_type, image, created_at, updated_at, updated_hlc, deleted_at FROM asset_photos_v6
          """.trimMargin(), 0)

      // Dropped only after the copy, so if the INSERT fails, the rows are still in
      // asset_photos_v6.
      if (oldVersion <= 6 && newVersion > 6) driver.execute(null, "DROP TABLE asset_photos_v6", 0)
      // Recreated on the new table under the name freed before the rename.
      if (oldVersion <= 6 && newVersion > 6) driver.execute(null, "CREATE INDEX idx_photos_asset ON asset_photos(asset_id, kind)", 0)
      // Step 7 rebuilds task_triggers by rename, create, copy and drop. No index on task_triggers
      // is created anywhere in this schema, so none needs dropping first.
      if (oldVersion <= 7 && newVersion > 7) driver.execute(null, "ALTER TABLE task_triggers RENAME TO task_triggers_v7", 0)
      if (oldVersion <= 7 && newVersion > 7) driver.execute(null, """
          |CREATE TABLE task_triggers (
          |    id             TEXT NOT NULL PRIMARY KEY,
          |    task_id        TEXT NOT NULL REFERENCES maintenance_tasks(id) ON DELETE CASCADE,
          |    trigger_type   TEXT NOT NULL CHECK (trigger_type IN ('CALENDAR','METER')),
          |    calendar_unit  TEXT CHECK (calendar_unit IN ('DAY','WEEK','MONTH','YEAR')),
          |    anchor_date    TEXT,
          |    meter_id       TEXT REFERENCES meters(id) ON DELETE CASCADE,
          |    anchor_reading REAL,
          |    interval_value REAL NOT NULL CHECK (interval_value > 0),
          |    created_at     TEXT NOT NULL,
          |    updated_at     TEXT NOT NULL,
          |    updated_hlc    TEXT NOT NULL,
          |    deleted_at     TEXT,
          |    repeat_mode    TEXT NOT NULL DEFAULT 'FROM_LAST_SERVICE' CHECK (repeat_mode IN ('FROM_LAST_SERVICE','ON_MULTIPLES','FROM_FIRST_DUE')),
          |    first_due      REAL,
          |    CHECK (
          |      (trigger_type = 'CALENDAR' AND calendar_unit IS NOT NULL AND anchor_date IS NOT NULL AND meter_id IS NULL)
          |      OR
          |      (trigger_type = 'METER' AND meter_id IS NOT NULL AND anchor_reading IS NOT NULL AND calendar_unit IS NULL)
          |    )
          |)
          """.trimMargin(), 0)

      // repeat_mode and first_due are not copied, so every existing trigger takes repeat_mode
      // 'FROM_LAST_SERVICE' and first_due NULL. Any copied row that fails a check of the new table
      // makes this INSERT fail.
      if (oldVersion <= 7 && newVersion > 7) driver.execute(null, """
          |INSERT INTO task_triggers(id, task_id, trigger_type, calendar_unit, anchor_date, meter_id, anchor_reading,
          |  interval_value, created_at, updated_at, updated_hlc, deleted_at)
          |SELECT id, task_id, trigger_type, calendar_unit, anchor_date, meter_id, anchor_reading,
          |  interval_value, created_at, updated_at, updated_hlc, deleted_at FROM task_triggers_v7
          """.trimMargin(), 0)

      // Runs only after the copy has succeeded.
      if (oldVersion <= 7 && newVersion > 7) driver.execute(null, "DROP TABLE task_triggers_v7", 0)
      // Existing assets get purchase_currency NULL until the next statement.
      if (oldVersion <= 8 && newVersion > 8) driver.execute(null, "ALTER TABLE assets ADD COLUMN purchase_currency TEXT", 0)
      // Only priced assets are filled. An asset with purchase_price 250.0 gets 'AUD', while one
      // with no price keeps purchase_currency NULL.
      if (oldVersion <= 8 && newVersion > 8) driver.execute(null, "UPDATE assets SET purchase_currency = 'AUD' WHERE purchase_price IS NOT NULL", 0)
      // Step 9 only creates locations; assets are linked to them later, in step 15.
      if (oldVersion <= 9 && newVersion > 9) driver.execute(null, """
          |CREATE TABLE locations (
          |    id            TEXT NOT NULL PRIMARY KEY,
          |    short_code    TEXT NOT NULL UNIQUE,
          |    name          TEXT NOT NULL,
          |    parent_id     TEXT REFERENCES locations(id) ON DELETE SET NULL,
          |    notes         TEXT,
          |    address       TEXT,
          |    latitude      REAL,
          |    longitude     REAL,
          |    access_notes  TEXT,
          |    contact_name  TEXT,
          |    contact_phone TEXT,
          |    created_at    TEXT NOT NULL,
          |    updated_at    TEXT NOT NULL,
          |    updated_hlc   TEXT NOT NULL,
          |    deleted_at    TEXT
          |)
          """.trimMargin(), 0)

      // Entries already in change_log keep member_id NULL.
      if (oldVersion <= 10 && newVersion > 10) driver.execute(null, "ALTER TABLE change_log ADD COLUMN member_id TEXT", 0)
      if (oldVersion <= 10 && newVersion > 10) driver.execute(null, """
          |CREATE TABLE field_clashes (
          |    id           TEXT NOT NULL PRIMARY KEY,
          |    table_name   TEXT NOT NULL,
          |    row_id       TEXT NOT NULL,
          |    field_name   TEXT NOT NULL,
          |    kept_value   TEXT NOT NULL,
          |    kept_hlc     TEXT NOT NULL,
          |    kept_by      TEXT NOT NULL,
          |    lost_value   TEXT NOT NULL,
          |    lost_hlc     TEXT NOT NULL,
          |    lost_by      TEXT NOT NULL,
          |    created_at   TEXT NOT NULL,
          |    dismissed_at TEXT,
          |    updated_at   TEXT NOT NULL,
          |    updated_hlc  TEXT NOT NULL,
          |    deleted_at   TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 10 && newVersion > 10) driver.execute(null, "CREATE INDEX idx_clashes_row ON field_clashes(table_name, row_id)", 0)
      // Step 11 creates all five household tables, so any upgrade that crosses 11 gets every one
      // of them.
      if (oldVersion <= 11 && newVersion > 11) driver.execute(null, """
          |CREATE TABLE household_members (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    member_id   TEXT NOT NULL,
          |    name        TEXT NOT NULL,
          |    sign_key    TEXT NOT NULL,
          |    agree_key   TEXT NOT NULL,
          |    added_by    TEXT,
          |    removed_at  TEXT,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 11 && newVersion > 11) driver.execute(null, """
          |CREATE TABLE device_keys (
          |    name        TEXT NOT NULL PRIMARY KEY CHECK (name IN ('SIGN','AGREE')),
          |    private_key BLOB NOT NULL,
          |    public_key  BLOB NOT NULL
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 11 && newVersion > 11) driver.execute(null, """
          |CREATE TABLE household (
          |    id                TEXT NOT NULL PRIMARY KEY,
          |    member_id         TEXT,
          |    invite_id         TEXT,
          |    inviter_device_id TEXT,
          |    inviter_sign_key  BLOB,
          |    inviter_agree_key BLOB,
          |    joined_at         TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 11 && newVersion > 11) driver.execute(null, """
          |CREATE TABLE household_keys (
          |    version    INTEGER NOT NULL PRIMARY KEY,
          |    key        BLOB NOT NULL,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 11 && newVersion > 11) driver.execute(null, """
          |CREATE TABLE household_invites (
          |    id         TEXT NOT NULL PRIMARY KEY,
          |    secret     BLOB NOT NULL,
          |    created_at TEXT NOT NULL,
          |    expires_at TEXT NOT NULL,
          |    used_at    TEXT
          |)
          """.trimMargin(), 0)

      // Step 12 adds record_pages and its index together.
      if (oldVersion <= 12 && newVersion > 12) driver.execute(null, """
          |CREATE TABLE record_pages (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    record_id   TEXT NOT NULL REFERENCES service_records(id) ON DELETE CASCADE,
          |    page_no     INTEGER NOT NULL,
          |    mime_type   TEXT NOT NULL,
          |    image       BLOB NOT NULL,
          |    thumbnail   BLOB,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 12 && newVersion > 12) driver.execute(null, "CREATE INDEX idx_record_pages_record ON record_pages(record_id, page_no)", 0)
      // Step 13 adds people, asset_owners and both owner indexes; share_bp arrives one step later.
      if (oldVersion <= 13 && newVersion > 13) driver.execute(null, """
          |CREATE TABLE people (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    name        TEXT NOT NULL,
          |    phone       TEXT,
          |    email       TEXT,
          |    notes       TEXT,
          |    member_id   TEXT,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 13 && newVersion > 13) driver.execute(null, """
          |CREATE TABLE asset_owners (
          |    id          TEXT NOT NULL PRIMARY KEY,
          |    asset_id    TEXT NOT NULL REFERENCES assets(id) ON DELETE CASCADE,
          |    person_id   TEXT NOT NULL REFERENCES people(id) ON DELETE CASCADE,
          |    removed_at  TEXT,
          |    created_at  TEXT NOT NULL,
          |    updated_at  TEXT NOT NULL,
          |    updated_hlc TEXT NOT NULL,
          |    deleted_at  TEXT
          |)
          """.trimMargin(), 0)

      if (oldVersion <= 13 && newVersion > 13) driver.execute(null, "CREATE INDEX idx_owners_asset ON asset_owners(asset_id)", 0)
      if (oldVersion <= 13 && newVersion > 13) driver.execute(null, "CREATE INDEX idx_owners_person ON asset_owners(person_id)", 0)
      // Existing ownership rows get share_bp NULL.
      if (oldVersion <= 14 && newVersion > 14) driver.execute(null, "ALTER TABLE asset_owners ADD COLUMN share_bp INTEGER", 0)
      // SQLite accepts this REFERENCES column because it defaults to NULL. The next statement
      // fills it by matching lower(trim(location_label)) against lower(name) of locations whose
      // deleted_at is NULL, taking the earliest created_at text. For example, a label of '  Garage
      // ' matches a location named 'garage'. When nothing matches, location_id stays NULL, and
      // assets with a NULL label are not touched.
      if (oldVersion <= 15 && newVersion > 15) driver.execute(null, "ALTER TABLE assets ADD COLUMN location_id TEXT REFERENCES locations(id) ON DELETE SET NULL", 0)
      // Link existing assets to the oldest live location whose name matches their free-text label.
      if (oldVersion <= 15 && newVersion > 15) driver.execute(null, """
          |UPDATE assets SET location_id = (
          |    SELECT l.id FROM locations l
          |    WHERE l.deleted_at IS NULL AND lower(l.name) = lower(trim(assets.location_label))
          |    ORDER BY l.created_at LIMIT 1
          |) WHERE location_label IS NOT NULL
          """.trimMargin(), 0)

      return QueryResult.Unit
    }
  }
}

/** The schema of [AssetlogDatabase], backed by the generated implementation. */
val KClass<AssetlogDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = AssetlogDatabaseImpl.Schema

/** Creates an [AssetlogDatabase] on the given [driver]. */
fun KClass<AssetlogDatabase>.newInstance(driver: SqlDriver): AssetlogDatabase =
    AssetlogDatabaseImpl(driver)
