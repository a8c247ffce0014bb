package au.solraro.assetlog.billing

import kotlin.math.max

/**
 * Asset-tier pricing and limits, as data.
 */
object AssetPlans {
    const val CONTACT_EMAIL = "support@assetlog.example"

    /** Assets allowed without any plan. */
    const val FREE_ASSETS = 5

    /** Above this, not even a plan helps. */
    const val MAX_ASSETS = 1000

    /** Monthly price, in cents, for each 50 assets of a band. */
    private const val MONTHLY_CENTS_PER_50 = 550

    /** A yearly plan costs this many months of the monthly price. */
    private const val MONTHS_PER_YEARLY_PRICE = 10

    const val STORE_PURCHASES_ENABLED = false

    /** How many upgrade bands [checkAdd] offers at most. */
    private const val UPGRADE_CHOICES = 3

    /** Paid asset counts, in ascending order - one product per band on each store. */
    val bands = listOf(50, 100, 200, 500, 1000)

    /** What a band allows: the band itself, but never less than [FREE_ASSETS]. */
    fun limitFor(band: Int) = max(FREE_ASSETS, band)

    /**
     * The band a user should sit on, given how many active assets they hold.
     *
     * 0 means the free allowance is enough. Null means nothing here fits: the
     * caller needs more room than the top band offers.
     */
    fun bandFor(activeCount: Int): Int? = if (activeCount <= FREE_ASSETS) {
        0
    } else {
        // The smallest band that holds them all: 51 active gives 100, and 1001 gives null.
        bands.firstOrNull { it >= activeCount }
    }

    /** Price per band and period, in cents. Band 0 (free) costs nothing. */
    fun priceCents(band: Int, period: PlanPeriod): Int {
        // Band 0 passes here (price 0) but is rejected by the product-id helpers, since the free
        // tier has no store product.
        require(band == 0 || band in bands) { "Not a band: $band" }
        // Bands are multiples of 50, so the division never truncates. Band 200: 4 × 550 = 2200
        // cents a month, and 22000 a year.
        val monthly = (band / 50) * MONTHLY_CENTS_PER_50 // $5.50 per 50 assets
        return when (period) {
            PlanPeriod.MONTHLY -> monthly
            PlanPeriod.YEARLY -> monthly * MONTHS_PER_YEARLY_PRICE
        }
    }

    // ------------------------------------------------------------------
    // Product ids. Google has one product per band, with each period as a
    // base plan; Apple has one product per band and period.
    // ------------------------------------------------------------------

    fun appleProductId(band: Int, period: PlanPeriod) = "assets_${checked(band)}_${period.id}"

    fun googleProductId(band: Int) = "assets_${checked(band)}"

    /** The Play base plan id is the period id, so they cannot drift. */
    fun googleBasePlanId(period: PlanPeriod) = period.id

    /** Every Apple product id, band by band, each in every period. */
    val appleProductIds: List<String>
        get() = bands.flatMap { band -> PlanPeriod.entries.map { appleProductId(band, it) } }

    val googleProductIds: List<String>
        get() = bands.map(::googleProductId)

    /**
     * The band a product id represents, or null if it is not one of ours.
     *
     * Checks the ids of both platforms.
     */
    fun bandOfProduct(productId: String): Int? = bands.firstOrNull { band ->
        productId == googleProductId(band) || PlanPeriod.entries.any { productId == appleProductId(band, it) }
    }

    /**
     * The largest band among the active product ids, or 0 when none of them
     * is ours.
     */
    fun bandOwned(activeProductIds: Collection<String>) =
        activeProductIds.mapNotNull(::bandOfProduct).maxOrNull() ?: 0

    /**
     * Whether adding one more asset fits at this entitlement, and - when it
     * does not - which bands would make room.
     */
    fun checkAdd(activeCount: Int, entitlement: Entitlement): AddCheck {
        val limit = entitlement.limit
        // Strict less-than: at 5 active on the free tier the limit is already reached, so the
        // sixth is refused.
        return if (activeCount < limit) {
            AddCheck(AddResult.ALLOWED, limit, emptyList())
        } else {
            val wanted = activeCount + 1
            // Only reachable at 1000 active, where 1001 exceeds every band, so no upgrade choice
            // exists.
            if (wanted > MAX_ASSETS) {
                AddCheck(AddResult.OVER_MAXIMUM, limit, emptyList())
            } else {
                AddCheck(
                    AddResult.NEEDS_PLAN,
                    limit,
                    // The smallest bands that hold the new asset.
                    bands.filter { it >= wanted }.take(UPGRADE_CHOICES),
                )
            }
        }
    }

    /**
     * Rejects 0 and any count not in bands, so no product id is built for a band the stores do not
     * sell.
     */
    private fun checked(band: Int): Int {
        require(band in bands) { "Not a band: $band" }
        return band
    }
}
