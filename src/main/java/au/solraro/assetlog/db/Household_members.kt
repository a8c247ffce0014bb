/*
 * Immutable member record holding sign_key and agree_key as strings; only added_by, removed_at and
 * deleted_at may be null.
 */
package au.solraro.assetlog.db

data class Household_members(
  val id: String,
  val member_id: String,
  val name: String,
  val sign_key: String,
  val agree_key: String,
  val added_by: String?,
  val removed_at: String?,
  val created_at: String,
  val updated_at: String,
  val updated_hlc: String,
  val deleted_at: String?
)
