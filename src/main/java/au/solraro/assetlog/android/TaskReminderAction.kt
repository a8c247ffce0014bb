package au.solraro.assetlog.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Turns a task's reminder on or off. */
fun taskReminderAction(
    context: Context, permission: ManagedActivityResultLauncher<String, Boolean>,
    reminder: MutableState<Boolean>,
): (Boolean) -> Unit = { enabled -> setTaskReminder(context, permission, reminder, enabled) }
