package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterEstimate
import au.solraro.assetlog.data.TaskDraft
import au.solraro.assetlog.scheduling.MeterRepeat

/**
 * Meter-based estimate for the task being edited, from the current dialog
 * inputs; null when it can't be computed.
 */
internal fun estimateMeter(
    store: AssetlogStore,
    taskId: String?,
    meterId: String?,
    interval: Double?,
    existing: TaskDraft?,
    meterRepeat: MutableState<MeterRepeat>,
    firstDue: MutableState<String>,
    reminder: MutableState<Boolean>,
    leadDays: MutableState<String>,
): MeterEstimate? = runCatching {
    // A null meter or interval makes the !! throw, which runCatching turns into a null estimate. Commas are
    // stripped, so "12,500" reads as 12500.0. Blank lead days fall back to 1, negatives become 0.
    store.servicing.meterEstimate(
        taskId,
        meterId!!,
        interval!!,
        // The last reading only counts when it was taken on the same meter.
        existing?.lastDoneReading
            ?.takeIf { meterId == existing.meterId },
        meterRepeat.value,
        firstDue.value.trim().replace(",", "")
            .toDoubleOrNull(),
        if (reminder.value)
            leadDays.value.trim().toIntOrNull()?.coerceAtLeast(0) ?: 1
        else null,
    )
}.getOrNull()
