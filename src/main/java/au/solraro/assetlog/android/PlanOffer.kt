package au.solraro.assetlog.android

import au.solraro.assetlog.billing.PlanPeriod
import com.android.billingclient.api.ProductDetails

/** A band the store sells for a period, at its formatted price, with what buying it needs. */
class PlanOffer(
    val band: Int,
    val period: PlanPeriod,
    val price: String,
    val details: ProductDetails,
    val offerToken: String,
)
