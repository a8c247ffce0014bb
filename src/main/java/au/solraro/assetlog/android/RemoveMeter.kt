package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remove a meter on the IO dispatcher, then report completion with a refresh
 * request; failures are only logged.
 */
internal suspend fun removeMeter(
    store: AssetlogStore,
    meter: MeterRow,
    onDone: (refresh: Boolean) -> Unit,
) {
    withContext(Dispatchers.IO) {
        runCatching { store.servicing.removeMeter(meter.meter.id) }
            .onFailure { Log.e("assetlog", "Could not remove meter", it) }
    }
    // Always requests a refresh, even when the removal failed and was only logged.
    onDone(true)
}
