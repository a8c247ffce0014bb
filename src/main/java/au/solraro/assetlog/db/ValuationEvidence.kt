package au.solraro.assetlog.db

/** The stored evidence bytes for a valuation, or null. */
data class ValuationEvidence(
    val evidence: ByteArray?,
)
