package au.solraro.assetlog.data

import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Meter_readings
import au.solraro.assetlog.db.Meters
import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.scheduling.ReadingCheck
import au.solraro.assetlog.scheduling.ReadingRules
import au.solraro.assetlog.scheduling.StoredReading
import kotlin.time.Instant

fun Meters.toModel() = Meter(id, asset_id, MeterType.valueOf(meter_type), MeterUnit.fromCode(unit), label, is_primary != 0L, Timestamps.parse(created_at))
/**
 * Stored flags are Longs, and any nonzero value reads as true. valueOf throws if the stored source
 * name matches no entry.
 */
fun Meter_readings.toModel() = MeterReading(id, meter_id, value_, offset_value, is_replacement != 0L, Timestamps.parse(recorded_at), ReadingSource.valueOf(source), note)

/**
 * Meters and their readings, stored per asset.
 *
 * Every write goes through the store's change writer, which records the change for sync
 * alongside the row it touches.
 */
class MeterRepository(private val store: AssetlogStore) {

    private val q = store.database.metersQueries

    /**
     * Add a meter to an asset.
     *
     * The first meter on an asset becomes primary, because nothing else could be. Making
     * a second one primary demotes the existing primary in the same write, so two
     * never exist at once.
     */
    fun addMeter(
        assetId: String,
        unit: MeterUnit,
        label: String? = null,
        isPrimary: Boolean = false,
    ): Meter {
        if (store.database.assetsQueries.assetById(assetId).executeAsOneOrNull() == null) {
            throw IllegalArgumentException("Asset $assetId not found")
        }
        val existing = meters(assetId)
        val primary = isPrimary || existing.isEmpty()

        val id = Ids.newId()
        val now = store.nowText()

        store.writer.write {
            // Demoting the old primary happens in the same write as the insert, so there is never
            // a moment with two primaries.
            if (primary) existing.filter { it.isPrimary }.forEach { unsetPrimary(it.id, now) }

            // The change is recorded first, and its hlc is stored on the row it describes.
            val hlc = change(TABLE, id, ChangeOp.INSERT, mapOf(
                "asset_id" to assetId,
                "meter_type" to unit.type.name,
                "unit" to unit.code,
                "label" to label.clean(),
                "is_primary" to primary.toLong(),
                "created_at" to now,
                "updated_at" to now,
            ))
            q.insertMeter(
                id,
                assetId,
                unit.type.name,
                unit.code,
                label.clean(),
                primary.toLong(),
                now,
                now,
                hlc,
            )
        }
        // Read back after the write, so the returned meter reflects the stored primary flag.
        return requireNotNull(get(id))
    }

    /** Make [meterId] the primary meter; the previous one lets go in the same write. */
    fun setPrimary(meterId: String) {
        val meter = get(meterId) ?: throw IllegalArgumentException("Meter $meterId not found")
        val now = store.nowText()

        store.writer.write {
            // The target meter is excluded here, so a meter that is already primary is not demoted
            // and then promoted again.
            meters(meter.assetId)
                .filter { it.isPrimary && it.id != meterId }
                .forEach { unsetPrimary(it.id, now) }

            val hlc =
                change(
                    TABLE,
                    meterId,
                    ChangeOp.UPDATE,
                    mapOf("is_primary" to 1L, "updated_at" to now),
                )
            q.setMeterPrimary(1, now, hlc, meterId)
        }
    }

    /**
     * Remove a meter and all of its readings.
     *
     * Its tasks are detached from the meter rather than removed.
     *
     * If this was the primary, the next meter along inherits it, rather than leaving the
     * asset with meters and no primary.
     */
    fun remove(meterId: String) {
        val meter = get(meterId) ?: throw IllegalArgumentException("Meter $meterId not found")
        val now = store.nowText()

        store.writer.write {
            // Detaching the tasks happens in the same write as the tombstones, so tasks never
            // point at a removed meter.
            with(store.tasks) { detachMeter(meterId, now) }

            // Each reading is tombstoned and its deletion recorded along with the meter's.
            q.readingsForMeter(meterId).executeAsList().forEach { row ->
                q.tombstoneReading(
                    now,
                    change("meter_readings", row.id, ChangeOp.DELETE, emptyMap()),
                    row.id,
                )
            }
            q.tombstoneMeter(
                now,
                now,
                change(TABLE, meterId, ChangeOp.DELETE, emptyMap()),
                meterId,
            )

            if (meter.isPrimary) {
                // Runs after the meter is tombstoned, so the lookup reflects its removal. With no
                // meters left, the asset ends up with no primary.
                meters(meter.assetId).firstOrNull()?.let { next ->
                    val hlc = change(TABLE, next.id, ChangeOp.UPDATE, mapOf(
                        "is_primary" to 1L,
                        "updated_at" to now,
                    ))
                    q.setMeterPrimary(1, now, hlc, next.id)
                }
            }
        }
    }

