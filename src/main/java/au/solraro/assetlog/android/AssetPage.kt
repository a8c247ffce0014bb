package au.solraro.assetlog.android

/** The pages shown for an asset. */
enum class AssetPage {
    SERVICING,
    VALUATION,
}
