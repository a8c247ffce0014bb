package au.solraro.assetlog.android

/**
 * Parses what's typed into a money field. Accepts `1200`, `1,200.50`, or `$49.99`. Returns
 * `null` for blank input, [INVALID] (negative) for anything that isn't a valid amount.
 */
object AmountInput {

    const val INVALID = -1.0

    fun parse(text: String): Double? {
        val cleaned = text.filterNot { it == '$' || it == ',' || it.isWhitespace() }
        if (cleaned.isEmpty()) return null
        val value = cleaned.toDoubleOrNull()
        // NaN fails both comparisons, and "Infinity" or an overflowing value exceeds MAX_VALUE, so
        // each returns INVALID.
        return if (value != null && value >= 0.0 && value <= Double.MAX_VALUE) value else INVALID
    }
}
