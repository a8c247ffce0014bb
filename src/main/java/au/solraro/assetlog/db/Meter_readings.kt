/*
 * Carries one meter reading, linked to its meter by meter_id, with value, offset and a Long
 * replacement flag.
 */
package au.solraro.assetlog.db

data class Meter_readings(
    val id: String,
    val meter_id: String,
    val value_: Double,
    val offset_value: Double,
    val is_replacement: Long,
    val recorded_at: String,
    val source: String,
    val note: String?,
    val created_at: String,
    val updated_hlc: String,
    val deleted_at: String?
)
