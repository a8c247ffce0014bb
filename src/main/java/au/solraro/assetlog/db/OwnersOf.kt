/*
 * Row type holding the same person columns as People plus a nullable share_bp, with all timestamps
 * kept as strings.
 */
package au.solraro.assetlog.db

data class OwnersOf(
    val id: String,
    val name: String,
    val phone: String?,
    val email: String?,
    val notes: String?,
    val member_id: String?,
    val created_at: String,
    val updated_at: String,
    val updated_hlc: String,
    val deleted_at: String?,
    val share_bp: Long?,
)
