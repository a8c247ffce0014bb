/*
 * Exercises the maintenance scheduling rules against a fixed clock, noon UTC on 2024-06-01.
 * Calendar triggers are due by an anchor date plus an interval. Meter triggers are due by an
 * anchor reading plus an interval, with a date projected from the usage rate. A task takes its
 * status from its most urgent trigger, and servicing re-anchors each trigger. SchedulingEngine
 * holds evaluation, re-anchoring and staleness, while CalendarMath, UsageRate and ReadingRules are
 * called directly. Readings are placed a number of days before the clock, so expected rates and
 * dates can be worked by hand.
 */
package au.solraro.assetlog.scheduling

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import org.junit.Test

class SchedulingTest {
    private val engine = SchedulingEngine()
    private val utc = TimeZone.UTC
    /**
     * A fixed instant keeps every result independent of the wall clock.
     */
    private val now = Instant.parse("2024-06-01T12:00:00Z")

    private fun at(daysAgo: Int) = now - daysAgo.days
    private fun reading(value: Double, daysAgo: Int) = Reading(value, at(daysAgo))
    /**
     * By default a stored reading is an ordinary one on the original counter: offset 0, not a
     * replacement.
     */
    private fun stored(id: String, value: Double, daysAgo: Int, offset: Double = 0.0, replacement: Boolean = false) =
        StoredReading(id, value, offset, replacement, at(daysAgo))

    @Test
    fun calendarTriggerIsDueByItsDate() {
        // Anchored 2024-01-10 with a six-month interval, it falls due on 2024-07-10.
        val oil = CalendarTrigger("t", CalendarUnit.MONTH, 6, LocalDate(2024, 1, 10))
        val result = engine.evaluate(oil, LocalDate(2024, 7, 1))
        assertEquals(DueStatus.DUE_SOON, result.status)
        assertEquals(LocalDate(2024, 7, 10), result.effectiveDate)
        assertEquals(9, result.daysRemaining)
        // On the due date itself it is still due soon, and a day later it is overdue; fifteen days
        // before, it is only upcoming.
        assertEquals(DueStatus.DUE_SOON, engine.evaluate(oil, LocalDate(2024, 7, 10)).status)
        assertEquals(DueStatus.OVERDUE, engine.evaluate(oil, LocalDate(2024, 7, 11)).status)
        assertEquals(DueStatus.UPCOMING, engine.evaluate(oil, LocalDate(2024, 6, 25)).status)
    }

    @Test
    fun calendarUnitsAddWeeksAndClampMonthEnds() {
        assertEquals(LocalDate(2024, 1, 15), CalendarMath.add(LocalDate(2024, 1, 1), CalendarUnit.WEEK, 2))
        assertEquals(LocalDate(2024, 2, 29), CalendarMath.add(LocalDate(2024, 1, 31), CalendarUnit.MONTH, 1))
        assertEquals(LocalDate(2025, 2, 28), CalendarMath.add(LocalDate(2024, 2, 29), CalendarUnit.YEAR, 1))
        assertEquals(LocalDate(2024, 3, 1), CalendarMath.add(LocalDate(2024, 2, 29), CalendarUnit.DAY, 1))
    }

    @Test
    fun meterTriggerIsDueByReadingAndProjection() {
        // With anchor 10000 and interval 5000, the due reading is 15000.
        val service = MeterTrigger("m", "odo", interval = 5000.0, anchorReading = 10_000.0)
        // 100 a day: 14000 now, 1000 left, projected ten days on.
        val readings = listOf(reading(13_000.0, 10), reading(14_000.0, 0))
        val result = engine.evaluate(service, readings, now, utc)
        // 1000 left is more than a tenth of the 5000 interval, so DUE_SOON comes from the ten-day
        // projection.
        assertEquals(DueStatus.DUE_SOON, result.status)
        assertEquals(15_000.0, result.dueReading)
        assertEquals(1000.0, result.unitsRemaining)
        assertEquals(100.0, result.usagePerDay)
        assertEquals(LocalDate(2024, 6, 11), result.projectedDate)
    }

    @Test
    fun meterStatusRules() {
        val service = MeterTrigger("m", "odo", interval = 1000.0, anchorReading = 0.0)
        // Each call evaluates the one trigger against the given readings at the fixed clock.
        fun status(vararg readings: Reading) = engine.evaluate(service, readings.toList(), now, utc).status
        // Reaching the due reading exactly is overdue.
        assertEquals(DueStatus.OVERDUE, status(reading(1000.0, 0)))
        // Within a tenth of the interval is due soon whatever the rate.
        assertEquals(DueStatus.DUE_SOON, status(reading(900.0, 0)))
        // No readings, or no usage and no rate: unknown.
        assertEquals(DueStatus.UNKNOWN, status())
        assertEquals(DueStatus.UNKNOWN, status(reading(0.0, 1)))
        // Usage past the anchor but no rate yet: upcoming.
        assertEquals(DueStatus.UPCOMING, status(reading(100.0, 1)))
        // A slow rate projects beyond the due-soon window.
        assertEquals(DueStatus.UPCOMING, status(reading(100.0, 30), reading(200.0, 0)))
    }

