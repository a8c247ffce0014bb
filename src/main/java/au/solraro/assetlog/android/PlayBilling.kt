/*
 * Wraps the Play Billing client to turn the subscriptions the store reports into an Entitlement
 * published through a StateFlow, list the priced base-plan offers for bands, and launch purchases.
 * refresh, offers and buy each reach connect first, which reuses a ready client or suspends until
 * setup reports back. Store purchase updates arrive on the client listener, which acknowledges
 * them and re-reads purchases asynchronously, while refresh does the same read as a suspending
 * call. Both paths derive the entitlement the same way and write the one shared state flow. buy
 * looks up a held plan first, so a new offer replaces it rather than stacking beside it.
 */
package au.solraro.assetlog.android

import android.app.Activity
import android.content.Context
import android.util.Log

import au.solraro.assetlog.billing.AssetPlans
import au.solraro.assetlog.billing.Entitlement
import au.solraro.assetlog.billing.PlanPeriod

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The Google Play Billing side of Assets: it reads the subscriptions the store has, keeps the entitlement
 * they grant, lists the plan offers for a set of bands and starts purchases.
 */
class PlayBilling(context: Context) {
    /**
     * Starts as free until a store read succeeds, and only this class writes it; callers get the
     * read-only view below.
     */
    private val _entitlement = MutableStateFlow(Entitlement.free)
    val entitlement: StateFlow<Entitlement> = _entitlement

