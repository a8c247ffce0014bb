/*
 * AssetRepository creates, edits, archives, deletes and looks up asset rows. Each edit runs inside
 * one store.writer.write block: it first records the change (whose result is the hlc stored on the
 * row), then runs the SQL write. Before writing, create and update trim and check the input, reuse
 * any category spelling already in use and resolve a location. Delete tombstones every dependent
 * row before the asset itself and then retires its short code. Reads map rows through toModel,
 * using location paths looked up once per call.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.core.LocationPath
import au.solraro.assetlog.core.ShortCode
import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Assets
import kotlin.time.Instant

class AssetRepository(private val store: AssetlogStore) {
    /**
     * Asset queries and meta queries (short codes) come from the same database that store.writer
     * writes to.
     */
    private val q = store.database.assetsQueries
    private val meta = store.database.metaQueries

    fun create(input: AssetInput): Asset {
        // Validation runs first, so the spelling lookup compares the trimmed category; exceptId is
        // null because a new asset has no row of its own to skip.
        val clean = withExistingSpelling(validated(input), exceptId = null)
        val id = Ids.newId()
        val now = store.nowText()
        store.writer.write {
            // The short code is drawn inside the write block, just before the insert that claims
            // it.
            val shortCode = newShortCode()
            // The currency is only set when there is a price, for example 12.5 gets the current
            // settings code and a null price gets null.
            val purchaseCurrency = clean.purchasePrice?.let { store.settings.currency().code }
            val placement = placeOf(clean, now)
            // The change carries every column written below, including is_archived 0 and equal
            // created and updated times, and the returned hlc becomes the row's last insert
            // argument.
            val hlc =
                change(
                    TABLE,
                    id,
                    ChangeOp.INSERT,
                    fields(clean) + fields(
                        placement,
                    ) + mapOf(
                        "purchase_currency" to purchaseCurrency,
                        "short_code" to shortCode,
                        "is_archived" to 0L,
                        "created_at" to now,
                        "updated_at" to now,
                    ),
                )
            // These arguments are positional, so their order must match insertAsset's parameters.
            q.insertAsset(
                id,
                shortCode,
                clean.name,
                clean.category,
                clean.templateId,
                placement?.path,
                placement?.id,
                clean.make,
                clean.model,
                clean.serialNumber,
                clean.year?.toLong(),
                clean.notes,
                clean.staleReadingDays?.toLong(),
                clean.purchasePrice,
                purchaseCurrency,
                now,
                now,
                hlc,
            )
        }
        // The result is read back through get so it carries the live location path; requireNotNull
        // throws if the row cannot be read.
        return requireNotNull(get(id))
    }

    fun update(id: String, input: AssetInput): Asset {
        val clean = withExistingSpelling(validated(input), exceptId = id)
        // The current row is needed to decide the currency; a missing id throws before anything is
        // written.
        val current = get(id) ?: throw IllegalArgumentException("Asset $id not found")
        // With a stored price of 100 in currency X and settings now set to Y: a price of 100 keeps
        // X, a price of 120 takes Y, and no price clears it. If the price is unchanged but no
        // currency was stored, the settings code is used.
        val purchaseCurrency =
            when {
                clean.purchasePrice == null -> null
                clean.purchasePrice == current.purchasePrice -> current.purchaseCurrency ?: store.settings.currency().code
                else -> store.settings.currency().code
            }
        val now = store.nowText()
        store.writer.write {
            // placeOf is a ChangeWriter.Scope extension, so a typed path is ensured inside this
            // same write.
            val placement = placeOf(clean, now)
            val hlc =
                change(
                    TABLE,
                    id,
                    ChangeOp.UPDATE,
                    // updateAsset keeps the stored template, so the change does not name one.
                    fields(clean) - "template_id" + fields(placement) +
                        mapOf(
                            "purchase_currency" to purchaseCurrency,
                            "updated_at" to now,
                        ),
                )
            q.updateAsset(
                name = clean.name,
                category = clean.category,
                location_label = placement?.path,
                location_id = placement?.id,
                make = clean.make,
                model = clean.model,
                serial_number = clean.serialNumber,
                year = clean.year?.toLong(),
                notes = clean.notes,
                stale_reading_days = clean.staleReadingDays?.toLong(),
                purchase_price = clean.purchasePrice,
                purchase_currency = purchaseCurrency,
                updated_at = now,
                updated_hlc = hlc,
                id = id,
            )
        }
        return requireNotNull(get(id))
    }

    fun setArchived(id: String, archived: Boolean) {
        // An unknown id throws before any write; only the archive flag and updated_at change.
        if (get(id) == null) throw IllegalArgumentException("Asset $id not found")
        val now = store.nowText()
        store.writer.write {
            val hlc =
                change(
                    TABLE,
                    id,
                    ChangeOp.UPDATE,
                    mapOf("is_archived" to archived.toLong(), "updated_at" to now),
                )
            q.setArchived(archived.toLong(), now, hlc, id)
        }
    }

    /** Tombstone everything under the asset and retire its short code. */
    fun delete(id: String) {
        // The asset is loaded up front because its short code is needed for the retire step at the
        // end.
        val asset = get(id) ?: throw IllegalArgumentException("Asset $id not found")
        val db = store.database
        val now = store.nowText()
        store.writer.write {
            // Children are tombstoned before their parents: specs, records and their pages, task
            // triggers then tasks, meter readings then meters, then components, photos and
            // valuations.
            db.specsQueries.specsForAsset(id).executeAsList().forEach {
                db.specsQueries.tombstoneSpec(now, now, change("asset_specs", it.id, ChangeOp.DELETE, emptyMap()), it.id)
            }
            db.recordsQueries.recordsForAsset(id).executeAsList().forEach { record ->
                with(store.recordPages) { removeAll(record.id, now) }
                db.recordsQueries.tombstoneRecord(now, change("service_records", record.id, ChangeOp.DELETE, emptyMap()), record.id)
            }
            db.tasksQueries.tasksForAsset(id).executeAsList().forEach { task ->
                db.tasksQueries.triggersForTask(task.id).executeAsList().forEach {
                    db.tasksQueries.tombstoneTrigger(now, now, change("task_triggers", it.id, ChangeOp.DELETE, emptyMap()), it.id)
                }
                db.tasksQueries.tombstoneTask(now, now, change("maintenance_tasks", task.id, ChangeOp.DELETE, emptyMap()), task.id)
            }
            db.metersQueries.metersForAsset(id).executeAsList().forEach { meter ->
                db.metersQueries.readingsForMeter(meter.id).executeAsList().forEach {
                    db.metersQueries.tombstoneReading(now, change("meter_readings", it.id, ChangeOp.DELETE, emptyMap()), it.id)
                }
                db.metersQueries.tombstoneMeter(now, now, change("meters", meter.id, ChangeOp.DELETE, emptyMap()), meter.id)
            }
            with(store.components) { removeAll(id, now) }
            with(store.photos) { removeAll(id, now) }
            with(store.valuations) { removeAll(id, now) }
            // The asset row is tombstoned only after every dependent row has been handled.
            q.tombstoneAsset(now, now, change(TABLE, id, ChangeOp.DELETE, emptyMap()), id)
            // The retire change is keyed by the short code, not the asset id.
            val retireHlc =
                change("retired_codes", asset.shortCode, ChangeOp.INSERT, mapOf("retired_at" to now))
            meta.insertRetiredCode(asset.shortCode, now, retireHlc)
        }
    }

    /** Rename a category on every asset that carries it. Returns how many changed. */
    fun renameCategory(from: String, to: String): Int {
        // A blank target throws; the source name is only trimmed and is matched ignoring case.
        val target = to.clean() ?: throw IllegalArgumentException("Name is required")
        val all = list(includeArchived = true)
        // Use an existing spelling of the target if one is already in use.
        val canonical =
            if (target.equals(from.trim(), ignoreCase = true)) {
                target
            } else {
                // Otherwise the first spelling already in use is taken; renaming Boat to vehicles
                // while Vehicles exists stores Vehicles.
                all.mapNotNull { it.category }
                    .firstOrNull { it.equals(target, ignoreCase = true) }
                    ?: target
            }
        // Renaming tools to Tools over assets tagged TOOLS and Tools touches only the TOOLS one
        // and returns 1.
        val affected = all.filter {
            it.category?.equals(from.trim(), ignoreCase = true) == true && it.category != canonical
        }
        // When nothing matches, no write happens at all.
        if (affected.isEmpty()) return 0
        val now = store.nowText()
        store.writer.write {
            affected.forEach { asset ->
                val hlc = change(TABLE, asset.id, ChangeOp.UPDATE, mapOf("category" to canonical, "updated_at" to now))
                q.setCategory(canonical, now, hlc, asset.id)
            }
        }
        return affected.size
    }

    /**
     * Rename the location whose tree path is [from]. Assets keep pointing at it
     * by id, so nothing else has to move. Returns how many assets sit there.
     */
    fun renameLocation(from: String, to: String): Int {
        val name = to.clean() ?: throw IllegalArgumentException("Name is required")
        // An unknown path returns 0 rather than throwing.
        val location = store.locations.get(from) ?: return 0
        // The count includes archived assets and is taken before the save, which is keyed by the
        // old path with only the name replaced.
        val affected = list(includeArchived = true).count { it.locationId == location.id }
        store.locations.save(location.path, location.toInput().copy(name = name))
        return affected
    }

    /**
     * The location an edit points at. A picked id must exist; a typed path is
     * ensured on the location tree.
     */
    private fun ChangeWriter.Scope.placeOf(input: AssetInput, now: String): Location? =
        when {
            // A picked id wins over a typed label when both are present.
            input.locationId != null -> store.locations.byId(input.locationId)
                ?: throw IllegalArgumentException("Location ${input.locationId} not found")
            input.locationLabel != null -> with(store.locations) { ensurePath(input.locationLabel, now) }
            else -> null
        }

    // Label and id are written together so they stay in step.
    private fun fields(location: Location?): Map<String, Any?> =
        mapOf("location_label" to location?.path, "location_id" to location?.id)

    /**
     * Each call reloads the whole id-to-path map to resolve one row.
     */
    operator fun get(id: String): Asset? = q.assetById(id).executeAsOneOrNull()?.toModel(store.locations.pathsById())

    fun findByShortCode(code: String): Asset? {
        // A code that cannot be normalized returns null without running a query.
        val normalized = ShortCode.normalize(code) ?: return null
        return q.assetByShortCode(normalized).executeAsOneOrNull()?.toModel(store.locations.pathsById())
    }

    fun list(includeArchived: Boolean = false): List<Asset> {
        // Resolved once for the whole result set.
        val paths = store.locations.pathsById()
        return if (includeArchived) {
            q.allAssets().executeAsList()
        } else {
            q.activeAssets().executeAsList()
        }.map { it.toModel(paths) }
    }

    fun activeCount(): Long = q.countActiveAssets().executeAsOne()

    /** Draw a short code that is not already in use, giving up after 100 tries. */
    internal fun newShortCode(): String {
        // Each of up to 100 random candidates is checked with codeInUse, and the first with a
        // count of 0 is returned; after that, error throws IllegalStateException.
        repeat(100) {
            val candidate = ShortCode.random()
            if (meta.codeInUse(candidate).executeAsOne() == 0L) return candidate
        }
        error("Could not generate a unique short code")
    }

    private fun validated(input: AssetInput): AssetInput {
        val trimmedName = input.name.trim()
        require(trimmedName.isNotEmpty()) { "Name is required" }
        // Zero stale days is rejected, but a price of zero is accepted.
        input.staleReadingDays?.let { require(it > 0) { "staleReadingDays must be positive" } }
        input.purchasePrice?.let { require(it >= 0) { "Purchase price can't be negative" } }
        // Blank optional strings become null through clean, and the location label goes through
        // LocationPath.normalize.
        return input.copy(
            name = trimmedName,
            category = input.category.clean(),
            templateId = input.templateId.clean(),
            locationLabel = LocationPath.normalize(input.locationLabel),
            make = input.make.clean(),
            model = input.model.clean(),
            serialNumber = input.serialNumber.clean(),
            notes = input.notes.clean(),
            locationId = input.locationId.clean(),
        )
    }

    /**
     * A category equal, ignoring case, to one already used by another asset is
     * stored with that existing spelling; a new category is taken as typed.
     * Applied in both [create] and [update].
     */
    private fun withExistingSpelling(input: AssetInput, exceptId: String?): AssetInput {
        // Without a category there is nothing to match, so the input is returned as is.
        val typed = input.category ?: return input
        // Skipping exceptId keeps an asset's own old spelling from overriding it: if only this
        // asset uses tools and it is edited to Tools, Tools is stored.
        val canonical = list(includeArchived = true)
            .filter { it.id != exceptId }
            .mapNotNull { it.category }
            .firstOrNull { it.equals(typed, ignoreCase = true) }
        return input.copy(category = canonical ?: typed)
    }

    /**
     * The keys are column names; update removes template_id from this map.
     */
    private fun fields(input: AssetInput): Map<String, Any?> =
        mapOf(
            "name" to input.name,
            "category" to input.category,
            "template_id" to input.templateId,
            "make" to input.make,
            "model" to input.model,
            "serial_number" to input.serialNumber,
            "year" to input.year?.toLong(),
            "notes" to input.notes,
            "stale_reading_days" to input.staleReadingDays?.toLong(),
            "purchase_price" to input.purchasePrice,
        )

    private companion object {
        const val TABLE = "assets"
    }
}

/**
 * For example, " x " becomes x, while "   " and null both become null.
 */
internal fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Stored longs for year and stale days become Ints, any nonzero is_archived means archived, and
 * both timestamps are parsed from stored text.
 */
internal fun Assets.toModel(paths: Map<String, String>) = Asset(
    id = id,
    shortCode = short_code,
    name = name,
    category = category,
    // Prefer the live location hierarchy path. If `location_id` is null or
    // has no entry in `paths`, fall back to the stored `location_label`
    // snapshot instead of showing a blank.
    locationLabel = location_id?.let { paths[it] } ?: location_label,
    make = make,
    model = model,
    templateId = template_id,
    serialNumber = serial_number,
    year = year?.toInt(),
    notes = notes,
    staleReadingDays = stale_reading_days?.toInt(),
    purchasePrice = purchase_price,
    isArchived = is_archived != 0L,
    createdAt = Timestamps.parse(created_at),
    updatedAt = Timestamps.parse(updated_at),
    purchaseCurrency = purchase_currency,
    locationId = location_id,
)
