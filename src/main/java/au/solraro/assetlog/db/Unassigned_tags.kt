/*
 * Holds one unassigned tag record as an immutable value; only deleted_at may be null.
 */
package au.solraro.assetlog.db

data class Unassigned_tags(
    val short_code: String,
    val created_at: String,
    val updated_hlc: String,
    val deleted_at: String?,
)
