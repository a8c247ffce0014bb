package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterUnit

/**
 * Read the user-picked meter unit from the store. `null` when it can't be read.
 */
suspend fun loadDistanceUnit(store: AssetlogStore): MeterUnit? =
    runCatching { store.servicing.distanceUnit() }.getOrNull()
