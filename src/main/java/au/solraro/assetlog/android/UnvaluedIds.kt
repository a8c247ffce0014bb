package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The subset of [ids] that has no valuation yet, or null on failure. */
suspend fun unvaluedIds(store: AssetlogStore, ids: List<String>): List<String>? = withContext(Dispatchers.IO) {
    // A failed lookup yields null, which callers can tell apart from an empty list returned by the
    // store.
    runCatching { store.valuations.unvaluedIds(ids) }
        .onFailure { Log.e("assetlog", "Could not find unvalued assets", it) }
        .getOrNull()
}
