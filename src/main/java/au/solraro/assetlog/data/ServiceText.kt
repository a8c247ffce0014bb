/*
 * Builds the display strings for due status, schedules, day spans, meter names, numbers, money,
 * dates and repeat notes. The two task-level methods, due and schedule, are built from the smaller
 * helpers: distances go through amount and number, and day counts go through days and span. The
 * caller passes unitOf to map a meter id to its unit text. The object holds no state, so calls
 * need no particular order.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.CalendarTrigger
import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.scheduling.MeterRepeat
import au.solraro.assetlog.scheduling.MeterTrigger
import au.solraro.assetlog.scheduling.Trigger
import au.solraro.assetlog.scheduling.TriggerEvaluation
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlin.math.roundToLong

/**
 * Turns structured dates, counts and distances into display text.
 */
object ServiceText {

    /** When a task is due, from its trigger evaluation and today's date. */
    fun due(
        driver: TriggerEvaluation,
        today: LocalDate,
        unitOf: (String) -> String,
    ): String = when (val trigger = driver.trigger) {
        is CalendarTrigger -> {
            // A null daysRemaining counts as 0, so it reads "Due today" and never "Overdue".
            val days = driver.daysRemaining ?: 0
            if (days < 0) "Overdue by ${span(-days)}" else "Due ${days(days)}"
        }

        is MeterTrigger -> {
            val unit = unitOf(trigger.meterId)
            // A null unitsRemaining falls back to the whole interval, so the text reads, for
            // example, "5,000 km to go".
            val remaining = driver.unitsRemaining ?: trigger.interval
            when {
                remaining < 0 -> "Overdue by ${amount(-remaining, unit)}"
                // Only an exact zero reaches this branch; 0.04 goes to the else branch and number
                // rounds it to "0".
                remaining == 0.0 -> "Due now"
                else -> buildString {
                    append(amount(remaining, unit))
                    append(" to go")
                    // A projected date already past gives a negative daysUntil, which days shows
                    // as "today".
                    driver.projectedDate?.let { append(" · about ${days(today.daysUntil(it))}") }
                }
            }
        }
    }

    /** What a task is, as a schedule. */
    fun schedule(task: MaintenanceTask, unitOf: (String) -> String): String {
        // Each trigger becomes one phrase and the phrases are joined with " or ", such as "6
        // months or 10,000 km".
        val parts = task.triggers.joinToString(" or ") { trigger ->
            when (trigger) {
                is CalendarTrigger -> "${trigger.interval} ${unitName(trigger.unit, trigger.interval)}"
                is MeterTrigger -> amount(trigger.interval, unitOf(trigger.meterId))
            }
        }
        // A recurring task reads "Every 6 months or 10,000 km"; a one-off task reads "Once, after
        // 10,000 km".
        return if (task.isRecurring) "Every $parts" else "Once, after $parts"
    }

    fun days(days: Int): String = when {
        // Zero and any negative count both read "today".
        days <= 0 -> "today"
        days == 1 -> "tomorrow"
        else -> "in ${span(days)}"
    }

    /** A span of days as the largest whole unit that fits. */
    fun span(days: Int): String = when {
        // Integer division truncates: 13 gives "13 days", 20 gives "2 weeks", 59 gives "8 weeks",
        // 60 gives "2 months", 729 gives "24 months" and 730 gives "2 years".
        days < 14 -> plural(days, "day")
        days < 60 -> plural(days / 7, "week")
        days < 730 -> plural(days / 30, "month")
        else -> plural(days / 365, "year")
    }

    /**
     * Only a count of exactly 1 takes the singular, so 0 gives "days".
     */
    fun unitName(unit: CalendarUnit, count: Int): String = when (unit) {
        CalendarUnit.DAY -> if (count == 1) "day" else "days"
        CalendarUnit.WEEK -> if (count == 1) "week" else "weeks"
        CalendarUnit.MONTH -> if (count == 1) "month" else "months"
        CalendarUnit.YEAR -> if (count == 1) "year" else "years"
    }

    /** The default name of a meter with this unit. */
    fun meterName(unit: MeterUnit): String = when (unit) {
        MeterUnit.HOURS -> "Hours"
        MeterUnit.KILOMETRES, MeterUnit.MILES -> "Odometer"
    }

    /**
     * The meter's label, or its default name when there is none; distance
     * meters get their unit code appended.
     */
    fun meterName(unit: MeterUnit, label: String?): String {
        // A null label takes the default name; a distance meter with no label reads "Odometer ("
        // followed by its unit code and ")".
        val base = label ?: meterName(unit)
        return if (unit.type == MeterType.DISTANCE) "$base (${unit.code})" else base
    }

    /**
     * A value with its unit, such as "14,250 km"; the unit is left off when it
     * is empty.
     */
    fun amount(value: Double, unit: String): String =
        if (unit.isEmpty()) number(value) else "${number(value)} $unit"

    /** A number with sensible precision: "100" not "100.0", "1.5" not "1.5000". */
    fun number(value: Double): String {
        // Rounds the magnitude to the nearest tenth, so 1.26 becomes 13 tenths and prints "1.3",
        // and 14250.04 prints "14,250".
        val tenths = (kotlin.math.abs(value) * 10).roundToLong()
        // Reversing the digits, cutting them into threes and reversing back groups thousands from
        // the right: 1234567 becomes "1,234,567".
        val whole = (tenths / 10).toString().reversed().chunked(3).joinToString(",").reversed()
        val decimal = (tenths % 10)
        // The sign is only added when the rounded magnitude is non-zero, so -0.04 prints "0" and
        // not "-0".
        val sign = if (value < 0 && tenths != 0L) "-" else ""
        return if (decimal == 0L) "$sign$whole" else "$sign$whole.$decimal"
    }

    /** Minor units of money, as dollars and cents. */
    fun money(minorUnits: Long, currencyCode: String): String {
        // 123456 gives "1,234" and 56; 5 gives "0" and pads to "05", so AUD prints "$0.05", while
        // 1999 with "USD" prints "19.99 USD".
        val whole = (minorUnits / 100).toString().reversed().chunked(3).joinToString(",").reversed()
        val cents = (minorUnits % 100).toString().padStart(2, '0')
        return if (currencyCode == "AUD") "\$$whole.$cents" else "$whole.$cents $currencyCode"
    }

    /**
     * monthNumber starts at 1, hence the minus one; day 3 of month 3 starts "3 Mar".
     */
    fun date(date: LocalDate): String =
        "${date.dayOfMonth} ${MONTHS[date.monthNumber - 1]} ${date.year}"

    /**
     * The examples assume a service 15% late: for an interval of 100, the late service is at 115,
     * and from the last service the next one falls at 215. On multiples the next one stays at 200.
     */
    fun repeatNote(meterRepeat: MeterRepeat, interval: Double, unit: String): String {
        val every = amount(interval, unit)
        val late = amount(interval * 1.15, unit)
        return when (meterRepeat) {
            MeterRepeat.FROM_LAST_SERVICE ->
                "The next one is due $every after each service: a service at $late makes it ${amount(interval * 2.15, unit)}."

            MeterRepeat.ON_MULTIPLES ->
                "Stays on multiples of $every: a service at $late makes the next due at ${amount(interval * 2, unit)}."

            MeterRepeat.FROM_FIRST_DUE ->
                "Stays in steps of $every from the first due point, however early or late each service is."
        }
    }

    /**
     * Only 1 is singular, so 0 gives "0 days".
     */
    private fun plural(n: Int, word: String): String = if (n == 1) "1 $word" else "$n ${word}s"

    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )
}
