/*
 * Exercises AssetlogStore over in-memory SQLite. StoreRig builds drivers that already hold the
 * schema, stores with a settable clock, and a raw row reader that later tests and files reuse. The
 * first test reopens a store on the same driver and checks that the device id is kept, that a new
 * driver gets a new id, and that change stamps still rise while the clock stands still. The second
 * test rebuilds a version-1 database from the fresh schema's own DDL, migrates it, and compares
 * the two databases column by column.
 */
package au.solraro.assetlog.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import au.solraro.assetlog.db.AssetlogDatabase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone

/** Stores on in-memory SQLite through SQLDelight's JDBC driver, each with a clock the test sets. */
internal object StoreRig {
    /**
     * Every TestClock starts here, so tests that move a clock do so by offsets from this instant.
     */
    val START: Instant = Instant.parse("2026-03-01T10:00:00Z")

    /**
     * now is a var, so a test can freeze time or move it forward; now() only returns it.
     */
    class TestClock(var now: Instant = START) : Clock {
        override fun now(): Instant = now
    }

    /**
     * Each call makes a separate in-memory database with the current schema already created, so
     * two drivers never share rows.
     */
    fun newDriver(): JdbcSqliteDriver =
        JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { AssetlogDatabase.Schema.create(it) }

    /**
     * The defaults give each store its own clock and database. Passing an existing driver reopens
     * the same data instead, and UTC fixes which local date a moment falls on.
     */
    fun store(clock: Clock = TestClock(), driver: SqlDriver = newDriver()) =
        AssetlogStore(driver, clock, TimeZone.UTC)

    /**
     * Runs the SQL with no bound parameters, maps each cursor row with row, and unwraps the
     * collected list from QueryResult.Value straight away.
     */
    fun <T> rows(driver: SqlDriver, sql: String, row: (SqlCursor) -> T): List<T> =
        driver.executeQuery(null, sql, { cursor ->
            val out = mutableListOf<T>()
            while (cursor.next().value) out += row(cursor)
            QueryResult.Value(out)
        }, 0).value
}

class StoreTest {
    @Test
    fun reopeningKeepsTheDeviceIdAndTheClockMovesOn() {
        val clock = StoreRig.TestClock()
        val driver = StoreRig.newDriver()
        val first = StoreRig.store(clock, driver)
        val mower = first.assets.create(AssetInput("Mower"))
        // createdAt is taken from the injected clock, not from the system time.
        assertEquals(clock.now, mower.createdAt)

        // The wall clock stands still, so only the stored last stamp keeps the next one unique.
        val again = StoreRig.store(clock, driver)
        assertEquals(first.deviceId, again.deviceId)
        again.assets.update(mower.id, AssetInput("Ride-on mower"))
        // An empty mark asks for every change, so the create and the update give exactly two
        // stamps.
        val stamps = again.merge.outgoing("").changes.map { it.hlc }
        assertEquals(2, stamps.size)
        assertTrue(stamps[1] > stamps[0])
        assertEquals("Ride-on mower", again.assets.get(mower.id)?.name)

        // A store on a new driver gets a device id of its own.
        assertNotEquals(first.deviceId, StoreRig.store(clock).deviceId)
    }

    @Test
    fun anOldFileIsMigratedToTheShapeOfANewOne() {
        val fresh = StoreRig.newDriver()
        // Version 1 held these tables, without the columns that later steps added after the
        // closing parenthesis (the create writes them there in the order the steps add them).
        val v1 = setOf(
            "assets", "unassigned_tags", "retired_codes", "meters", "meter_readings", "maintenance_tasks",
            "task_triggers", "service_records", "asset_specs", "entitlements", "app_meta", "change_log", "sync_peers",
        )
        val old = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        // Sorting type descending puts tables before indexes, so an index is only created once its
        // table exists.
        StoreRig.rows(fresh, "SELECT type, tbl_name, sql FROM sqlite_master WHERE sql IS NOT NULL ORDER BY type DESC") {
            Triple(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!)
        }.filter { it.second in v1 }.forEach { (type, _, sql) ->
            val ddl = if (type == "table" && "\n, " in sql) sql.substringBefore("\n, ") + "\n)" else sql
            old.execute(null, ddl, 0)
        }
        // The label has spaces around it so the test can see it trimmed when the store opens.
        old.execute(null, """
            INSERT INTO assets(id, short_code, name, location_label, created_at, updated_at, updated_hlc)
            VALUES ('a1', 'KX7P2Q', 'Mower', ' Garage ', '2020-01-01T00:00:00Z', '2020-01-01T00:00:00Z', '000001577836800000-000000-old')
        """.trimIndent(), 0)

        // Runs each migration step from version 1 up to the current schema version.
        AssetlogDatabase.Schema.migrate(old, 1, AssetlogDatabase.Schema.version)

        // Maps each object name, leaving out SQLite's own, to its column rows, or to an empty list
        // for anything that is not a table. Equal maps therefore mean the same objects with the
        // same column order, types, nullability, defaults and keys.
        fun shape(driver: SqlDriver) =
            StoreRig.rows(driver, "SELECT type, name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' ORDER BY name") {
                it.getString(0)!! to it.getString(1)!!
            }.associate { (type, name) ->
                name to if (type != "table") emptyList() else StoreRig.rows(driver, "PRAGMA table_info(\"$name\")") {
                    // table_info columns 1 to 5 are name, declared type, notnull, default value
                    // and primary-key position.
                    listOf(it.getString(1), it.getString(2), it.getLong(3), it.getString(4), it.getLong(5)).joinToString()
                }
            }
        assertEquals(shape(fresh), shape(old))

        // Opening the store links the old free-text label to a location of that name.
        val store = StoreRig.store(StoreRig.TestClock(), old)
        // single() also fails if the migration produced or kept any asset besides the mower.
        val mower = store.assets.list().single()
        assertEquals("Garage", mower.locationLabel)
        assertEquals(store.locations.get("Garage")?.id, mower.locationId)
    }
}
