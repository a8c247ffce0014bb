package au.solraro.assetlog.billing

/**
 * The tier that is switched on: a band, and where it came from.
 */
data class Entitlement(
    /** The band held; 0 for the free tier. */
    val band: Int,
    val source: EntitlementSource,
) {
    /**
     * Band 0 yields FREE_ASSETS, so the free tier allows 5.
     */
    val limit: Int get() = AssetPlans.limitFor(band)

    companion object {
        val free = Entitlement(0, EntitlementSource.FREE)

        /** Test builds get the top of the range. */
        val beta = Entitlement(AssetPlans.MAX_ASSETS, EntitlementSource.BETA)

        /** [beta] for test builds, [free] otherwise. */
        fun starting(isTestBuild: Boolean) = if (isTestBuild) beta else free

        fun fromStore(activeProductIds: Collection<String>): Entitlement {
            val band = AssetPlans.bandOwned(activeProductIds)
            // No recognised ids gives the shared free value with source FREE, never a STORE
            // entitlement on band 0.
            return if (band == 0) free else Entitlement(band, EntitlementSource.STORE)
        }
    }
}
