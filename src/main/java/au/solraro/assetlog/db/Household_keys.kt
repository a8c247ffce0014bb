/*
 * Immutable record pairing a numeric key version with raw key bytes and a creation time string.
 */
package au.solraro.assetlog.db

data class Household_keys(
  val version: Long,
  val key: ByteArray,
  val created_at: String
)
