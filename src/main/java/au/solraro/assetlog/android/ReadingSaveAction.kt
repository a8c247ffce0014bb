package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** The meter-reading dialog's save-tap. */
fun readingSaveAction(
    generic: String, scope: CoroutineScope, value: MutableState<String>,
    error: MutableState<String>, busy: MutableState<Boolean>, onDone: (Boolean) -> Unit,
    store: AssetlogStore, meter: MeterRow, replacement: MutableState<Boolean>,
    confirming: MutableState<Boolean>, takenOn: MutableState<LocalDate>,
): () -> Unit = {
    saveReading(generic, scope, value, error, busy, onDone, store, meter, replacement, confirming, takenOn)
}
