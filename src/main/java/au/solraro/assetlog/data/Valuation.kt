/*
 * Holds one priced estimate for an asset, with its sources, confidence and derived date values.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.scan.ScanConfidence
import au.solraro.assetlog.scan.ScanSource

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/** A valuation point for an asset. */
data class Valuation(
    val id: String,
    val assetId: String,
    val kind: ValuationKind,
    val priceLow: Double?,
    val priceHigh: Double?,
    val currency: String?,
    val basis: String?,
    val confidence: ScanConfidence,
    val sources: List<ScanSource>,
    val hasEvidence: Boolean,
    val valuedOn: LocalDate,
    val createdAt: Instant,
) {
    /**
     * Recomputed on each read as valuedOn's ISO-8601 text.
     */
    val valuedOnIso: String get() = valuedOn.toString()
    /**
     * Milliseconds since the Unix epoch, recomputed on each read.
     */
    val createdAtMillis: Long get() = createdAt.toEpochMilliseconds()
}
