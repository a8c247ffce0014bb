package au.solraro.assetlog.scheduling

import kotlinx.datetime.LocalDate

/**
 * Evaluation of a single trigger. [projectedDate] is a best-effort date, e.g. one
 * extrapolated from the recent usage rate.
 */
data class TriggerEvaluation(
    val trigger: Trigger,
    val status: DueStatus,
    val dueDate: LocalDate? = null,
    val daysRemaining: Int? = null,
    val dueReading: Double? = null,
    val currentReading: Double? = null,
    val unitsRemaining: Double? = null,
    val usagePerDay: Double? = null,
    val projectedDate: LocalDate? = null,
) {
    /** The due date if known, otherwise the projected date. */
    val effectiveDate: LocalDate? get() = dueDate ?: projectedDate
}
