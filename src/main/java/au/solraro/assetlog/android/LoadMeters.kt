/*
 * Loads an asset's meter rows, logging any thrown exception and returning an empty list instead.
 */
package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow

internal suspend fun loadMeters(
    store: AssetlogStore,
    assetId: String,
): List<MeterRow> = runCatching {
    // This runs on the caller's dispatcher, since nothing here switches to IO.
    store.servicing.meters(assetId)
}
    .onFailure { Log.e("assetlog", "Could not load meters", it) }
    .getOrNull()
    .orEmpty()
