package au.solraro.assetlog.billing

/**
 * Whether a new asset may be added at the caller's current limit.
 */
enum class AddResult {
    /** Within the limit. */
    ALLOWED,

    /** At or over the limit, and a plan band could make room. */
    NEEDS_PLAN,

    /** Adding would go beyond [AssetPlans.MAX_ASSETS]; no plan helps. */
    OVER_MAXIMUM,
}