    @Test
    fun taskIsDrivenByItsMostUrgentTrigger() {
        // Due one year after 2023-06-05, so 2024-06-05, four days from now.
        val calendar = CalendarTrigger("c", CalendarUnit.YEAR, 1, LocalDate(2023, 6, 5))
        val meter = MeterTrigger("m", "odo", 1000.0, 0.0)
        // 950 of 1000 leaves 50, within a tenth of the interval, so the meter is due soon as well.
        val dueSoonMeter = engine.evaluateTask(listOf(calendar, meter), mapOf("odo" to listOf(reading(950.0, 0))), now, utc)
        assertEquals(DueStatus.DUE_SOON, dueSoonMeter.status)
        // Both due soon: the dated calendar trigger wins over the undated meter one.
        assertEquals(calendar, dueSoonMeter.driver.trigger)
        // Every trigger's result is kept, in input order.
        assertEquals(listOf(calendar, meter), dueSoonMeter.triggers.map { it.trigger })
        // At 1200 the meter is past due, and an overdue trigger outranks the calendar's due soon.
        val overdue = engine.evaluateTask(listOf(calendar, meter), mapOf("odo" to listOf(reading(1200.0, 0))), now, utc)
        assertEquals(meter, overdue.driver.trigger)
        // 2024-06-01 plus three days is 2024-06-04, a day before the yearly trigger, so the
        // earlier date drives.
        val sooner = CalendarTrigger("s", CalendarUnit.DAY, 3, LocalDate(2024, 6, 1))
        assertEquals(sooner, engine.evaluateTask(listOf(calendar, sooner), emptyMap(), now, utc).driver.trigger)
        // A task with no triggers throws.
        assertFailsWith<IllegalArgumentException> { engine.evaluateTask(emptyList(), emptyMap(), now, utc) }
    }

    @Test
    fun reanchorMovesEachTriggerPastTheService() {
        // The calendar re-anchors to the service date. The default meter repeat re-anchors to the
        // reading at service, so 14200.
        val calendar = CalendarTrigger("c", CalendarUnit.MONTH, 3, LocalDate(2024, 1, 1))
        val last = MeterTrigger("a", "odo", 5000.0, 10_000.0)
        val multiples = MeterTrigger("b", "odo", 5000.0, 10_000.0, MeterRepeat.ON_MULTIPLES)
        val firstDue = MeterTrigger("d", "hrs", 5000.0, 0.0, MeterRepeat.FROM_FIRST_DUE, firstDue = 12_000.0)
        val done = LocalDate(2024, 5, 2)
        val moved = engine.reanchor(listOf(calendar, last, multiples, firstDue), done, mapOf("odo" to 14_200.0, "hrs" to 20_500.0))
        assertEquals(done, (moved[0] as CalendarTrigger).anchorDate)
        assertEquals(14_200.0, (moved[1] as MeterTrigger).anchorReading)
        // Serviced early, the grid anchor still reaches the current due value.
        assertEquals(15_000.0, (moved[2] as MeterTrigger).anchorReading)
        // On the 12000 + 5000k grid, 20500 lies between 17000 and 22000, and the anchor becomes
        // 17000.
        assertEquals(17_000.0, (moved[3] as MeterTrigger).anchorReading)
        // Past the due value, the anchor is the grid point at or below the reading: 21000 on the
        // 10000 + 5000k grid gives 20000.
        assertEquals(20_000.0, multiples.anchorAfter(21_000.0))
        // A meter trigger with no reading at the service date throws.
        assertFailsWith<IllegalArgumentException> { engine.reanchor(listOf(last), done, emptyMap()) }
    }

    @Test
    fun readingsGoStaleAfterTheirDays() {
        // A reading exactly as old as the stale days counts as stale.
        assertTrue(engine.isReadingStale(at(30), at(100), now, 30))
        assertFalse(engine.isReadingStale(at(29), at(100), now, 30))
        // With no reading the count starts from `since`.
        assertFalse(engine.isReadingStale(null, at(10), now, 30))
        // Counted from since, 31 days is past 30.
        assertTrue(engine.isReadingStale(null, at(31), now, 30))
    }

