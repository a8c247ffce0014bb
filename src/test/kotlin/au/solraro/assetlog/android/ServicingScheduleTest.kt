/*
 * Drives an asset's servicing page from app start: scheduling tasks by date, by use or both,
 * completing them with checks on cost and readings, logging other work, and attaching scanned
 * pages. ServicingUi launches MainActivity per test, opens the asset's servicing page, and offers
 * find, click, type, toggle and save helpers that poll until a node exists, scrolling the page's
 * list to it when no dialog is open. `addPage` answers the photo picker with a generated JPEG and
 * accepts the crop. Tests seed the store directly, then check both screen text and stored records.
 */
package au.solraro.assetlog.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.ServiceText
import au.solraro.assetlog.data.TaskDraft
import au.solraro.assetlog.scheduling.CalendarUnit
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.test.assertEquals
import org.robolectric.Shadows.shadowOf
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.toKotlinLocalDate
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Drives the servicing page of an asset, from the app's start. */
abstract class ServicingUi {
    /**
     * An empty rule, since each test launches its own activity through `servicing`.
     */
    @get:Rule val rule = createEmptyComposeRule()

    protected val app = ApplicationProvider.getApplicationContext<AssetlogApp>()
    protected val store: AssetlogStore get() = app.store
    /**
     * Set by `servicing` and closed after each test, so one test's activity does not carry over
     * into the next.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Assigned in `servicing`; `addPage` needs it to read and answer the picker request.
     */
    protected lateinit var activity: Activity

    @After fun close() { scenario?.close() }

