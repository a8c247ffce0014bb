/*
 * One page row: its own id, the owning record id and a page number.
 */
package au.solraro.assetlog.db

data class PagesForRecord(
    val id: String,
    val record_id: String,
    val page_no: Long,
)
