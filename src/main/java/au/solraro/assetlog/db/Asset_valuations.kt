/*
 * Carries one asset valuation row as immutable values, with an optional low-to-high price range,
 * text fields, timestamps and optional evidence bytes.
 */
package au.solraro.assetlog.db

data class Asset_valuations(
  val id: String,
  val asset_id: String,
  val price_low: Double?,
  val price_high: Double?,
  val currency: String?,
  val basis: String?,
  val confidence: String,
  val sources: String,
  val created_at: String,
  val updated_at: String,
  val updated_hlc: String,
  val deleted_at: String?,
  val kind: String,
  val evidence: ByteArray?,
  val valued_on: String?,
)
