package au.solraro.assetlog.db

/** One valuation row for an asset. */
data class ValuationsForAsset(
    val id: String,
    val asset_id: String,
    val kind: String,
    val price_low: Double?,
    val price_high: Double?,
    val currency: String?,
    val basis: String?,
    val confidence: String,
    val sources: String,
    val has_evidence: kotlin.Boolean,
    val valued_on: String,
    val created_at: String,
)
