/*
 * Totals the stored valuations of the given asset ids on the IO dispatcher, logging any failure
 * and returning null instead of throwing.
 */
package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ValueTotal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Total value of [ids], or null on failure.
 */
suspend fun totalValues(store: AssetlogStore, ids: List<String>): ValueTotal? = withContext(Dispatchers.IO) {
    // Any exception from the store becomes null, so callers must read null as failure rather than
    // as a zero total.
    runCatching { store.valuations.total(ids) }
        .onFailure { Log.e("assetlog", "Could not total asset values", it) }
        .getOrNull()
}
