package au.solraro.assetlog.data

/** Task write‑model: one task + its trigger list. */
data class TaskInput(
    val title: String,
    val triggers: List<TriggerInput>,
    val description: String? = null,
    val isRecurring: Boolean = true,
    val reminderEnabled: Boolean = false,
    val reminderLeadDays: Int = 1,
    val componentId: String? = null,
)
