/*
 * Pairs a record id with its page count, held as a Long.
 */
package au.solraro.assetlog.db

data class PageCountsForAsset(
    val record_id: String,
    val pages: Long,
)
