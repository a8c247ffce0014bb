package au.solraro.assetlog.android

import android.util.Log

import au.solraro.assetlog.data.AssetlogStore

/**
 * Deletes a valuation.
 * [Result] separates success from failure.
 */
internal suspend fun removeValuation(store: AssetlogStore, id: String): Result<Unit> =
    runCatching { store.valuations.remove(id) }
        .onFailure { Log.e("assetlog", "Could not remove valuation", it) }
