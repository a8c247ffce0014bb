package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The subset of [ids] that is AI-valued, or null on failure.
 */
suspend fun aiValuedIds(store: AssetlogStore, ids: List<String>): List<String>? = withContext(Dispatchers.IO) {
    // The exception is logged with its stack trace, then dropped. Callers see only null, not the
    // cause.
    runCatching { store.valuations.aiValuedIds(ids) }
        .onFailure { Log.e("assetlog", "Could not find AI-valued assets", it) }
        .getOrNull()
}