    @Test
    fun usageRatePrefersTheRecentWindow() {
        // 100 then 130 ten days apart gives 3 a day, in any input order.
        assertEquals(3.0, UsageRate.perDay(listOf(reading(130.0, 0), reading(100.0, 10)), now))
        // Old slow readings are ignored once the window holds a rate of its own.
        val history = listOf(reading(0.0, 400), reading(100.0, 20), reading(300.0, 0))
        // The window readings, 100 twenty days ago and 300 now, give 200 / 20 = 10. The window in
        // the next check spans only 5 days, so the whole 200-day history gives 200 / 200 = 1.
        assertEquals(10.0, UsageRate.perDay(history, now))
        // A window spanning too little falls back to the whole history.
        assertEquals(1.0, UsageRate.perDay(listOf(reading(0.0, 200), reading(195.0, 5), reading(200.0, 0)), now))
        // Two readings three days apart give no rate, and no older reading is there to fall back
        // on; falling readings and a single reading also give null.
        assertNull(UsageRate.perDay(listOf(reading(100.0, 3), reading(200.0, 0)), now))
        assertNull(UsageRate.perDay(listOf(reading(200.0, 10), reading(100.0, 0)), now))
        assertNull(UsageRate.perDay(listOf(reading(100.0, 10)), now))
    }

    @Test
    fun readingRulesAcceptPlausibleReadings() {
        // A steady 100 every ten days continues to 1200, so it is accepted on the original
        // counter.
        val history = listOf(stored("a", 1000.0, 20), stored("b", 1100.0, 10))
        val result = ReadingRules.check(history, 1200.0, now, isReplacement = false, confirmed = false, now = now)
        assertEquals(ReadingCheck.Accepted(0.0), result)
    }

    @Test
    fun readingRulesRejectOrQueryImplausibleReadings() {
        val history = listOf(stored("a", 1000.0, 20), stored("b", 1100.0, 10), stored("c", 1300.0, 2))
        fun check(value: Double, daysAgo: Int, replacement: Boolean = false, confirmed: Boolean = false) =
            ReadingRules.check(history, value, at(daysAgo), replacement, confirmed, now)
        // NaN is refused under the same reason as a negative value.
        assertEquals(ReadingCheck.Rejected(ReadingCheck.Reason.NEGATIVE_VALUE), check(-1.0, 0))
        assertEquals(ReadingCheck.Rejected(ReadingCheck.Reason.NEGATIVE_VALUE), check(Double.NaN, 0))
        // 1250 now is below the latest 1300, and the rejection names that reading.
        assertEquals(ReadingCheck.Rejected(ReadingCheck.Reason.LOWER_THAN_PREVIOUS, history[2]), check(1250.0, 0))
        // Dated five days ago, 1400 is above the 1300 recorded two days ago, after it.
        assertEquals(ReadingCheck.Rejected(ReadingCheck.Reason.HIGHER_THAN_NEXT, history[2]), check(1400.0, 5))
        // A replacement dated before the latest reading is refused. The same value dated now is
        // accepted with offset 1300 − 5 = 1295, so the combined reading continues at 1300.
        assertEquals(ReadingCheck.Rejected(ReadingCheck.Reason.REPLACEMENT_NOT_LATEST, history[2]), check(5.0, 5, replacement = true))
        // A replacement carries the old lifetime forward as its offset.
        assertEquals(ReadingCheck.Accepted(1295.0), check(5.0, 0, replacement = true))
        // About 16.7 a day over 18 days; 500 in two days is more than five times that.
        val jump = check(1800.0, 0)
        // The rate is (1300 − 1000) / 18, about 16.7 a day. Two days at five times that is about
        // 167, well under the increase of 1800 − 1300 = 500.
        assertIs<ReadingCheck.NeedsConfirmation>(jump)
        assertEquals(500.0, jump.increase)
        assertEquals(ReadingCheck.Accepted(0.0), check(1800.0, 0, confirmed = true))
    }

    @Test
    fun readingsContinueTheCurrentCounterOffset() {
        // After the replacement with offset 1000, a new reading takes that same offset.
        val history = listOf(stored("a", 1000.0, 20), stored("r", 0.0, 10, offset = 1000.0, replacement = true))
        assertEquals(ReadingCheck.Accepted(1000.0), ReadingRules.check(history, 150.0, now, false, false, now))
        // 50 on the counter that read 100 under offset 1000 is lower than before.
        val carried = stored("x", 100.0, 10, offset = 1000.0)
        assertEquals(
            ReadingCheck.Rejected(ReadingCheck.Reason.LOWER_THAN_PREVIOUS, carried),
            ReadingRules.check(listOf(carried), 50.0, now, false, false, now),
        )
    }
}
