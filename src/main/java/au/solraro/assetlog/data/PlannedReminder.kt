package au.solraro.assetlog.data

/**
 * A reminder planned for a task.
 *
 * @property dueOnIso the due date as an ISO date;
 * @property fireOnIso the ISO date the reminder should fire.
 */
data class PlannedReminder(
    val taskId: String,
    val dueOnIso: String,
    val fireOnIso: String,
    val title: String,
    val body: String,
)
