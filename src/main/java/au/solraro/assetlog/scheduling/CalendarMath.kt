/*
 * Adds a signed count of calendar units to a date, turning weeks into 7 days and years into 12
 * months.
 */
package au.solraro.assetlog.scheduling

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

object CalendarMath {
    fun add(date: LocalDate, unit: CalendarUnit, amount: Int): LocalDate = when (unit) {
        CalendarUnit.DAY -> date.plus(amount, DateTimeUnit.DAY)
        CalendarUnit.WEEK -> date.plus(amount * 7, DateTimeUnit.DAY)
        CalendarUnit.MONTH -> date.plus(amount, DateTimeUnit.MONTH)
        // Years go through month steps, which clamp to the month's last day, so one year after
        // 2024-02-29 gives 2025-02-28.
        CalendarUnit.YEAR -> date.plus(amount * 12, DateTimeUnit.MONTH)
    }
}
