package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore

/**
 * Read the location's page data — the location itself plus every location and
 * asset (done ones included). A failure is logged and gives null.
 */
internal fun loadLocationPage(
    store: AssetlogStore,
    name: String,
): LocationPageData? = runCatching {
    // All three reads share one runCatching, so a failure in any of them turns the whole page into
    // null.
    LocationPageData(
        location = store.locations.get(name),
        locations = store.locations.list(),
        assets = store.assets.list(includeArchived = true),
    )
}.onFailure { e ->
    Log.e("assetlog", "Could not load location", e)
}.getOrNull()
