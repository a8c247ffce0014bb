package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ValueFigure

/** Current figure with the currency code; null when there is no figure or the read failed. */
internal fun currentValueFigure(store: AssetlogStore, assetId: String): Pair<ValueFigure, String>? =
    runCatching {
        // The currency is read only when a figure exists; a failure in either read also yields
        // null.
        store.valuations.currentFigure(assetId)?.let { figure ->
            figure to store.settings.currency().code
        }
    }.onFailure { Log.e("assetlog", "Could not load valuations", it) }.getOrNull()
