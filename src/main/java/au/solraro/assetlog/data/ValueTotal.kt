package au.solraro.assetlog.data

/** Portfolio value built from **current** valuations only. Approximate by nature. */
data class ValueTotal(
    val low: Double,
    val high: Double,
    /** Assets with a current, costable valuation (converted or same-currency). */
    val valuedCount: Int,
    /** All current assets, valued or not. */
    val assetCount: Int,
    val currency: String,
    /** Valuations converted via the rate. */
    val convertedCount: Int = 0,
) {
    /**
     * A valuation with no currency is taken to be in the target currency.
     */
    val middle: Double get() = (low + high) / 2.0
    val isApproximate: Boolean get() = high != low
    val hasValue: Boolean get() = valuedCount > 0

    companion object {
        /**
         * A valuation is costed only when it can be expressed in [currency]:
         * in the same currency, or converted via [rate] — a home-currency-per-unit
         * rate for the valuation's own currency — and a valuation in a third
         * currency with no known rate is omitted (and not counted).
         */
        fun of(
            currents: List<Valuation?>,
            currency: String,
            rate: (String) -> Double? = { null },
        ): ValueTotal {
            var low = 0.0
            var high = 0.0
            var valued = 0
            var converted = 0
            for (v in currents) {
                if (v == null) continue
                val c = v.currency ?: currency
                val factor = when {
                    c == currency -> 1.0
                    else -> rate(c) ?: continue
                }
                // Low falls back to high. A valuation with neither price is skipped and not
                // counted as valued.
                val l = v.priceLow ?: v.priceHigh ?: continue
                low += l * factor
                // A single price counts at both ends. For example, a low of 100 alone at rate 0.5
                // adds 50 to both low and high.
                high += (v.priceHigh ?: l) * factor
                valued++
                if (c != currency) converted++
            }
            // assetCount is the full list size, so it includes nulls and skipped valuations.
            return ValueTotal(low, high, valued, currents.size, currency, converted)
        }
    }
}
