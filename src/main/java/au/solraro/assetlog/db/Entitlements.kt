/*
 * Holds one product's status on a platform, with its last verification time.
 */
package au.solraro.assetlog.db

/**
 * Only transaction_ref and purchased_at may be null.
 */
data class Entitlements (
    val id: String,
    val product_id: String,
    val platform: String,
    val status: String,
    val transaction_ref: String?,
    val purchased_at: String?,
    val last_verified_at: String
)
