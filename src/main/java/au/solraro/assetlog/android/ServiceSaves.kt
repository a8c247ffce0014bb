package au.solraro.assetlog.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Component
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.OutcomeKind
import au.solraro.assetlog.data.PageScan
import au.solraro.assetlog.data.ReadingRow
import au.solraro.assetlog.data.ServiceOutcome
import au.solraro.assetlog.data.TaskDraft
import au.solraro.assetlog.data.TaskRow
import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.scheduling.MeterRepeat
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A typed number, with thousands separators allowed; null when blank or not a number. */
internal fun typedNumber(text: String): Double? = text.trim().replace(",", "").toDoubleOrNull()

/** Optional text: trimmed, null when blank. */
private fun optional(text: String): String? = text.trim().ifEmpty { null }

/**
 * Runs a servicing write and hands its outcome to the dialog: done closes it, a reading that
 * needs confirming turns the save into "save anyway", and a failure shows its message.
 */
private fun runServiceSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    confirming: MutableState<Boolean>?,
    generic: String,
    onDone: (Boolean) -> Unit,
    write: () -> ServiceOutcome,
) {
    error.value = ""
    busy.value = true
    scope.launch {
        val result = serviceWrite(write)
        busy.value = false
        when (result.kind) {
            OutcomeKind.DONE -> onDone(true)
            OutcomeKind.NEEDS_CONFIRMATION -> {
                confirming?.value = true
                error.value = result.message ?: generic
            }
            OutcomeKind.FAILED -> error.value = result.message ?: generic
        }
    }
}

/** Completes [row]'s task with the dialog's values; the task's schedule moves on from [doneOn]. */
fun completeDialogSave(
    badAmount: String, scope: CoroutineScope, cost: MutableState<String>, error: MutableState<String>,
    reading: MutableState<String>, busy: MutableState<Boolean>, onDone: (Boolean) -> Unit, generic: String,
    store: AssetlogStore, row: TaskRow, doneOn: MutableState<LocalDate>, confirming: MutableState<Boolean>,
    by: MutableState<String>, notes: MutableState<String>, pages: MutableState<List<PageScan>>,
) {
    val amount = AmountInput.parse(cost.value)
    if (amount == AmountInput.INVALID) {
        error.value = badAmount
        return
    }
    // A blank reading is none; the store asks for one when the task watches a meter.
    val meterValue = typedNumber(reading.value)
    runServiceSave(scope, busy, error, confirming, generic, onDone) {
        store.servicing.completeTask(
            row.task.id, doneOn.value.toString(), meterValue, confirming.value, amount,
            optional(by.value), optional(notes.value), pages.value,
        )
    }
}

/** Logs a service: completes the chosen task, or records work that no task names. */
fun logServiceSave(
    badAmount: String, scope: CoroutineScope, cost: MutableState<String>, error: MutableState<String>,
    task: MutableState<TaskRow?>, reading: MutableState<String>, busy: MutableState<Boolean>,
    onDone: (Boolean) -> Unit, generic: String, store: AssetlogStore, assetId: String,
    doneOn: MutableState<LocalDate>, confirming: MutableState<Boolean>, by: MutableState<String>,
    notes: MutableState<String>, pages: MutableState<List<PageScan>>, title: MutableState<String>,
    componentId: MutableState<String>,
) {
    val row = task.value
    if (row != null) {
        completeDialogSave(
            badAmount, scope, cost, error, reading, busy, onDone, generic, store, row, doneOn,
            confirming, by, notes, pages,
        )
        return
    }
    val amount = AmountInput.parse(cost.value)
    if (amount == AmountInput.INVALID) {
        error.value = badAmount
        return
    }
    runServiceSave(scope, busy, error, null, generic, onDone) {
        store.servicing.logService(
            assetId, title.value, doneOn.value.toString(), optional(componentId.value), amount,
            optional(by.value), optional(notes.value), pages.value,
        )
        DONE
    }
}

/** Adds [component], or saves the changes to it. */
fun componentDialogSave(
    scope: CoroutineScope, busy: MutableState<Boolean>, onDone: (Boolean) -> Unit, generic: String,
    store: AssetlogStore, assetId: String, component: Component?, name: MutableState<String>,
    part: MutableState<String>, installed: MutableState<LocalDate?>, notes: MutableState<String>,
    error: MutableState<String>,
) {
    runServiceSave(scope, busy, error, null, generic, onDone) {
        store.servicing.saveComponent(
            assetId, component?.id, name.value.trim(), optional(part.value),
            installed.value?.toString(), optional(notes.value),
        )
        DONE
    }
}

/** Logs a reading on [meter], taken on [takenOn]; [replacement] marks a new or reset meter. */
fun saveReading(
    generic: String, scope: CoroutineScope, value: MutableState<String>, error: MutableState<String>,
    busy: MutableState<Boolean>, onDone: (Boolean) -> Unit, store: AssetlogStore, meter: MeterRow,
    replacement: MutableState<Boolean>, confirming: MutableState<Boolean>, takenOn: MutableState<LocalDate>,
) {
    val number = typedNumber(value.value) ?: return
    runServiceSave(scope, busy, error, confirming, generic, onDone) {
        store.servicing.logReading(
            meter.meter.id, number, replacement.value, confirming.value, takenOn.value.toString(),
        )
    }
}

