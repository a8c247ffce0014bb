package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.DueStatus

/** A task with its parent asset, pre-computed for display. */
data class TaskRow(
    val task: MaintenanceTask,
    val asset: Asset,
    val componentName: String?,
    val status: DueStatus,
    val dueText: String,
    val scheduleText: String,
    val meterId: String?,
    val dueOnIso: String?,
)
