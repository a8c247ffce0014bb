package au.solraro.assetlog.data

import au.solraro.assetlog.db.MetaQueries
import au.solraro.assetlog.scan.ExchangeRate

/**
 * User-entered exchange rates, stored in the meta table as "value|date"
 * under a key per currency pair.
 */
class ExchangeRates(private val store: AssetlogStore) {

    private val meta: MetaQueries = store.database.metaQueries

    /** Currencies other than the settings currency that appear on purchase
     *  prices or valuations, distinct and sorted. */
    fun wanted(): List<String> {
        val local = store.settings.currency().code
        // Archived assets count too, so their currencies still get rates.
        val assets = store.assets.list(includeArchived = true)
        val fromAssets = assets
            .mapNotNull { asset ->
                asset.purchaseCurrency?.takeIf { asset.purchasePrice != null }
            }
        val fromValuations = assets
            .flatMap { asset -> store.valuations.list(asset.id) }
            .mapNotNull { it.currency }
        return (fromAssets + fromValuations)
            .filter { it != local }
            .distinct()
            .sorted()
    }

    /** Saved rate from→to, or null where none has been entered. */
    fun rate(from: String, to: String): ExchangeRate? {
        // Same currency needs no stored rate and has no date.
        if (from == to) return ExchangeRate(1.0, null)
        val raw = meta.getMeta(key(from, to)).executeAsOneOrNull() ?: return null

        // An unparsable, infinite, zero or negative stored value reads as no rate at all.
        val value = raw.substringBefore('|').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
        return value?.let {
            // With no '|' or nothing after it, the date is null.
            ExchangeRate(it, raw.substringAfter('|', "").ifEmpty { null })
        }
    }

    fun save(from: String, to: String, rate: ExchangeRate) {
        // Enforces the same rule that rate() applies when reading.
        require(rate.value.isFinite() && rate.value > 0) { "Rate must be positive" }
        meta.putMeta(
            key(from, to),
            "${rate.value}|${rate.date.orEmpty()}",
        )
    }

    /**
     * A price range converted into the settings currency when it is in another
     * currency and a rate is on file; null means no conversion applies.
     */
    fun inSettingsCurrency(low: Double?, high: Double?, currency: String?): ConvertedPrice? {
        val local = store.settings.currency().code
        if (currency == null || currency == local || (low == null && high == null)) return null
        val saved = rate(currency, local) ?: return null
        // Converted amounts are rounded to whole units, e.g. 0.65 × 100 gives 65.0.
        return ConvertedPrice(
            low?.let { Math.rint(saved.value * it) },
            high?.let { Math.rint(saved.value * it) },
            local,
            currency,
            saved,
        )
    }

    /** An amount shown in the settings currency where it can be converted, else as given. */
    fun figure(amount: Double, currency: String?): ValueFigure {
        val converted = inSettingsCurrency(amount, null, currency)
        // The flag is true only when the amount was actually converted.
        converted?.low?.let { return ValueFigure(it, converted.currency, true) }
        return ValueFigure(amount, currency ?: store.settings.currency().code, false)
    }

    /**
     * For example "rate_USD_AUD", so each direction of a pair has its own key.
     */
    private fun key(from: String, to: String) = "${META_PREFIX}${from}_$to"

    private companion object {
        const val META_PREFIX = "rate_"
    }
}
