/*
 * Keeps the valuation history of each asset. AI scans and collector-entered figures go through the
 * private insert, edits go through update, and deletions go through tombstone. Each of those
 * writes runs inside store.writer.write, where change records a change row and returns an hlc that
 * is stored on the valuation row itself. Reads go through list, which maps query rows to Valuation
 * via toModel. current, currentFigure, total and the id filters all rely on currentOf to pick one
 * valuation per asset. Sources are stored as a JSON array of title/url objects, encoded and
 * decoded in the companion.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.ValuationsForAsset
import au.solraro.assetlog.scan.AssetScan
import au.solraro.assetlog.scan.ScanConfidence
import au.solraro.assetlog.scan.ScanSource
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Valuations — an asset's value over time. Every mutation also writes a change row.
 */
class ValuationRepository(private val store: AssetlogStore) {
    private val q = store.database.valuationsQueries

    /** Record an AI assessment; returns null when the scan produced no price. */
    fun record(assetId: String, scan: AssetScan): Valuation? {
        // A scan without a price writes nothing, and no change row is recorded.
        if (!scan.hasPrice) return null
        // The scan's own currency wins; the collector's settings currency is used only when the
        // scan gives none.
        val currency = scan.currency ?: store.settings.currency().code
        return insert(
            assetId,
            ValuationKind.AI,
            scan.priceLow,
            scan.priceHigh,
            currency,
            scan.priceBasis,
            scan.confidence,
            scan.sources,
            evidence = null,
            valuedOn = null,
        )
    }

    /** Record a value the collector entered themselves, optionally with photo evidence. */
    fun recordManual(assetId: String, value: Double, source: String?, evidence: ByteArray?, valuedOn: LocalDate? = null): Valuation {
        // A manual figure is a single value, so it is stored below as both the low and high of the
        // range, with HIGH confidence and no sources.
        require(value >= 0) { "Value can't be negative" }
        // Backdating is allowed; a date in the future isn't.
        require(valuedOn == null || valuedOn <= store.today()) { "Valuation date can't be in the future" }
        // Evidence is optional; when it is present, it must pass both checks before anything is
        // written.
        if (evidence != null) {
            require(evidence.isJpeg()) { "Photo must be a JPEG image" }
            // At most 2 MiB.
            require(evidence.size <= PhotoRepository.MAX_BYTES) { "Photo is too large" }
        }
        return insert(
            assetId,
            ValuationKind.MANUAL,
            low = value,
            high = value,
            currency = store.settings.currency().code,
            basis = source.clean(),
            confidence = ScanConfidence.HIGH,
            sources = emptyList(),
            evidence = evidence,
            valuedOn = valuedOn,
        )
    }

    /**
     * Amend a valuation in place. The evidence photo is left as it is.
     */
    fun update(id: String, low: Double, high: Double?, basis: String?, valuedOn: LocalDate): Valuation {
        // All checks run before the lookup, so invalid input fails without touching the database.
        require(low >= 0) { "Value can't be negative" }
        require(high == null || high >= low) { "The top of the range can't be below the bottom" }
        require(valuedOn <= store.today()) { "Valuation date can't be in the future" }

        // The asset id is needed only to re-read the list after the write.
        val assetId = q.valuationAsset(id).executeAsOneOrNull()
            ?: throw IllegalArgumentException("Valuation $id not found")
        val now = store.nowText()
        // A missing top of the range collapses it to one value, e.g. low 50 and high null store 50
        // and 50.
        val finalHigh = high ?: low
        val finalBasis = basis.clean()
        val date = valuedOn.toString()
        store.writer.write {
            // The change row carries the same values as the row update, including updated_at, so
            // both describe one edit.
            val hlc = change(
                table = TABLE,
                rowId = id,
                op = ChangeOp.UPDATE,
                fields = mapOf(
                    "price_low" to low,
                    "price_high" to finalHigh,
                    "basis" to finalBasis,
                    "valued_on" to date,
                    "updated_at" to now,
                ),
            )
            q.updateValuation(low, finalHigh, finalBasis, date, now, hlc, id)
        }
        // The row is re-read, so the caller gets it exactly as stored; first throws if the id is
        // not among the asset's listed valuations.
        return list(assetId).first { it.id == id }
    }

    fun list(assetId: String): List<Valuation> = q.valuationsForAsset(assetId).executeAsList().map { it.toModel() }

    /**
     * Re-reads the whole history on each call, and each of the id filters below calls it once per
     * asset.
     */
    fun current(assetId: String): Valuation? = currentOf(list(assetId))

    /** The current value, converted to the collector's own currency where a rate is known. */
    fun currentFigure(assetId: String): ValueFigure? {
        val valuation = current(assetId) ?: return null
        // A missing low falls back to the high; with neither price there is no figure.
        val low = valuation.priceLow ?: valuation.priceHigh ?: return null
        val high = valuation.priceHigh ?: low
        // A null result means no conversion was made, and the original amounts and currency are
        // kept.
        val converted = store.rates.inSettingsCurrency(low, high, valuation.currency)

        val realLow = converted?.low ?: low
        val realHigh = converted?.high ?: high
        // The amount is the rounded midpoint, e.g. 100 to 200 gives 150. The figure is approximate
        // when the range is wide or a conversion happened, so a single value of 80 with no
        // conversion is exact.
        return ValueFigure(
            amount = kotlin.math.round((realLow + realHigh) / 2.0),
            currency = converted?.currency ?: (valuation.currency ?: store.settings.currency().code),
            isApproximate = realLow != realHigh || converted != null,
        )
    }

