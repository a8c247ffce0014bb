/*
 * Computes due status for task triggers from injected dates and readings, without reading a clock
 * itself. Calendar triggers compare today with a due date built from their anchor. Meter triggers
 * compare the latest lifetime reading with anchor plus interval, and project a due date from the
 * usage rate. evaluateTask runs each trigger through the matching evaluate overload, looks up that
 * trigger's readings by meter id, and picks the driver with the shared URGENCY comparator.
 * reanchor returns re-anchored trigger copies after a completion.
 */
package au.solraro.assetlog.scheduling

import kotlin.math.ceil
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/** Deterministic-on-input schedule math; `now`/`today` are always injected. */
class SchedulingEngine(val thresholds: Thresholds = Thresholds()) {

    fun evaluate(trigger: CalendarTrigger, today: LocalDate): TriggerEvaluation {
        val due = CalendarMath.add(trigger.anchorDate, trigger.unit, trigger.interval)
        // Day counts come from local dates, so a due date before today gives a negative count;
        // with a due date of 1 June and today 3 June, days is -2 and the trigger is OVERDUE.
        val days = today.daysUntil(due)
        val status = when {
            days < 0 -> DueStatus.OVERDUE
            days <= thresholds.dueSoonDays -> DueStatus.DUE_SOON
            else -> DueStatus.UPCOMING
        }
        return TriggerEvaluation(trigger, status, dueDate = due, daysRemaining = days)
    }

    fun evaluate(
        trigger: MeterTrigger,
        readings: List<Reading>,
        now: Instant,
        timeZone: TimeZone,
    ): TriggerEvaluation {
        // Today is taken in the same zone as the projected date, so the day counts below compare
        // like with like.
        val today = now.toLocalDateTime(timeZone).date
        val dueReading = trigger.anchorReading + trigger.interval
        val latest = readings.maxByOrNull { it.recordedAt }
        val currentReading = latest?.lifetimeValue
        val rate = UsageRate.perDay(readings, now, thresholds)
        // Without readings, remaining falls back to the full interval; with anchor 1000, interval
        // 500 and latest 1320, it is 180.
        val remaining = dueReading - (currentReading ?: trigger.anchorReading)

        // Reaching the due reading ends evaluation here, so no projection is made.
        if (currentReading != null && currentReading >= dueReading) {
            return TriggerEvaluation(
                trigger = trigger, status = DueStatus.OVERDUE,
                dueReading = dueReading, currentReading = currentReading,
                unitsRemaining = remaining, usagePerDay = rate,
            )
        }

        val projected: LocalDate? = if (latest != null && rate != null && rate > 0) {
            // Projection starts from the latest reading's date, not today, and rounds up: 180
            // units left at 40 per day gives 4.5, so 5 days.
            val daysAhead = ceil(remaining / rate).toInt()
            latest.recordedAt.toLocalDateTime(timeZone).date.plus(daysAhead, DateTimeUnit.DAY)
        } else null

        val usageStarted = currentReading != null && currentReading > trigger.anchorReading
        // The checks run in order and the first match wins, so UNKNOWN applies only when neither
        // due-soon check fires and there is no rate and no reading above the anchor.
        val status = when {
            remaining <= trigger.interval * thresholds.dueSoonFraction -> DueStatus.DUE_SOON
            projected != null && today.daysUntil(projected) <= thresholds.dueSoonDays -> DueStatus.DUE_SOON
            rate == null && !usageStarted -> DueStatus.UNKNOWN
            else -> DueStatus.UPCOMING
        }
        return TriggerEvaluation(
            trigger = trigger, status = status,
            dueReading = dueReading, currentReading = currentReading,
            unitsRemaining = remaining, usagePerDay = rate, projectedDate = projected,
        )
    }

    /**
     * The driver is the most urgent trigger, by status first, then soonest effective
     * date. An empty trigger list fails fast.
     */
    fun evaluateTask(
        triggers: List<Trigger>,
        readingsByMeter: Map<String, List<Reading>>,
        now: Instant,
        timeZone: TimeZone,
    ): TaskEvaluation {
        require(triggers.isNotEmpty()) { "A task needs at least one trigger" }
        val today = now.toLocalDateTime(timeZone).date
        // A meter with no entry in the map is evaluated as having no readings.
        val evaluated = triggers.map { trigger ->
            when (trigger) {
                is CalendarTrigger -> evaluate(trigger, today)
                is MeterTrigger -> evaluate(trigger, readingsByMeter[trigger.meterId].orEmpty(), now, timeZone)
            }
        }
        val driver = evaluated.minWith(URGENCY)
        return TaskEvaluation(status = driver.status, driver = driver, triggers = evaluated)
    }

    /**
     * Pure re-anchoring of a task's triggers after a completion. Calendar triggers move
     * to the completion date, meter triggers re-anchor from their completion reading.
     */
    fun reanchor(
        triggers: List<Trigger>,
        completedOn: LocalDate,
        completionReadings: Map<String, Double>,
    ): List<Trigger> = triggers.map { trigger ->
        when (trigger) {
            is CalendarTrigger -> trigger.copy(anchorDate = completedOn)
            is MeterTrigger -> {
                // A missing completion reading throws, so the call returns no list and no trigger
                // is re-anchored.
                val reading = requireNotNull(completionReadings[trigger.meterId]) {
                    "Completion reading required for meter ${trigger.meterId}"
                }
                trigger.copy(anchorReading = trigger.anchorAfter(reading))
            }
        }
    }

    /**
     * True when no reading has arrived for at least [staleDays] days, counted from the
     * last reading or, if there is none, from [since].
     */
    fun isReadingStale(lastReadingAt: Instant?, since: Instant, now: Instant, staleDays: Int): Boolean =
        now - (lastReadingAt ?: since) >= staleDays.toDuration(DurationUnit.DAYS)

    companion object {
        /** Shared urgency ordering: status priority, then soonest date (undated last). */
        val URGENCY: Comparator<TriggerEvaluation> =
            compareBy<TriggerEvaluation> { it.status.ordinal }
                .thenBy(nullsLast(naturalOrder())) { it.effectiveDate }
    }
}