    /** A reading's value formatted with its meter's unit, or null when the reading doesn't exist. */
    internal fun readingText(readingId: String): String? =
        q.readingWithUnit(readingId).executeAsOneOrNull()?.let { ServiceText.amount(it.value_, it.unit) }

    /**
     * Change a meter's unit.
     *
     * Only to a unit of the same meter type, and not once there are readings, since the
     * stored readings are not converted.
     */
    fun setUnit(meterId: String, unit: MeterUnit) {
        val meter = get(meterId) ?: throw IllegalArgumentException("Meter $meterId not found")
        if (unit.type != meter.type) {
            throw IllegalArgumentException("A meter can only switch between kilometres and miles")
        }
        // Stored readings keep their recorded values, so switching the unit would silently change
        // what they mean.
        if (readings(meterId).isNotEmpty()) {
            throw IllegalArgumentException("This meter has readings, so its unit can't change")
        }

        val now = store.nowText()
        store.writer.write {
            val hlc = change(
                TABLE,
                meterId,
                ChangeOp.UPDATE,
                mapOf("unit" to unit.code, "updated_at" to now),
            )
            q.setMeterUnit(unit.code, now, hlc, meterId)
        }
    }

    fun get(meterId: String): Meter? = q.meterById(meterId).executeAsOneOrNull()?.toModel()

    fun meters(assetId: String): List<Meter> = q.metersForAsset(assetId).executeAsList().map { it.toModel() }

    /** The readings, in chronological order. */
    fun readings(meterId: String): List<MeterReading> = q.readingsForMeter(meterId).executeAsList().map { it.toModel() }

    /** The last of the meter's readings, or null when it has none. */
    fun latestReading(meterId: String): MeterReading? = readings(meterId).lastOrNull()

    /** Log a reading, running it through [checkReading] first. */
    fun logReading(
        meterId: String,
        value: Double,
        recordedAt: Instant = store.now(),
        isReplacement: Boolean = false,
        confirmed: Boolean = false,
        note: String? = null,
        source: ReadingSource = ReadingSource.MANUAL,
    ): LogReadingResult {
        if (get(meterId) == null) throw IllegalArgumentException("Meter $meterId not found")
        val existing = readings(meterId)

        // Rejected and NeedsConfirmation return without writing anything. Only Accepted stores the
        // reading.
        when (val check = checkReading(existing, value, recordedAt, isReplacement, confirmed)) {
            is ReadingCheck.Rejected ->
                return LogReadingResult.Rejected(
                    check.reason,
                    check.conflicting?.let { c -> existing.first { it.id == c.id } },
                )

            is ReadingCheck.NeedsConfirmation ->
                return LogReadingResult.NeedsConfirmation(check.increase, check.expectedIncrease)

            is ReadingCheck.Accepted -> {
                val id = store.writer.write {
                    insertReading(
                        meterId,
                        value,
                        check.offset,
                        isReplacement,
                        recordedAt,
                        source,
                        note,
                    )
                }
                // Read back after the write so the result carries the stored fields.
                return LogReadingResult.Logged(readings(meterId).first { it.id == id })
            }
        }
    }

    /** A single reading, or null when it doesn't exist. */
    fun reading(readingId: String): MeterReading? =
        q.readingById(readingId).executeAsOneOrNull()?.toModel()

    /**
     * Fix a reading that was mis-entered.
     *
     * The new value is checked against the meter's other readings, just as a new reading
     * would be.
     */
    fun updateReading(
        readingId: String,
        value: Double,
        recordedAt: Instant,
        confirmed: Boolean = false,
    ): LogReadingResult {
        val old = reading(readingId) ?: throw IllegalArgumentException("Reading $readingId not found")

        val history = readings(old.meterId)
        // The reading being fixed is left out, so it is not checked against its own old value. It
        // keeps its original replacement flag.
        val others = history.filter { it.id != readingId }
        when (val check = checkReading(others, value, recordedAt, old.isReplacement, confirmed)) {
            is ReadingCheck.Rejected ->
                return LogReadingResult.Rejected(
                    check.reason,
                    check.conflicting?.let { c -> others.first { it.id == c.id } },
                )

            is ReadingCheck.NeedsConfirmation ->
                return LogReadingResult.NeedsConfirmation(check.increase, check.expectedIncrease)

            is ReadingCheck.Accepted -> {
                val now = store.nowText()
                // Formatted once so the change record and the row hold the same text.
                val at = Timestamps.format(recordedAt)

                store.writer.write {
                    val hlc =
                        change(
                            "meter_readings",
                            readingId,
                            ChangeOp.UPDATE,
                            mapOf("value" to value, "offset_value" to check.offset, "recorded_at" to at),
                        )
                    q.updateReading(value, check.offset, at, hlc, readingId)
                    // History was read before this write, so firstReadingChanged compares the
                    // first reading as it was against the first reading as it is now. Editing any
                    // later reading leaves the first unchanged, and the tasks are left alone.
                    firstReadingChanged(old.meterId, history, now)
                }
                return LogReadingResult.Logged(requireNotNull(reading(readingId)))
            }
        }
    }