    /**
     * What a set of assets is worth in the collector's own currency, converting with the rates on file.
     */
    fun total(assetIds: List<String>): ValueTotal {
        val target = store.settings.currency().code
        // Unvalued assets contribute null here; the lambda maps each source currency code to its
        // rate into the target, or null when none is on file.
        return ValueTotal.of(assetIds.map { current(it) }, target) { store.rates.rate(it, target)?.value }
    }

    /** The assets whose current valuation came from the AI. */
    fun aiValuedIds(assetIds: List<String>): List<String> =
        assetIds.filter { current(it)?.kind == ValuationKind.AI }

    fun unvaluedIds(assetIds: List<String>): List<String> =
        assetIds.filter { current(it) == null }

    /**
     * Only the photo bytes are loaded; list exposes just hasEvidence.
     */
    fun evidence(id: String): ByteArray? = q.valuationEvidence(id).executeAsOneOrNull()?.evidence

    fun remove(id: String) {
        val now = store.nowText()
        // Removal is a tombstone, not a delete: the row gets deleted_at and a DELETE change.
        store.writer.write { tombstone(id, now) }
    }

    /** Tombstone every valuation of an asset, as part of removing the asset. */
    internal fun ChangeWriter.Scope.removeAll(assetId: String, now: String) {
        // Must run inside an existing writer scope, so the valuation tombstones share the asset
        // removal's write.
        q.valuationsForAsset(assetId).executeAsList().forEach { tombstone(it.id, now) }
    }

    /**
     * The DELETE change carries no fields; its hlc is stored on the tombstoned row.
     */
    private fun ChangeWriter.Scope.tombstone(id: String, now: String) {
        q.tombstoneValuation(
            deleted_at = now,
            updated_at = now,
            hlc = change(TABLE, id, ChangeOp.DELETE, emptyMap()),
            id = id,
        )
    }

    private fun insert(
        assetId: String,
        kind: ValuationKind,
        low: Double?,
        high: Double?,
        currency: String,
        basis: String?,
        confidence: ScanConfidence,
        sources: List<ScanSource>,
        evidence: ByteArray?,
        valuedOn: LocalDate?,
    ): Valuation {
        // Fails before an id is made or anything is written when the asset is missing.
        store.assets.get(assetId) ?: throw IllegalArgumentException("Asset $assetId not found")
        val id = Ids.newId()
        val now = store.nowText()
        // With no date given, the valuation is dated today.
        val date = (valuedOn ?: store.today()).toString()
        // Encoded once, so the change row and the valuation row hold the same text.
        val encodedSources = encodeSources(sources)
        store.writer.write {
            // The change row records the evidence size, not the photo bytes, which go only into
            // the valuation row.
            val hlc = change(
                table = TABLE,
                rowId = id,
                op = ChangeOp.INSERT,
                fields = mapOf(
                    "asset_id" to assetId,
                    "kind" to kind.name,
                    "price_low" to low,
                    "price_high" to high,
                    "currency" to currency,
                    "basis" to basis,
                    "confidence" to confidence.name,
                    "sources" to encodedSources,
                    "evidence_size" to evidence?.size?.toLong(),
                    "valued_on" to date,
                    "created_at" to now,
                    "updated_at" to now,
                ),
            )
            q.insertValuation(
                id = id,
                asset_id = assetId,
                kind = kind.name,
                price_low = low,
                price_high = high,
                currency = currency,
                basis = basis,
                confidence = confidence.name,
                sources = encodedSources,
                evidence = evidence,
                valued_on = date,
                created_at = now,
                updated_at = now,
                hlc = hlc,
            )
        }
        // Re-reads the history so the returned model has parsed dates and the has_evidence flag as
        // stored.
        return list(assetId).first { it.id == id }
    }

    /**
     * valueOf throws IllegalArgumentException if a stored kind or confidence name matches no enum
     * constant.
     */
    private fun ValuationsForAsset.toModel() = Valuation(
        id = id,
        assetId = asset_id,
        kind = ValuationKind.valueOf(kind),
        priceLow = price_low,
        priceHigh = price_high,
        currency = currency,
        basis = basis,
        confidence = ScanConfidence.valueOf(confidence),
        sources = decodeSources(sources),
        hasEvidence = has_evidence,
        valuedOn = Timestamps.parseDate(valued_on),
        createdAt = Timestamps.parse(created_at),
    )

    companion object {
        private const val TABLE = "asset_valuations"

        /** The first manual valuation in the history, otherwise the first valuation of any kind. */
        fun currentOf(history: List<Valuation>): Valuation? =
            history.firstOrNull { it.kind == ValuationKind.MANUAL } ?: history.firstOrNull()

        private fun encodeSources(sources: List<ScanSource>): String =
            buildJsonArray {
                sources.forEach { source ->
                    add(buildJsonObject {
                        // A missing title is written as JSON null, so every entry has both keys;
                        // an empty list encodes as [].
                        put("title", source.title?.let(::JsonPrimitive) ?: JsonNull)
                        put("url", JsonPrimitive(source.url))
                    })
                }
            }.toString()

        // Lenient by design: entries that are not objects or lack a url are dropped, e.g.
        // [{"title":null,"url":"u"}, 3] yields one source with a null title.
        private fun decodeSources(text: String): List<ScanSource> {
            return try {
                Json.parseToJsonElement(text).jsonArray.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    val url = obj["url"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val title = obj["title"]?.jsonPrimitive?.contentOrNull
                    ScanSource(title = title, url = url)
                }
            } catch (_: Throwable) {
                emptyList()
            }
        }
    }
}
