package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.OutcomeKind

/** Adds the meter with the unit and label the dialog holds, then hands `true`; otherwise the failure's message, or [generic], goes to [error]. */
suspend fun meterSaveAction(
    onDone: (Boolean) -> Unit,
    generic: String,
    store: AssetlogStore,
    assetId: String,
    unit: MutableState<MeterUnit>,
    label: MutableState<String>,
    error: MutableState<String>,
) {
    val result = serviceWrite {
        store.servicing.addMeter(assetId, unit.value, label.value)
        DONE
    }
    // Only a DONE outcome reaches onDone; any other kind leaves onDone uncalled and sets the error
    // text.
    if (result.kind == OutcomeKind.DONE) {
        onDone(true)
    } else {
        // A failure without its own message falls back to generic.
        error.value = result.message ?: generic
    }
}
