/*
 * Shared builders for the scan tests. asset gives an Asset whose category, make, model, serial
 * number, year and notes vary per test while the rest stays fixed. scan gives an expected
 * AssetScan with no name, medium confidence, a fixed price basis and no sources.
 */
package au.solraro.assetlog.scan

import au.solraro.assetlog.data.Asset
import kotlin.time.Instant

/**
 * The fixed id, code, name, location and epoch timestamps keep equality checks repeatable.
 */
internal fun asset(
    category: String? = null,
    make: String? = null,
    model: String? = null,
    serialNumber: String? = null,
    year: Int? = null,
    notes: String? = null,
) = Asset(
    id = "a1", shortCode = "ABCD1234", name = "Thing", category = category, templateId = null,
    locationLabel = "Shed", make = make, model = model, serialNumber = serialNumber, year = year,
    notes = notes, staleReadingDays = null, purchasePrice = 100.0, isArchived = false,
    createdAt = Instant.fromEpochMilliseconds(0), updatedAt = Instant.fromEpochMilliseconds(0),
)

/**
 * Tests expecting another name, basis, confidence or sources adjust this with copy.
 */
internal fun scan(
    make: String? = null,
    model: String? = null,
    summary: String? = null,
    priceLow: Double? = null,
    priceHigh: Double? = null,
    currency: String? = null,
    category: String? = null,
    serialNumber: String? = null,
    year: Int? = null,
    mismatches: List<ScanMismatch> = emptyList(),
) = AssetScan(
    name = null, category = category, make = make, model = model, serialNumber = serialNumber, year = year,
    priceLow = priceLow, priceHigh = priceHigh, currency = currency, priceBasis = "From listings.",
    confidence = ScanConfidence.MEDIUM, summary = summary, sources = emptyList(), mismatches = mismatches,
)
