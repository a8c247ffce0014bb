/*
 * Person row with a required name, optional contact fields and notes, string timestamps and a
 * nullable deleted_at.
 */
package au.solraro.assetlog.db

data class People(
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
)
