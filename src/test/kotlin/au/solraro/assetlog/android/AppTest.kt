/*
 * Runs the application object under Robolectric and checks two things. First, its store keeps
 * assets, the device id and short-code lookups when a second application instance is attached to
 * the same base context. Second, a recurring task with a reminder makes Reminders.schedule set
 * exactly one alarm, and firing that alarm posts one notification. Alarms and notifications are
 * polled for with waitFor rather than read at once, and the main looper is idled between tries so
 * that posted work gets to run.
 */
package au.solraro.assetlog.android

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.TaskDraft
import au.solraro.assetlog.scheduling.CalendarUnit
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The application: its store on the Android driver, and the task reminders it schedules. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = ApplicationProvider.getApplicationContext<AssetlogApp>()

    /** A second process of the app on the same files, as after a restart. */
    private fun restarted(): AssetlogApp = AssetlogApp().also {
        // Application.attach is not public, so it is called by reflection. Passing the first
        // instance's base context makes the new instance work on the same data directory, so its
        // store opens what the first one wrote.
        ReflectionHelpers.callInstanceMethod<Any>(
            Application::class.java, it, "attach", ClassParameter.from(Context::class.java, app.baseContext),
        )
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        // Makes up to 100 tries, fifty milliseconds apart, which is about five seconds in all.
        // Each try idles the main looper before checking, and the helper throws if every try
        // fails.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(50)
        }
        error("Timed out waiting for $what")
    }

    @Test
    fun storeOpensNewAndAgainAfterRestart() {
        assertTrue(app.store.assets.list().isEmpty())
        val asset = app.store.assets.create(AssetInput(name = "Ride-on mower"))

        // The second instance's store must open the existing data rather than start empty, and
        // must report the same device id.
        val again = restarted().store
        assertEquals(listOf("Ride-on mower"), again.assets.list().map { it.name })
        assertEquals(app.store.deviceId, again.deviceId)
        assertEquals(asset.id, again.assets.findByShortCode(asset.shortCode)?.id)
    }

    @Test
    fun plannedReminderIsScheduledAndPostsItsNotificationWhenDue() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val asset = app.store.assets.create(AssetInput(name = "Ride-on mower"))
        // With a one-month repeat, last done a month ago plus three days puts the next due date
        // about three days ahead.
        val lastDone = LocalDate.now().minusMonths(1).plusDays(3)
        app.store.servicing.saveTask(
            asset.id, null,
            TaskDraft(
                title = "Change the oil", details = null, componentId = null, isRecurring = true,
                everyCount = 1, everyUnit = CalendarUnit.MONTH, meterId = null, meterInterval = null,
                lastDoneOnIso = lastDone.toString(), lastDoneReading = null,
                reminderEnabled = true, reminderLeadDays = 7,
            ),
        )

        Reminders.schedule(app)
        val alarmManager = app.getSystemService(AlarmManager::class.java)!!
        val alarms = shadowOf(alarmManager)
        // The alarm is polled for, since schedule may return before the alarm is set.
        waitFor("the alarm") { alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        // Due in three days with a week's lead: it fires today.
        val nineToday = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(nineToday, alarm.triggerAtMs)

        // Sending the alarm's PendingIntent by hand plays the part of the alarm going off.
        alarm.operation!!.send()
        val notificationManager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(notificationManager)
        waitFor("the notification") { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        // Looking up the posted notification's channel id and comparing its name confirms the
        // notification went to the reminder channel.
        assertEquals(app.getString(R.string.reminder_channel), notificationManager.getNotificationChannel(posted.channelId).name)
        assertEquals("Service due", shadowOf(posted).contentTitle)
        assertTrue(shadowOf(posted).contentText.startsWith("Ride-on mower: Change the oil is due"), shadowOf(posted).contentText.toString())

        // Posted once: a later start plans no second alarm for the same due date.
        alarmManager.cancel(alarm.operation!!)
        Reminders.schedule(app)
        // There is nothing to wait for when no alarm is expected, so a fixed pause and a looper
        // idle give any scheduling work time to finish.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
