package au.solraro.assetlog.android

import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow
import kotlinx.coroutines.CoroutineScope

/** The photo-reading dialog's save-tap. */
fun photoReadingSaveAction(
    generic: String, scope: CoroutineScope, value: MutableState<String>,
    error: MutableState<String>, busy: MutableState<Boolean>, onDone: (Boolean) -> Unit,
    store: AssetlogStore, meter: MeterRow, confirming: MutableState<Boolean>,
): () -> Unit = {
    savePhotoReading(generic, scope, value, error, busy, onDone, store, meter, confirming)
}