    private val client: BillingClient =
        BillingClient.newBuilder(context.applicationContext)
            .setListener { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Only a successful update with a list is acknowledged, but refreshAsync runs
                    // on every outcome, including a cancelled or failed flow. The entitlement is
                    // therefore rebuilt from a fresh store query, not from this callback's list.
                    acknowledge(purchases)
                }
                refreshAsync()
            }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build(),
            )
            .build()

    /** Starts the connection if it is not already up. Returns whether the setup succeeded. */
    private suspend fun connect(): Boolean {
        if (client.isReady) return true
        return suspendCancellableCoroutine { cont ->
            client.startConnection(
                object : BillingClientStateListener {
                    // The isActive checks make sure the continuation resumes at most once, for
                    // example when a disconnect is reported after setup already finished or the
                    // caller was cancelled.
                    override fun onBillingSetupFinished(result: BillingResult) {
                        if (cont.isActive) cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                    }

                    override fun onBillingServiceDisconnected() {
                        if (cont.isActive) cont.resume(false)
                    }
                },
            )
        }
    }

    /**
     * Reads the purchases the store has and updates the entitlement from them. Keeps the current
     * entitlement when the store can't be read.
     */
    suspend fun refresh(): Entitlement {
        // A null list means the connection or query failed. The last published entitlement is then
        // returned unchanged, so a passing outage does not drop a paying user to free.
        val purchases = activeSubscriptions() ?: return _entitlement.value
        acknowledge(purchases)
        // Pending purchases are left out. Each purchase can list several product ids, and these
        // are flattened into one list for Entitlement.fromStore.
        val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.flatMap { it.products }
        val entitlement = Entitlement.fromStore(owned)
        _entitlement.value = entitlement
        return entitlement
    }

    private fun refreshAsync() {
        // Mirrors refresh for the listener callback, which cannot suspend. A non-OK response
        // leaves the entitlement as it was.
        client.queryPurchasesAsync(subsQuery()) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            acknowledge(purchases)
            val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.flatMap { it.products }
            _entitlement.value = Entitlement.fromStore(owned)
        }
    }

    /**
     * Returns null rather than an empty list on a failed connection or a non-OK response. This
     * lets callers tell "unknown" apart from "no subscriptions".
     */
    private suspend fun activeSubscriptions(): List<Purchase>? {
        if (!connect()) return null
        return suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(
                subsQuery(),
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
                        if (cont.isActive) {
                            cont.resume(
                                if (result.responseCode == BillingClient.BillingResponseCode.OK) purchases else null,
                            )
                        }
                    }
                },
            )
        }
    }

    /**
     * The base-plan offers Google sells for the given bands, one per band and period that has a price,
     * sorted by band and then period.
     */
    suspend fun offers(bands: List<Int>): List<PlanOffer> {
        // An empty band list returns before connecting, so no query is ever built without
        // products.
        if (bands.isEmpty()) return emptyList()
        if (!connect()) return emptyList()
        val params =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    bands.map { band ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(AssetPlans.googleProductId(band))
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    },
                )
                .build()
        val details =
            suspendCancellableCoroutine<List<ProductDetails>> { cont ->
                client.queryProductDetailsAsync(
                    params,
                    object : ProductDetailsResponseListener {
                        override fun onProductDetailsResponse(result: BillingResult, found: QueryProductDetailsResult) {
                            // A failed query becomes an empty list, so offers returns nothing
                            // rather than throwing.
                            val list = if (result.responseCode == BillingClient.BillingResponseCode.OK) found.productDetailsList else emptyList()
                            if (cont.isActive) cont.resume(list)
                        }
                    },
                )
            }
        // Results are sorted by band and then by period declaration order. For example, bands [3,
        // 1] with both periods priced give four offers, band 1's first.
        return details
            .flatMap { product ->
                val band = AssetPlans.bandOfProduct(product.productId) ?: return@flatMap emptyList()
                PlanPeriod.entries.mapNotNull { period ->
                    val offer =
                        product.subscriptionOfferDetails
                            ?.firstOrNull {
                                // A null offerId selects the base plan itself, never a promotional
                                // offer attached to it.
                                it.basePlanId == AssetPlans.googleBasePlanId(period) && it.offerId == null
                            }
                            ?: return@mapNotNull null
                    // Uses the last pricing phase, the recurring price after any introductory
                    // phases. A plan with no phases yields no offer for that period.
                    val price = offer.pricingPhases.pricingPhaseList.lastOrNull()?.formattedPrice ?: return@mapNotNull null
                    PlanOffer(band, period, price, product, offer.offerToken)
                }
            }
            .sortedWith(compareBy({ it.band }, { it.period }))
    }

    /**
     * Buys `offer`. A plan held already is changed rather than bought beside: the store replaces it at
     * once and charges the prorated price. Returns whether the purchase flow started.
     */
    suspend fun buy(activity: Activity, offer: PlanOffer): Boolean {
        // Takes the first purchase holding any band product. If the store can't be read, this is
        // null and the flow goes ahead as a fresh purchase with no replacement.
        val ownedPlan = activeSubscriptions()?.firstOrNull { p -> p.products.any { AssetPlans.bandOfProduct(it) != null } }
        val detailsParams =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(offer.details)
                .setOfferToken(offer.offerToken)
                .build()
        val request =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(detailsParams))
        if (ownedPlan != null) {
            // The old purchase token tells the store which subscription the new offer replaces.
            request.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(ownedPlan.purchaseToken)
                    .setSubscriptionReplacementMode(
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE,
                    )
                    .build(),
            )
        }
        // The response only says whether the purchase screen opened. The purchase itself is
        // reported later to the client listener.
        val result = client.launchBillingFlow(activity, request.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("assetlog", "Could not start the purchase: ${result.responseCode} ${result.debugMessage}")
        }
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /** Acknowledges the purchases not yet acknowledged. */
    private fun acknowledge(purchases: List<Purchase>) {
        // Pending and already acknowledged purchases are skipped. Each request is fire-and-forget
        // and a failure is only logged, so the purchase stays unacknowledged and is sent again on
        // the next read.
        purchases.forEach { purchase ->
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) return@forEach
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            client.acknowledgePurchase(params) { result ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.w("assetlog", "Could not acknowledge a purchase: ${result.responseCode} ${result.debugMessage}")
                }
            }
        }
    }

    /**
     * Both read paths query subscriptions only, so one-time products never count toward the
     * entitlement.
     */
    private fun subsQuery() =
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
}
