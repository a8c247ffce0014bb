/*
 * Immutable row linking an asset_id to a person_id; timestamps are strings, and removed_at,
 * deleted_at and share_bp may be null.
 */
package au.solraro.assetlog.db

public data class Asset_owners(
    public val id: String,
    public val asset_id: String,
    public val person_id: String,
    public val removed_at: String?,
    public val created_at: String,
    public val updated_at: String,
    public val updated_hlc: String,
    public val deleted_at: String?,
    public val share_bp: Long?,
)
