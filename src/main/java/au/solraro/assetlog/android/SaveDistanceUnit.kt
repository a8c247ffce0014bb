/*
 * Saves the servicing distance unit on the IO dispatcher. setDistanceUnit discards any failure, so
 * the caller never sees one.
 */
package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveDistanceUnit(store: AssetlogStore, unit: MeterUnit) =
    withContext(Dispatchers.IO) { setDistanceUnit(store, unit) }
