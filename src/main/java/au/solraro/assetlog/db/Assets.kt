/*
 * Carries one asset row as immutable values: id and short code, optional descriptive and purchase
 * fields, an integer is_archived, timestamps and an optional location_id.
 */
package au.solraro.assetlog.db

data class Assets(
  val id: String,
  val short_code: String,
  val name: String,
  val category: String?,
  val template_id: String?,
  val location_label: String?,
  val make: String?,
  val model: String?,
  val serial_number: String?,
  val year: Long?,
  val notes: String?,
  val stale_reading_days: Long?,
  val is_archived: Long,
  val created_at: String,
  val updated_at: String,
  val updated_hlc: String,
  val deleted_at: String?,
  val purchase_price: Double?,
  val purchase_currency: String?,
  val location_id: String?,
)
