/*
 * Exercises meters, readings, tasks and service records against a store on a TestClock that starts
 * at START. The dates below show START falls on 1 Mar 2026. Readings are dated START plus a day
 * offset, so negative days are in the past. store.meters and store.tasks return typed results.
 * store.servicing wraps them with string inputs, display text, due rows, reminders and estimates.
 * Completing a task logs or links a meter reading and re-anchors its triggers.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.data.StoreRig.START
import au.solraro.assetlog.scheduling.CalendarTrigger
import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.scheduling.DueStatus
import au.solraro.assetlog.scheduling.MeterRepeat
import au.solraro.assetlog.scheduling.MeterTrigger
import au.solraro.assetlog.scheduling.ReadingCheck.Reason
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.LocalDate

class ServicingTest {
    private val clock = StoreRig.TestClock()
    private val store = StoreRig.store(clock)
    private val ute = store.assets.create(AssetInput("Ute"))

    /**
     * Logs the reading, fails unless the result is Logged, and returns the stored reading.
     */
    private fun read(meterId: String, value: Double, day: Int, replacement: Boolean = false) =
        assertIs<LogReadingResult.Logged>(store.meters.logReading(meterId, value, START + day.days, replacement)).reading

    @Test
    fun metersKeepOnePrimaryCarryReplacementOffsetsAndChangeUnitOnlyWhenEmpty() {
        // The asset's first meter becomes primary and the second does not. setPrimary then leaves
        // exactly one primary.
        val odo = store.meters.addMeter(ute.id, MeterUnit.KILOMETRES)
        val engine = store.meters.addMeter(ute.id, MeterUnit.HOURS, "Engine")
        assertTrue(odo.isPrimary)
        assertFalse(engine.isPrimary)
        store.meters.setPrimary(engine.id)
        assertEquals(listOf(engine.id), store.meters.meters(ute.id).filter { it.isPrimary }.map { it.id })

        read(odo.id, 1000.0, -20)
        read(odo.id, 1100.0, -10)
        // A new odometer starts again from 50; the offset keeps the lifetime figure climbing.
        assertEquals(1100.0, read(odo.id, 50.0, -9, replacement = true).lifetimeValue)
        // The replacement stores an offset of 1,100 − 50 = 1,050, so a reading of 80 gives a
        // lifetime value of 1,130.
        assertEquals(1130.0, read(odo.id, 80.0, -8).lifetimeValue)
        // The display text shows the raw 80, not the lifetime figure.
        assertEquals("80 km", store.servicing.meters(ute.id).first { it.meter.id == odo.id }.latestText)

        // The odometer has readings, so its unit stays. The engine is empty, but hours can't
        // become kilometres, while the empty bike meter may switch from km to miles.
        assertFailsWith<IllegalArgumentException> { store.meters.setUnit(odo.id, MeterUnit.MILES) }
        assertFailsWith<IllegalArgumentException> { store.meters.setUnit(engine.id, MeterUnit.KILOMETRES) }
        val bike = store.meters.addMeter(store.assets.create(AssetInput("Bike")).id, MeterUnit.KILOMETRES)
        store.meters.setUnit(bike.id, MeterUnit.MILES)
        assertEquals(MeterUnit.MILES, store.meters.get(bike.id)?.unit)

        // The primary's place passes on when it goes.
        store.meters.remove(engine.id)
        assertEquals(listOf(odo.id), store.meters.meters(ute.id).filter { it.isPrimary }.map { it.id })
    }

    @Test
    fun readingsOutOfOrderOrImplausibleAreRefusedOrNeedConfirmation() {
        val odo = store.meters.addMeter(ute.id, MeterUnit.KILOMETRES)
        // The history is 1,000 at day −20 and 1,100 at day −10.
        val first = read(odo.id, 1000.0, -20)
        read(odo.id, 1100.0, -10)
        fun log(value: Double, day: Int, replacement: Boolean = false, confirmed: Boolean = false) =
            store.meters.logReading(odo.id, value, START + day.days, replacement, confirmed)

        // A value below 0 is rejected. So is 1,050 at day 0, which is below the latest 1,100, and
        // the clashing reading comes back as conflicting.
        assertEquals(Reason.NEGATIVE_VALUE, assertIs<LogReadingResult.Rejected>(log(-1.0, 0)).reason)
        val lower = assertIs<LogReadingResult.Rejected>(log(1050.0, 0))
        assertEquals(Reason.LOWER_THAN_PREVIOUS to 1100.0, lower.reason to lower.conflicting?.value)
        // 1,200 at day −15 is above the later 1,100. A replacement may only be the newest reading.
        assertEquals(Reason.HIGHER_THAN_NEXT, assertIs<LogReadingResult.Rejected>(log(1200.0, -15)).reason)
        assertEquals(Reason.REPLACEMENT_NOT_LATEST, assertIs<LogReadingResult.Rejected>(log(5.0, -15, replacement = true)).reason)
        // Ten a day so far: 400 in a day is far above that and needs a second yes.
        assertIs<LogReadingResult.NeedsConfirmation>(log(1500.0, -9))
        // Asking for confirmation wrote nothing, so the two readings remain.
        assertEquals(2, store.meters.readings(odo.id).size)
        assertIs<LogReadingResult.Logged>(log(1500.0, -9, confirmed = true))

        // Editing the first reading to 1,200 would put it above the 1,100 after it.
        assertIs<LogReadingResult.Rejected>(store.meters.updateReading(first.id, 1200.0, first.recordedAt))
        // 900 is below the latest 1,500, and the servicing layer reports this as a FAILED outcome
        // rather than throwing.
        val outcome = store.servicing.logReading(odo.id, 900.0, isReplacement = false, confirmed = false)
        assertEquals(OutcomeKind.FAILED, outcome.kind)
        // A date string for the day after the clock's today is refused outright.
        assertFailsWith<IllegalArgumentException> { store.servicing.logReading(odo.id, 2000.0, false, false, "2026-03-02") }
        store.meters.removeReading(first.id)
        assertEquals(listOf(1100.0, 1500.0), store.meters.readings(odo.id).map { it.value })
    }

    @Test
    fun completingATaskRecordsTheServiceAndReanchorsItsTriggers() {
        val hours = store.meters.addMeter(ute.id, MeterUnit.HOURS)
        read(hours.id, 100.0, -30)
        // The calendar trigger runs every 6 months from 2025-06-01. The meter trigger is every 50
        // hours.
        val oil = store.tasks.create(ute.id, TaskInput("Oil change", listOf(
            TriggerInput.Calendar(CalendarUnit.MONTH, 6, LocalDate(2025, 6, 1)),
            TriggerInput.Meter(hours.id, 50.0),
        )))
        // 2025-06-01 plus 6 months is 2025-12-01, three months before 1 Mar 2026, so the task is
        // overdue.
        val row = store.servicing.dueTasks().single()
        assertEquals(DueStatus.OVERDUE, row.status)
        assertEquals("Overdue by 3 months", row.dueText)
        assertEquals("Every 6 months or 50 h", row.scheduleText)
        assertEquals("2025-12-01", row.dueOnIso)

        // The cost is in minor units, 4550. The hours value is logged as a reading and linked to
        // the record.
        val done = store.tasks.complete(oil.id, meterValues = mapOf(hours.id to 130.0), cost = CostInput(4550))
        val record = assertIs<CompleteResult.Completed>(done).record
        assertEquals(4550L, record.costMinor)
        assertEquals(130.0, record.meterReadingId?.let { store.meters.reading(it) }?.value)
        val triggers = store.tasks.get(oil.id)!!.triggers
        // The triggers re-anchor at completion: the calendar at 1 Mar 2026 and the meter at 130 h,
        // so the task becomes upcoming.
        assertEquals(LocalDate(2026, 3, 1), triggers.filterIsInstance<CalendarTrigger>().single().anchorDate)
        assertEquals(130.0, triggers.filterIsInstance<MeterTrigger>().single().anchorReading)
        assertEquals(DueStatus.UPCOMING, store.servicing.tasks(ute.id).single().status)
        assertEquals(listOf("Oil change" to "130 h"), store.servicing.history(ute.id).map { it.record.title to it.readingText })
    }

    @Test
    fun completionRulesMissingReadingsOneOffsAndAdHocRecords() {
        val hours = store.meters.addMeter(ute.id, MeterUnit.HOURS)
        read(hours.id, 100.0, -30)
        // isRecurring = false makes this a one-off task.
        val check = store.tasks.create(ute.id, TaskInput("Check belts", listOf(TriggerInput.Meter(hours.id, 20.0)), isRecurring = false))
        // Completing without a reading for its meter lists the meter as missing.
        assertEquals(CompleteResult.MissingReading(listOf(hours.id)), store.tasks.complete(check.id))
        // 90 is below the logged 100, so the reading is rejected inside the completion and nothing
        // is stored.
        val rejected = assertIs<CompleteResult.ReadingRejected>(store.tasks.complete(check.id, meterValues = mapOf(hours.id to 90.0)))
        assertIs<LogReadingResult.Rejected>(rejected.result)
        assertEquals(1, store.meters.readings(hours.id).size)
        // A reading logged that day is linked rather than asked for again.
        read(hours.id, 125.0, 0)
        assertIs<CompleteResult.Completed>(store.tasks.complete(check.id))
        // The one-off ends COMPLETED and leaves the task list. Completing it again is refused.
        assertEquals(TaskStatus.COMPLETED, store.tasks.get(check.id)?.status)
        assertFailsWith<IllegalArgumentException> { store.tasks.complete(check.id) }
        assertTrue(store.servicing.tasks(ute.id).isEmpty())

        val jpeg = byteArrayOf(-1, -40, -1, 1)
        // A cost of 25.5 shows as $25.50, and the single page scan is counted.
        val adHoc = store.servicing.logService(ute.id, "Wipers", "2026-02-20", null, 25.5, "Me", null, listOf(PageScan(jpeg)))
        val history = store.servicing.history(ute.id).first { it.record.id == adHoc.id }
        assertEquals("\$25.50" to 1, history.costText to history.pageCount)
        // A blank title and a negative cost are refused.
        assertFailsWith<IllegalArgumentException> { store.servicing.logService(ute.id, " ", "2026-02-20", null, null, null, null) }
        assertFailsWith<IllegalArgumentException> { store.servicing.logService(ute.id, "X", "2026-02-20", null, -1.0, null, null) }
        // The trigger's meter belongs to another asset, so the task is refused.
        assertFailsWith<IllegalArgumentException> {
            store.tasks.create(ute.id, TaskInput("Bad", listOf(TriggerInput.Meter(store.meters.addMeter(store.assets.create(AssetInput("Other")).id, MeterUnit.HOURS).id, 5.0))))
        }
        store.servicing.removeRecord(adHoc.id)
        assertEquals(listOf("Check belts"), store.servicing.history(ute.id).map { it.record.title })
    }

    @Test
    fun staleMetersRemindersDraftsAndEstimates() {
        val odo = store.meters.addMeter(ute.id, MeterUnit.KILOMETRES)
        // The Boat allows 60 days before a meter goes stale.
        val boat = store.assets.create(AssetInput("Boat", staleReadingDays = 60))
        val motor = store.meters.addMeter(boat.id, MeterUnit.HOURS)
        store.tasks.create(ute.id, TaskInput("Tyres", listOf(TriggerInput.Meter(odo.id, 10000.0))))
        store.tasks.create(boat.id, TaskInput("Impeller", listOf(TriggerInput.Meter(motor.id, 100.0))))
        store.tasks.create(boat.id, TaskInput("Antifoul", listOf(TriggerInput.Calendar(CalendarUnit.DAY, 10)), reminderEnabled = true, reminderLeadDays = 7))
        clock.now = START + 31.days
        // Only the ute's never-read odometer is past its window; the boat allows 60 days.
        assertEquals(listOf(odo.id), store.servicing.staleMeters().map { it.meter.id })

        // Antifoul every 10 days from 1 Mar 2026 falls due on 11 Mar. A 7-day lead puts the
        // reminder on 4 Mar.
        clock.now = START
        val reminder = store.servicing.reminders().single()
        assertEquals(PlannedReminder(reminder.taskId, "2026-03-11", "2026-03-04", "Service due", "Boat: Antifoul is due in 7 days."), reminder)

        // With a null id, saveTask creates the task and a new hours meter at reading 40. It is due
        // every 500 h from the last service.
        val saved = store.servicing.saveTask(ute.id, null, TaskDraft("Belt", null, null, true, null, null, null, 500.0, null, null, false, 1, newMeterUnit = MeterUnit.HOURS, currentReading = 40.0, meterRepeat = MeterRepeat.FROM_LAST_SERVICE))
        // The draft read back holds the same 500 interval and last-done reading of 40.
        val draft = store.servicing.draft(saved.id)
        assertEquals(500.0 to 40.0, draft.meterInterval to draft.lastDoneReading)
        // A new miles meter is refused here, and so is editing the saved task with everyCount 3.
        // setDistanceUnit refuses hours.
        assertFailsWith<IllegalArgumentException> {
            store.servicing.saveTask(ute.id, null, draft.copy(meterId = null, newMeterUnit = MeterUnit.MILES))
        }
        assertFailsWith<IllegalArgumentException> { store.servicing.saveTask(ute.id, saved.id, draft.copy(everyCount = 3)) }
        assertFailsWith<IllegalArgumentException> { store.servicing.setDistanceUnit(MeterUnit.HOURS) }

        // 200 km over 10 days gives the 20 km a day the estimate uses.
        read(odo.id, 1000.0, -20)
        read(odo.id, 1200.0, -10)
        // The due figure of 1,500 km equals the first reading of 1,000 plus 500. From 1,200 at day
        // −10, the remaining 300 km at 20 a day takes 15 days, landing on 6 Mar. The reminder
        // comes 2 days earlier, on 4 Mar.
        val estimate = store.servicing.meterEstimate(null, odo.id, 500.0, null, null, null, 2)!!
        assertEquals("Due at 1,500 km", estimate.dueText)
        assertEquals("About 6 Mar 2026, at about 20 km a day.", estimate.whenText)
        assertEquals("Reminder about 4 Mar 2026.", estimate.reminderText)
    }
}
