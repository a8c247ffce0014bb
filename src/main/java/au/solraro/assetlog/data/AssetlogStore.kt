package au.solraro.assetlog.data

import app.cash.sqldelight.db.SqlDriver

import au.solraro.assetlog.core.Hlc
import au.solraro.assetlog.core.HlcClock
import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.AssetlogDatabase

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The single persistence facade the UI talks to.
 *
 * Collects the domain objects and owns the shared [ChangeWriter].
 *
 * [deviceId] is persisted in the `meta` table; the last HLC and the member id
 * are read back from it at open.
 */
class AssetlogStore(
    internal val driver: SqlDriver,
    val clock: Clock = Clock.System,
    val timeZone: TimeZone = TimeZone.currentSystemDefault(),
) {
    val database: AssetlogDatabase = AssetlogDatabase(driver)
    val deviceId: String
    internal val writer: ChangeWriter

    init {
        // `foreign_keys` is a per-connection SQLite PRAGMA, so enforce it on
        // every store open.
        driver.execute(null, "PRAGMA foreign_keys = ON", 0)

        // The device id is created only on the first open and stored, so it stays the same on
        // every later open.
        deviceId = database.metaQueries.getMeta(META_DEVICE_ID).executeAsOneOrNull()
            ?: Ids.newId().also { database.metaQueries.putMeta(META_DEVICE_ID, it) }

        // Seeding the clock with the last stored HLC lets it continue from that value; on a first
        // open `last` is null.
        val hlcClock = HlcClock(
            deviceId = deviceId,
            wallClockMs = { clock.now().toEpochMilliseconds() },
            last = database.metaQueries.getMeta(META_HLC_LAST).executeAsOneOrNull()?.let { Hlc.parse(it) },
        )
        // `memberId` stays null until a member id has been stored under [META_MEMBER_ID].
        writer = ChangeWriter(
            database = database,
            driver = driver,
            deviceId = deviceId,
            clock = hlcClock,
            memberId = database.metaQueries.getMeta(META_MEMBER_ID).executeAsOneOrNull(),
        )
    }

    /**
     * Each repository is built on first use and shares this store's database and writer.
     */
    val assets: AssetRepository by lazy { AssetRepository(this) }
    val meters: MeterRepository by lazy { MeterRepository(this) }
    val tasks: TaskRepository by lazy { TaskRepository(this) }
    val specs: SpecRepository by lazy { SpecRepository(this) }
    val photos: PhotoRepository by lazy { PhotoRepository(this) }
    val recordPages: RecordPageRepository by lazy { RecordPageRepository(this) }
    val valuations: ValuationRepository by lazy { ValuationRepository(this) }
    val components: ComponentRepository by lazy { ComponentRepository(this) }
    val locations: LocationRepository by lazy { LocationRepository(this) }
    val due: DueService by lazy { DueService(this) }
    val servicing: Servicing by lazy { Servicing(this) }
    val settings: AppSettings by lazy { AppSettings(this) }
    val rates: ExchangeRates by lazy { ExchangeRates(this) }

    /** The backup seam. */
    val backup: Backup by lazy { Backup(this) }

    /** The local apply for a joint plan. */
    val merge: Merge by lazy { Merge(this) }

    /** The household lifecycle. */
    val household: Household by lazy { Household(this) }

    /** The members of the current household. */
    val people: PeopleRepository by lazy { PeopleRepository(this) }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the lazy
     * properties and the first init; placed earlier, `locations` or `writer` would not yet be set.
     */
    init {
        // Runs after the lazy delegates above exist; done on every open.
        locations.adoptLabels()
    }

    /** The current instant from [clock]. */
    internal fun now(): Instant = clock.now()

    /** The current instant as text, formatted by [Timestamps]. */
    internal fun nowText(): String = Timestamps.format(clock.now())

    /**
     * The calendar date depends on [timeZone], so the same instant can give different dates in
     * different zones.
     */
    internal fun today(): LocalDate =
        clock.now().toLocalDateTime(timeZone).date

    companion object {
        const val META_DEVICE_ID = "device_id"
        const val META_HLC_LAST = "hlc_last"

        /** The `meta` key under which this household's own member id is stored. */
        const val META_MEMBER_ID = "member_id"
    }
}
