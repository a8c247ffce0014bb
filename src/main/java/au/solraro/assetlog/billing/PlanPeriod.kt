package au.solraro.assetlog.billing

/**
 * How a band is billed.
 */
enum class PlanPeriod(val id: String) {
    /** Priced at ten months of the monthly price (see [AssetPlans.priceCents]). */
    YEARLY("yearly"),

    /**
     * This id is part of every Apple product id and is the Play base plan id.
     */
    MONTHLY("monthly"),
}
