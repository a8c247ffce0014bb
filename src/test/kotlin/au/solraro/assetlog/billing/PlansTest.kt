/*
 * Checks the asset plan rules in AssetPlans and Entitlement. These cover how many active assets an
 * entitlement allows, which bands an add past the limit offers, how store product ids map to
 * bands, and what each band costs.
 */
package au.solraro.assetlog.billing

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.Test

class PlansTest {
    @Test
    fun freePlanHoldsFiveActiveAssetsThenOffersBands() {
        // The free plan allows five: at four an add is allowed with limit 5, and at five it needs
        // a plan, offering 50, 100 and 200.
        val free = Entitlement.starting(isTestBuild = false)
        assertEquals(AddCheck(AddResult.ALLOWED, 5, emptyList()), AssetPlans.checkAdd(4, free))
        val sixth = AssetPlans.checkAdd(5, free)
        assertEquals(AddResult.NEEDS_PLAN, sixth.result)
        assertEquals(listOf(50, 100, 200), sixth.choices)
    }

    @Test
    fun paidBandsOfferOnlyBandsWithRoomUpToTheMaximum() {
        val fifty = Entitlement.fromStore(listOf("assets_50"))
        assertEquals(50, fifty.limit)
        // On the 50 band with 50 assets, the offer moves up to 100, 200 and 500.
        assertEquals(listOf(100, 200, 500), AssetPlans.checkAdd(50, fifty).choices)
        val top = Entitlement.fromStore(listOf("assets_1000"))
        // From 500 with 999 assets, only 1000 is offered.
        assertEquals(listOf(1000), AssetPlans.checkAdd(999, Entitlement.fromStore(listOf("assets_500"))).choices)
        // On 1000 at 1000 nothing larger exists, so the result is OVER_MAXIMUM with no choices.
        assertEquals(AddCheck(AddResult.OVER_MAXIMUM, 1000, emptyList()), AssetPlans.checkAdd(1000, top))
        // The beta entitlement lets an add through at 999.
        assertEquals(AddResult.ALLOWED, AssetPlans.checkAdd(999, Entitlement.beta).result)
    }

    @Test
    fun storePurchasesResolveToTheLargestKnownBand() {
        // The largest known band wins, a period suffix still counts, and unknown products are
        // ignored.
        assertEquals(Entitlement(200, EntitlementSource.STORE), Entitlement.fromStore(listOf("assets_50", "assets_200_yearly", "other")))
        // Neither an unlisted size nor a bare prefix is a band, so both fall back to free.
        assertEquals(Entitlement.free, Entitlement.fromStore(listOf("assets_75", "assets")))
        assertEquals(Entitlement.free, Entitlement.fromStore(emptyList()))
        assertEquals(100, AssetPlans.bandOfProduct(AssetPlans.appleProductId(100, PlanPeriod.MONTHLY)))
        // An unknown period maps to no band.
        assertNull(AssetPlans.bandOfProduct("assets_100_weekly"))
        // Band 0 has no product id.
        assertFailsWith<IllegalArgumentException> { AssetPlans.googleProductId(0) }
    }

    @Test
    fun bandsAndPricesFollowTheCount() {
        // bandFor gives the smallest band holding the count: 5 fits free (0), 51 needs 100, and
        // past 1000 there is none.
        assertEquals(0, AssetPlans.bandFor(5))
        assertEquals(100, AssetPlans.bandFor(51))
        assertNull(AssetPlans.bandFor(1001))
        // Yearly is ten times monthly for 200: 2200 cents a month, 22000 a year; free costs
        // nothing, and a size that is not a band throws.
        assertEquals(2200, AssetPlans.priceCents(200, PlanPeriod.MONTHLY))
        assertEquals(22000, AssetPlans.priceCents(200, PlanPeriod.YEARLY))
        assertEquals(0, AssetPlans.priceCents(0, PlanPeriod.YEARLY))
        assertFailsWith<IllegalArgumentException> { AssetPlans.priceCents(60, PlanPeriod.MONTHLY) }
    }
}
