/*
 * Fetches an asset's valuations from the store. Any thrown error is logged and becomes an empty
 * list, which looks the same as having no valuations.
 */
package au.solraro.assetlog.android

import android.util.Log

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Valuation

internal suspend fun loadValuationHistory(store: AssetlogStore, assetId: String): List<Valuation> =
    runCatching { store.valuations.list(assetId) }
        .onFailure { Log.e("assetlog", "Could not load valuations", it) }
        .getOrDefault(emptyList())
