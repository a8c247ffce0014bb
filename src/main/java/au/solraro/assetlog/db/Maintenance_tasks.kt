/*
 * Holds one maintenance task as immutable values, linked to an asset by asset_id and optionally to
 * a component by component_id.
 */
package au.solraro.assetlog.db

data class Maintenance_tasks(
    val id: String,
    val asset_id: String,
    val title: String,
    val description: String?,
    val is_recurring: Long,
    val status: String,
    val reminder_enabled: Long,
    val reminder_lead_days: Long,
    val created_at: String,
    val updated_at: String,
    val updated_hlc: String,
    val deleted_at: String?,
    val component_id: String?
)
