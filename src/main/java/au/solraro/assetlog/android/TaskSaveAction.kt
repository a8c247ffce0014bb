package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.TaskDraft
import au.solraro.assetlog.scheduling.CalendarUnit
import au.solraro.assetlog.scheduling.MeterRepeat
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** The task dialog's save-tap. */
fun taskSaveAction(
    chooseMeter: String, start: TaskDraft, scope: CoroutineScope,
    scheduleBy: MutableState<ScheduleBy>, meterId: MutableState<String>,
    newUnit: MutableState<MeterUnit>, error: MutableState<String>,
    everyCount: MutableState<String>, meterInterval: MutableState<String>,
    firstDue: MutableState<String>, title: MutableState<String>,
    componentId: MutableState<String>, recurring: MutableState<Boolean>,
    everyUnit: MutableState<CalendarUnit>, lastDoneOn: MutableState<LocalDate?>,
    reminder: MutableState<Boolean>, leadDays: MutableState<String>,
    meterRepeat: MutableState<MeterRepeat>, busy: MutableState<Boolean>,
    onDone: (Boolean) -> Unit, generic: String, store: AssetlogStore,
    assetId: String, taskId: String?,
): () -> Unit = {
    saveTask(
        chooseMeter, start, scope, scheduleBy, meterId, newUnit, error, everyCount,
        meterInterval, firstDue, title, componentId, recurring, everyUnit, lastDoneOn,
        reminder, leadDays, meterRepeat, busy, onDone, generic, store, assetId, taskId,
    )
}