    protected fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits for a node, scrolling the page's list to it when it is further down. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // On each poll, the main looper is advanced 50 ms. The poll succeeds once a node matches.
        // Otherwise, when no dialog is open, it tries to scroll the first scrollable list to the
        // match. `.let { false }` discards that attempt's result, so the wait always continues to
        // the next poll, and && skips scrolling entirely while a dialog is open.
        rule.waitUntil(15_000) {
            // Runs the main looper's delayed work too, such as a dialog's reload landing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
                rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() &&
                runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }.let { false }
        }
        // The newest match: the one in the open dialog, if there is one.
        return rule.onAllNodes(matcher).onLast().apply { runCatching { performScrollTo() } }
    }

    /**
     * Waits for the text; the found node is not used.
     */
    protected fun waitFor(text: String, substring: Boolean = false) {
        find(hasText(text, substring = substring))
    }

    protected fun click(text: String) {
        find(hasText(text) and hasClickAction()).performClick()
    }

    /**
     * Clears the field before typing, so the text replaces earlier input; for example, a cost of
     * "12x" becomes "120.50".
     */
    protected fun type(label: String, text: String) {
        find(hasSetTextAction() and hasText(label)).apply {
            performTextClearance()
            performTextInput(text)
        }
    }

    /** Saves the open dialog and waits for it to close. */
    protected fun save(label: Int = R.string.save) {
        click(s(label))
        // Waits until no dialog is left, so this suits only saves expected to succeed; refused
        // saves in the tests use `click` instead.
        rule.waitUntil(15_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    protected fun toggle(label: String) {
        find(isToggleable() and hasText(label)).performClick()
    }

    protected fun servicing(asset: Asset) {
        // Launches a fresh MainActivity, opens the asset by its name and then its servicing page,
        // and waits for the add-task action as the sign the page has loaded.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        click(asset.name)
        click(s(R.string.servicing_open))
        waitFor(s(R.string.task_add))
    }

    /** Answers the photo picker with a plain JPEG, then takes the whole crop. */
    protected fun addPage() {
        click(s(R.string.photo_choose))
        val file = File(app.cacheDir, "page.jpg")
        // A 300×400 all-white bitmap, written as JPEG at quality 90 into the cache, stands in for
        // the picked photo.
        val page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        file.outputStream().use { page.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Lets the click that starts the picker run, so the started request can be read.
        rule.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The task row has a Done button too, so the crop dialog is waited for first.
        waitFor("Filter")
        click("Done") // the crop dialog's
    }
}

/** Tasks and their schedules, completing them, logging other work, history and pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServicingScheduleTest : ServicingUi() {

    @Test fun schedulesByDateWithAReminderThenEditsAndDeletes() {
        val van = store.assets.create(AssetInput("Van"))
        servicing(van)
        click(s(R.string.task_add))
        type(s(R.string.task_title), "Oil change")
        // A count of 6 with the default unit shows as "Every 6 months".
        type(s(R.string.task_every_count), "6")
        toggle(s(R.string.task_reminder))
        // Turning on the reminder asks for the notification permission.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        type(s(R.string.task_reminder_days), "7")
        save()
        waitFor("Every 6 months")
        val task = store.servicing.tasks(van.id).single().task
        assertTrue(task.reminderEnabled)
        assertEquals(7, task.reminderLeadDays)

        click("Oil change")
        type(s(R.string.task_title), "Engine oil")
        save()
        waitFor("Engine oil")
        click("Engine oil")
        click(s(R.string.task_delete))
        click(s(R.string.delete))
        waitFor(s(R.string.schedule_empty))
        assertTrue(store.servicing.tasks(van.id).isEmpty())
    }

    @Test fun schedulesAOneOffByUseWithTheMeterEstimate() {
        val ute = store.assets.create(AssetInput("Ute"))
        val odometer = store.servicing.addMeter(ute.id, MeterUnit.KILOMETRES, null)
        // 10,000 km twenty days ago and 11,000 km now give 1,000 km over 20 days, or 50 km a day.
        // A 5,000 km interval from 11,000 puts the next service at 15,000 km.
        store.meters.logReading(odometer.id, 10_000.0, Clock.System.now() - 20.days)
        store.servicing.logReading(odometer.id, 11_000.0, isReplacement = false, confirmed = true)
        servicing(ute)
        click(s(R.string.task_add))
        type(s(R.string.task_title), "Tyres")
        click(s(R.string.task_by_use))
        type(s(R.string.task_meter_interval), "5000")
        waitFor("Due at 15,000 km")
        waitFor("50 km a day", substring = true)
        // Switching repeats off makes the task one-off, as "Once, after 5,000 km" shows.
        toggle(s(R.string.task_repeats))
        save()
        waitFor("Once, after 5,000 km")
    }

    @Test fun schedulesByDateAndUseOnANewMeter() {
        val mower = store.assets.create(AssetInput("Mower"))
        servicing(mower)
        click(s(R.string.task_add))
        type(s(R.string.task_title), "Blades")
        click(s(R.string.task_by_both))
        waitFor(s(R.string.task_whichever))
        type(s(R.string.task_every_count), "12")
        type(s(R.string.task_meter_interval), "50")
        save()
        waitFor("Every 12 months or 50 h")
        // With no meter on the asset, the use interval creates a new meter in hours, hence "50 h".
        assertEquals(MeterUnit.HOURS, store.servicing.meters(mower.id).single().meter.unit)
    }

    @Test fun completesATaskAfterRefusingABadAmountALowerReadingAndAskingAboutAJump() {
        val ute = store.assets.create(AssetInput("Ute"))
        val odometer = store.servicing.addMeter(ute.id, MeterUnit.KILOMETRES, null)
        // The last reading is 10,600. A reading of 9,000 below it is refused, and 50,000 is far
        // beyond the 30 km a day of the last twenty days, so it is flagged as a jump.
        store.meters.logReading(odometer.id, 10_000.0, Clock.System.now() - 30.days)
        store.meters.logReading(odometer.id, 10_600.0, Clock.System.now() - 10.days)
        val task = store.servicing.saveTask(
            ute.id, null,
            TaskDraft("Service", null, null, true, 6, CalendarUnit.MONTH, odometer.id, 10_000.0, null, null, false, 1),
        )
        servicing(ute)
        click(s(R.string.task_done))
        val today = LocalDate.now()
        // Yesterday is picked unless today is the 1st, so the chosen day stays within the month
        // the date picker opens on.
        val doneOn = if (today.dayOfMonth > 1) today.minusDays(1) else today
        click(ServiceText.date(today.toKotlinLocalDate()))
        // The day is matched by its full US-formatted date inside the picker's text.
        rule.onNode(hasText(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(doneOn), substring = true) and hasClickAction())
            .performClick()
        click(s(R.string.ok))
        type(s(R.string.service_cost), "12x")
        type(s(R.string.service_reading), "9000")
        click(s(R.string.save))
        // "12x" is not a valid amount, so the error shows and the dialog stays open.
        waitFor(s(R.string.error_amount))
        type(s(R.string.service_cost), "120.50")
        click(s(R.string.save))
        waitFor("lower than the last reading", substring = true)
        type(s(R.string.service_reading), "50000")
        click(s(R.string.save))
        waitFor("much more than usual", substring = true)
        type(s(R.string.service_by), "Sam")
        type(s(R.string.field_notes), "Synthetic oil")
        addPage()
        // The page is read off the main thread, so the save waits until it is listed.
        waitFor(app.resources.getQuantityString(R.plurals.pages_count_remove, 1, 1))
        // The jump warning switches the save button to save_anyway, which is needed to save past
        // it.
        save(R.string.save_anyway)
        waitFor(s(R.string.history_by, "Sam"))

        val record = store.servicing.history(ute.id).single()
        assertEquals(task.id, record.record.taskId)
        assertEquals(1, record.pageCount)
        assertTrue(record.costText!!.contains("120.50"))
        // The next one is counted from the day it was done.
        assertEquals(doneOn.toString(), store.servicing.draft(task.id).lastDoneOnIso)
    }

    @Test fun logsOtherWorkThenManagesTheRecordsPagesAndRemovesIt() {
        val boat = store.assets.create(AssetInput("Boat"))
        servicing(boat)
        click(s(R.string.history_log))
        type(s(R.string.service_title), "Hull clean")
        type(s(R.string.service_by), "Marina")
        save()
        waitFor(s(R.string.history_by, "Marina"))
        // Work logged outside the schedule is stored with no task id.
        assertNull(store.servicing.history(boat.id).single().record.taskId)

        click("Hull clean")
        waitFor(s(R.string.pages_none))
        addPage()
        waitFor(s(R.string.pages_page, 1))
        // Removing the only page brings back the no-pages text.
        click(s(R.string.value_remove))
        waitFor(s(R.string.pages_none))
        click(s(R.string.scan_close))

        click(s(R.string.remove))
        waitFor(s(R.string.history_remove_title))
        // The first remove opens a confirmation dialog; the second, inside it, deletes the record.
        click(s(R.string.remove))
        waitFor(s(R.string.history_empty))
    }
}
