/*
 * Pairs an asset with a person and an optional share_bp amount.
 */
package au.solraro.assetlog.db

data class CurrentLinks(
    val asset_id: String,
    val person_id: String,
    val share_bp: Long?,
)
