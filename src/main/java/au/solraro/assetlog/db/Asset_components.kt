package au.solraro.assetlog.db

/**
 * Constituent parts of an asset.
 */
data class Asset_components(
    val id: String,
    val asset_id: String,
    val name: String,
    val part_number: String?,
    val installed_on: String?,
    val notes: String?,
    val created_at: String,
    val updated_at: String,
    val updated_hlc: String,
    val deleted_at: String?
)
