package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remove a recorded entry on the IO dispatcher, then close the dialog and refresh.
 */
internal suspend fun removeRecord(
    store: AssetlogStore,
    open: ServiceDialog.RemoveRecord,
    onChanged: () -> Unit,
    dialog: MutableState<ServiceDialog?>,
) {
    withContext(Dispatchers.IO) {
        runCatching { store.servicing.removeRecord(open.recordId) }
            .onFailure { Log.e("assetlog", "Could not remove record", it) }
    }
    // Closes and refreshes even if the removal failed.
    closeAndRefresh(onChanged, dialog, true)
}
