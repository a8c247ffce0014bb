/*
 * Describes one meter on an asset, linked by asset_id, with is_primary held as a Long flag.
 */
package au.solraro.assetlog.db

data class Meters(
    val id: String,
    val asset_id: String,
    val meter_type: String,
    val unit: String,
    val label: String?,
    val is_primary: Long,
    val created_at: String,
    val updated_at: String,
    val updated_hlc: String,
    val deleted_at: String?
)
