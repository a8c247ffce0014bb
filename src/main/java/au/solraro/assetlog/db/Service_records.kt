package au.solraro.assetlog.db

// A completed service event for an asset.
data class Service_records(
    val id: String,
    val asset_id: String,
    // Null when the service record is not tied to a task.
    val task_id: String?,
    val title: String,
    val completed_on: String,
    val meter_reading_id: String?,
    val cost_minor: Long?,
    val currency_code: String,
    val performed_by: String?,
    val notes: String?,
    val created_at: String,
    val updated_hlc: String,
    val deleted_at: String?,
    val component_id: String?
)
