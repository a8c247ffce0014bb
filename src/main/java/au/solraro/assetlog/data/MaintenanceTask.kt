/*
 * Holds one maintenance task for an asset, with its status, reminder settings and list of
 * triggers.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.Trigger

/**
 * Because componentId defaults to null, callers that omit it get a task linked to no component.
 */
data class MaintenanceTask(
    val id: String,
    val assetId: String,
    val title: String,
    val description: String?,
    val isRecurring: Boolean,
    val status: TaskStatus,
    val reminderEnabled: Boolean,
    val reminderLeadDays: Int,
    val triggers: List<Trigger>,
    /** Component this task is linked to, or null. */
    val componentId: String? = null,
)
