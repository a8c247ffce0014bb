package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.data.MeterUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switch a meter to another unit on the IO dispatcher, then notify the caller
 * back on the calling context.
 */
internal suspend fun changeMeterUnit(
    store: AssetlogStore,
    row: MeterRow,
    unit: MeterUnit,
    onChanged: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        runCatching { store.servicing.setMeterUnit(row.meter.id, unit) }
            .onFailure { Log.e("assetlog", "Could not change meter unit", it) }
    }
    // Called even when the update failed, so the caller refreshes either way; it runs back on the
    // calling context.
    onChanged()
}
