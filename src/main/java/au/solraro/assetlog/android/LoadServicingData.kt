package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore

// Loads the servicing data for one asset, logging and returning null if any read fails.
internal fun loadServicingData(store: AssetlogStore, assetId: String): ServicingData? {
    // Every read shares one catch, so any single failure discards the others and the caller never
    // gets partial servicing data.
    return runCatching {
        val servicing = store.servicing
        ServicingData(
            tasks = servicing.tasks(assetId),
            components = servicing.components(assetId),
            meters = servicing.meters(assetId),
            history = servicing.history(assetId),
            addableMeterUnits = servicing.addableMeterUnits(assetId)
        )
    }.onFailure { Log.e("assetlog", "Could not load servicing", it) }.getOrNull()
}
