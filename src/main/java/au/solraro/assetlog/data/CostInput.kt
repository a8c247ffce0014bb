package au.solraro.assetlog.data

/**
 * A cost, in minor units, in an ISO 4217 code.
 */
data class CostInput(
    val minorUnits: Long,
    val currencyCode: String = "AUD",
) {
    init {
        // Zero is allowed; only negative amounts fail.
        require(minorUnits >= 0) { "cost must not be negative" }
        // Exactly three letters A–Z, so "aud" fails.
        require(currencyCode.length == 3 && currencyCode.all { it in 'A'..'Z' }) {
            "ISO 4217 code expected"
        }
    }
}
