package au.solraro.assetlog.db

/** One record per field where two divergent values met: the kept and the lost
 *  value, each with its HLC and author. */
data class Field_clashes (
    val id: String,
    val table_name: String,
    val row_id: String,
    val field_name: String,
    val kept_value: String,
    val kept_hlc: String,
    val kept_by: String,
    val lost_value: String,
    val lost_hlc: String,
    val lost_by: String,
    val created_at: String,
    val dismissed_at: String?,
    val updated_at: String,
    val updated_hlc: String,
    val deleted_at: String?
)
