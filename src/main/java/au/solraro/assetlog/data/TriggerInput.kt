/*
 * Describes what makes a task fall due: either a calendar interval or a meter interval, each with
 * an optional starting anchor.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.scheduling.MeterRepeat

import kotlinx.datetime.LocalDate

sealed interface TriggerInput {
    data class Calendar(
        val unit: CalendarUnit,
        val interval: Int,
        val anchorDate: LocalDate? = null,
    ) : TriggerInput

    /**
     * The repeat mode defaults to FROM_LAST_SERVICE, and anchorReading and firstDue default to
     * null.
     */
    data class Meter(
        val meterId: String,
        val interval: Double,
        val anchorReading: Double? = null,
        val repeat: MeterRepeat = MeterRepeat.FROM_LAST_SERVICE,
        val firstDue: Double? = null,
    ) : TriggerInput
}
