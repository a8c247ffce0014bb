package au.solraro.assetlog.android

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import au.solraro.assetlog.data.PlannedReminder
import java.time.LocalDate
import java.time.ZoneId
import kotlin.concurrent.thread

/**
 * Task reminders: each planned reminder of the store's servicing becomes an alarm at [HOUR] on its
 * day, and the alarm a notification on the reminder channel. A reminder is posted once for each due
 * date; a day already past fires at once.
 */
object Reminders {

    private const val CHANNEL = "task_reminders"
    private const val HOUR = 9
    private const val EXTRA_TASK = "task"
    private const val PREFS = "reminders"
    private const val POSTED = "posted"

    /**
     * Sets an alarm for every planned reminder not yet posted. It runs on its own thread, as the
     * store opens on first use and startup must not wait for it.
     */
    fun schedule(context: Context) {
        val app = context.applicationContext as AssetlogApp
        thread(name = "reminders") {
            runCatching { plan(app, app.store.servicing.reminders()) }
                .onFailure { Log.e("assetlog", "Could not schedule reminders", it) }
        }
    }

    private fun plan(context: Context, reminders: List<PlannedReminder>) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val keys = reminders.map(::key).toSet()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Keys of reminders that are no longer planned (done, or turned off) are dropped.
        val posted = prefs.getStringSet(POSTED, emptySet()).orEmpty().intersect(keys)
        prefs.edit().putStringSet(POSTED, posted).apply()
        for (reminder in reminders.filter { key(it) !in posted }) {
            val at = LocalDate.parse(reminder.fireOnIso).atTime(HOUR, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val intent = Intent(context, Receiver::class.java).putExtra(EXTRA_TASK, reminder.taskId)
            val operation = PendingIntent.getBroadcast(
                context, reminder.taskId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            alarms.set(AlarmManager.RTC_WAKEUP, at, operation)
        }
    }

    private fun key(reminder: PlannedReminder) = "${reminder.taskId}@${reminder.dueOnIso}"

    /** Posts the task's reminder as the store plans it now, so a task done meanwhile stays quiet. */
    private fun post(context: Context, taskId: String) {
        val app = context.applicationContext as AssetlogApp
        val reminder = app.store.servicing.reminders().firstOrNull { it.taskId == taskId } ?: return
        if (LocalDate.parse(reminder.fireOnIso).isAfter(LocalDate.now())) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL, context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = context.getString(R.string.reminder_channel_body) },
        )
        val open = PendingIntent.getActivity(
            context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(reminder.title)
            .setContentText(reminder.body)
            .setStyle(Notification.BigTextStyle().bigText(reminder.body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(POSTED, prefs.getStringSet(POSTED, emptySet()).orEmpty() + key(reminder)).apply()
        manager.notify(taskId.hashCode(), notification)
    }

    /** Receives the alarms that [schedule] sets. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val taskId = intent.getStringExtra(EXTRA_TASK) ?: return
            val pending = goAsync()
            thread(name = "reminder") {
                runCatching { post(context, taskId) }
                    .onFailure { Log.e("assetlog", "Could not post a reminder", it) }
                pending.finish()
            }
        }
    }
}
