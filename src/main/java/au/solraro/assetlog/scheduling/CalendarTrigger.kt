/*
 * Describes a trigger that fires every interval of a calendar unit, counted from an anchor date.
 */
package au.solraro.assetlog.scheduling

import kotlinx.datetime.LocalDate

data class CalendarTrigger(
    override val id: String,
    val unit: CalendarUnit,
    val interval: Int,
    val anchorDate: LocalDate,
) : Trigger {
    init {
        // A zero or negative interval throws IllegalArgumentException when the trigger is built.
        require(interval > 0) { "interval must be positive" }
    }
}