    /**
     * Removing a reading can change which reading is first, so the history is captured before the
     * tombstone.
     */
    fun removeReading(readingId: String) {
        val reading = reading(readingId) ?: throw IllegalArgumentException("Reading $readingId not found")
        val history = readings(reading.meterId)
        val now = store.nowText()

        store.writer.write {
            q.tombstoneReading(
                now,
                change("meter_readings", readingId, ChangeOp.DELETE, emptyMap()),
                readingId,
            )
            firstReadingChanged(reading.meterId, history, now)
        }
    }

    /**
     * Tell the meter's tasks when the value of its first reading has changed.
     *
     * [before] holds the readings as they were before the change.
     */
    private fun ChangeWriter.Scope.firstReadingChanged(
        meterId: String,
        before: List<MeterReading>,
        now: String,
    ) {
        // A meter with no readings had no first reading to move. Anchoring a brand-new first
        // reading happens in insertReading instead.
        val old = before.firstOrNull() ?: return
        val fresh = q.readingsForMeter(meterId).executeAsList().firstOrNull()?.toModel()

        // Readings are compared as value plus offset. For example, a value of 1200 with an offset
        // of 300000 counts as 301200, so a replacement odometer's reading lines up with the old
        // one.
        val oldValue = old.value + old.offset
        // Null when the meter has no readings left. That never equals oldValue, so removing the
        // only reading still re-anchors the tasks, with a null value.
        val newValue = fresh?.let { it.value + it.offset }
        if (newValue != oldValue) {
            with(store.tasks) {
                reanchorFirstReading(
                    meterId,
                    oldValue,
                    newValue,
                    now,
                )
            }
        }
    }

    /** Run a reading through [ReadingRules] against the readings already stored. */
    internal fun checkReading(
        existing: List<MeterReading>,
        value: Double,
        recordedAt: Instant,
        isReplacement: Boolean,
        confirmed: Boolean,
    ): ReadingCheck {
        val stored = existing.map {
            StoredReading(it.id, it.value, it.offset, it.isReplacement, it.recordedAt)
        }
        return ReadingRules.check(
            existing = stored,
            value = value,
            recordedAt = recordedAt,
            isReplacement = isReplacement,
            confirmed = confirmed,
            now = store.now(),
            thresholds = store.due.engine.thresholds,
        )
    }

    /** Record one reading, with an offset carrying any odometer replacement. */
    internal fun ChangeWriter.Scope.insertReading(
        meterId: String,
        value: Double,
        offset: Double,
        isReplacement: Boolean,
        recordedAt: Instant,
        source: ReadingSource,
        note: String?,
    ): String {
        val id = Ids.newId()
        val now = store.nowText()
        val at = Timestamps.format(recordedAt)
        // Checked before the insert below, so this is true only for the meter's first reading.
        val first = q.readingsForMeter(meterId).executeAsList().isEmpty()

        val hlc = change(
            "meter_readings",
            id,
            ChangeOp.INSERT,
            mapOf(
                "meter_id" to meterId,
                "value" to value,
                "offset_value" to offset,
                "is_replacement" to isReplacement.toLong(),
                "recorded_at" to at,
                "source" to source.name,
                "note" to note.clean(),
                "created_at" to now,
            ),
        )
        q.insertReading(
            id,
            meterId,
            value,
            offset,
            isReplacement.toLong(),
            at,
            source.name,
            note.clean(),
            now,
            hlc,
        )

        // The first reading on a meter anchors the meter's tasks.
        if (first) {
            with(store.tasks) {
                // Anchors on value plus offset, the same total that firstReadingChanged compares
                // against.
                anchorFirstReading(meterId, value + offset, now)
            }
        }
        return id
    }

    private fun ChangeWriter.Scope.unsetPrimary(
        meterId: String,
        now: String,
    ) {
        val hlc =
            change(
                TABLE,
                meterId,
                ChangeOp.UPDATE,
                mapOf("is_primary" to 0L, "updated_at" to now),
            )
        q.setMeterPrimary(0, now, hlc, meterId)
    }

    private companion object {
        const val TABLE = "meters"
    }
}
