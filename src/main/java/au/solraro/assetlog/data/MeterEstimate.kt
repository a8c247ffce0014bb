package au.solraro.assetlog.data

/** A due estimate drawn from a meter. */
data class MeterEstimate(
    /** The due text. */
    val dueText: String,
    /** Text describing when the estimate falls due. */
    val whenText: String,
    /** Reminder line, or null. */
    val reminderText: String?,
)
