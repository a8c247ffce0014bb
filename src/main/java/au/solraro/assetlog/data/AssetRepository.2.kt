package au.solraro.assetlog.data

import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Assets

import kotlin.time.Instant

/**
 * Trims text and returns null when the input is null, empty or only whitespace, so blank input is
 * never kept as an empty string.
 */
internal fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Maps a stored row to [Asset]; any nonzero `is_archived` counts as archived, and `paths` is keyed
 * by location id.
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
    serial = serial_number,
    year = year?.toInt(),
    notes = notes,
    staleReadingDays = stale_reading_days?.toInt(),
    purchasePrice = purchase_price,
    archived = is_archived != 0L,
    createdAt = Timestamps.parse(created_at),
    updatedAt = Timestamps.parse(updated_at),
    purchaseCurrency = purchase_currency,
    locationId = location_id,
)
