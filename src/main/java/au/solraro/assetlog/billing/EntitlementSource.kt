package au.solraro.assetlog.billing

/**
 * BETA's limit equals the top paid band, 1000.
 */
enum class EntitlementSource {
    /** Nothing bought; the free allowance of [AssetPlans.FREE_ASSETS] applies. */
    FREE,

    /** A live subscription. The band sits on the [Entitlement], not here. */
    STORE,

    /** A test build, unlocked up to [AssetPlans.MAX_ASSETS]. */
    BETA,
}
