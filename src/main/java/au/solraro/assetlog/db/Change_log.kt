/*
 * Records one row change: table, row, operation, device and hlc stamp.
 */
package au.solraro.assetlog.db

data class Change_log(
    val hlc: String,
    val device_id: String,
    val table_name: String,
    val row_id: String,
    val op: String,
    val changed_fields: String,
    val member_id: String?,
)
