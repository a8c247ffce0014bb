package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetInput
import au.solraro.assetlog.data.AssetlogStore

/** Applies a scanned [input] to the asset, returning whether it succeeded. */
suspend fun applyScan(store: AssetlogStore, assetId: String, input: AssetInput): Boolean =
    runCatching { store.assets.update(assetId, input) }
        .onFailure { Log.e("assetlog", "Could not apply scan", it) }
        .isSuccess
