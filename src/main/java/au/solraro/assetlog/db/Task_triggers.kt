/*
 * Holds one task trigger record as an immutable value, with field-wise equality, hashing and copy.
 */
package au.solraro.assetlog.db

/**
 * Only the calendar, meter, anchor, deletion and first-due fields may be null.
 */
data class Task_triggers(
    val id: String,
    val task_id: String,
    val trigger_type: String,
    val calendar_unit: String?,
    val anchor_date: String?,
    val meter_id: String?,
    val anchor_reading: Double?,
    val interval_value: Double,
    val created_at: String,
    val updated_at: String,
    val updated_hlc: String,
    val deleted_at: String?,
    val repeat_mode: String,
    val first_due: Double?,
)