/** Logs the reading read from a photo on [meter], taken now. */
fun savePhotoReading(
    generic: String, scope: CoroutineScope, value: MutableState<String>, error: MutableState<String>,
    busy: MutableState<Boolean>, onDone: (Boolean) -> Unit, store: AssetlogStore, meter: MeterRow,
    confirming: MutableState<Boolean>,
) {
    val number = typedNumber(value.value) ?: return
    runServiceSave(scope, busy, error, confirming, generic, onDone) {
        store.servicing.logPhotoReading(meter.meter.id, number, confirming.value)
    }
}

/** Corrects [reading]'s value and the day it was taken. */
fun editReadingSave(
    generic: String, scope: CoroutineScope, value: MutableState<String>, error: MutableState<String>,
    busy: MutableState<Boolean>, onDone: (Boolean) -> Unit, store: AssetlogStore, reading: ReadingRow,
    takenOn: MutableState<LocalDate>, confirming: MutableState<Boolean>,
) {
    val number = typedNumber(value.value) ?: return
    runServiceSave(scope, busy, error, confirming, generic, onDone) {
        store.servicing.editReading(reading.id, number, takenOn.value.toString(), confirming.value)
    }
}

/** Deletes [reading]; a failure shows [generic]. */
fun editReadingDelete(
    scope: CoroutineScope, busy: MutableState<Boolean>, generic: String, onDone: (Boolean) -> Unit,
    store: AssetlogStore, reading: ReadingRow, error: MutableState<String>,
) {
    busy.value = true
    scope.launch {
        val failed = withContext(Dispatchers.IO) { editReadingDeleteFailed(store, reading) }
        busy.value = false
        if (failed) error.value = generic else onDone(true)
    }
}

/**
 * Saves the task dialog: the schedule by date, by use or both, and the reminder. Scheduling by
 * use with no meter chosen adds a meter of [newUnit] when the asset can take one.
 */
fun saveTask(
    chooseMeter: String, start: TaskDraft, scope: CoroutineScope, scheduleBy: MutableState<ScheduleBy>,
    meterId: MutableState<String>, newUnit: MutableState<MeterUnit>, error: MutableState<String>,
    everyCount: MutableState<String>, meterInterval: MutableState<String>, firstDue: MutableState<String>,
    title: MutableState<String>, componentId: MutableState<String>, recurring: MutableState<Boolean>,
    everyUnit: MutableState<CalendarUnit>, lastDoneOn: MutableState<LocalDate?>,
    reminder: MutableState<Boolean>, leadDays: MutableState<String>, meterRepeat: MutableState<MeterRepeat>,
    busy: MutableState<Boolean>, onDone: (Boolean) -> Unit, generic: String, store: AssetlogStore,
    assetId: String, taskId: String?,
) {
    val byDate = scheduleBy.value != ScheduleBy.USE
    val byUse = scheduleBy.value != ScheduleBy.DATE
    val meter = if (byUse) optional(meterId.value) else null
    val draft = start.copy(
        title = title.value.trim(),
        componentId = optional(componentId.value),
        isRecurring = recurring.value,
        everyCount = if (byDate) everyCount.value.trim().toIntOrNull() else null,
        everyUnit = if (byDate) everyUnit.value else null,
        lastDoneOnIso = if (byDate) lastDoneOn.value?.toString() else null,
        meterId = meter,
        meterInterval = if (byUse) typedNumber(meterInterval.value) else null,
        // The last service's reading only anchors the schedule on the meter it was read from.
        lastDoneReading = start.lastDoneReading?.takeIf { meter != null && meter == start.meterId },
        meterRepeat = if (byUse) meterRepeat.value else null,
        firstDueReading = if (byUse) typedNumber(firstDue.value) else null,
        reminderEnabled = reminder.value,
        reminderLeadDays = leadDays.value.trim().toIntOrNull()?.coerceAtLeast(0) ?: 1,
        newMeterUnit = null,
        currentReading = null,
    )
    runServiceSave(scope, busy, error, null, generic, onDone) {
        val adding = byUse && meter == null
        if (adding && newUnit.value !in store.servicing.addableMeterUnits(assetId)) {
            ServiceOutcome(OutcomeKind.FAILED, chooseMeter)
        } else {
            store.servicing.saveTask(assetId, taskId, if (adding) draft.copy(newMeterUnit = newUnit.value) else draft)
            DONE
        }
    }
}

/**
 * Turns a task's reminder on or off. Turning it on asks for the notification permission where
 * Android needs one and it isn't granted yet.
 */
fun setTaskReminder(
    context: Context, permission: ManagedActivityResultLauncher<String, Boolean>,
    reminder: MutableState<Boolean>, enabled: Boolean,
) {
    reminder.value = enabled
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
