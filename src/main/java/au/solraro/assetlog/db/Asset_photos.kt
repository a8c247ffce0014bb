/*
 * Immutable row holding image bytes for one asset_id, with nullable thumbnail and deleted_at.
 */
package au.solraro.assetlog.db

/**
 * Data-class equality compares image and thumbnail by array reference, not by content.
 */
public data class Asset_photos(
    public val id: String,
    public val asset_id: String,
    public val kind: String,
    public val mime_type: String,
    public val image: ByteArray,
    public val created_at: String,
    public val updated_at: String,
    public val updated_hlc: String,
    public val deleted_at: String?,
    public val thumbnail: ByteArray?,
)
