/*
 * Immutable row holding one labelled value_text for an asset_id under a spec_group, with a Long
 * sort_order; unit, both part numbers, note and deleted_at may be null.
 */
package au.solraro.assetlog.db

public data class Asset_specs(
    public val id: String,
    public val asset_id: String,
    public val spec_group: String,
    public val label: String,
    public val value_text: String,
    public val unit: String?,
    public val oem_part_no: String?,
    public val aftermarket_part_no: String?,
    public val note: String?,
    public val sort_order: Long,
    public val created_at: String,
    public val updated_at: String,
    public val updated_hlc: String,
    public val deleted_at: String?,
)
