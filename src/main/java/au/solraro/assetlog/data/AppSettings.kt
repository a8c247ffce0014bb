package au.solraro.assetlog.data

/**
 * Workspace-wide preferences stored as meta key/value entries.
 */
class AppSettings(private val store: AssetlogStore) {
    fun currency(): LocalCurrency {
        val code = store.database.metaQueries.getMeta(META_CURRENCY).executeAsOneOrNull()
        // A missing or unrecognised stored code falls back to AUD.
        return code?.let { c -> LocalCurrency.entries.find { it.code == c } } ?: LocalCurrency.AUD
    }

    fun setCurrency(currency: LocalCurrency) {
        store.database.metaQueries.putMeta(META_CURRENCY, currency.code)
    }

    /**
     * Whether summed valuations are shown. Hidden unless the stored
     * value is exactly "true".
     */
    fun showsTotalValue(): Boolean =
        store.database.metaQueries.getMeta(META_SHOW_TOTAL_VALUE).executeAsOneOrNull() == "true"

    fun setShowsTotalValue(shows: Boolean) {
        // Booleans are stored as "true"/"false", matching the exact "true" comparison in
        // showsTotalValue.
        store.database.metaQueries.putMeta(META_SHOW_TOTAL_VALUE, shows.toString())
    }

    private companion object {
        const val META_CURRENCY = "currency"
        const val META_SHOW_TOTAL_VALUE = "show_total_value"
    }
}
