/*
 * Immutable location record where id, short_code, name, created_at, updated_at and updated_hlc are
 * required strings; latitude and longitude are nullable Doubles, and every other field is a
 * nullable String.
 */
package au.solraro.assetlog.db

data class Locations(
  val id: String,
  val short_code: String,
  val name: String,
  val parent_id: String?,
  val notes: String?,
  val address: String?,
  val latitude: Double?,
  val longitude: Double?,
  val access_notes: String?,
  val contact_name: String?,
  val contact_phone: String?,
  val created_at: String,
  val updated_at: String,
  val updated_hlc: String,
  val deleted_at: String?
)
