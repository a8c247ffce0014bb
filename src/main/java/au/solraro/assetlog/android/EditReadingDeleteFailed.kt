package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.ReadingRow

// Removes the reading; returns true when that failed.
suspend fun editReadingDeleteFailed(store: AssetlogStore, row: ReadingRow): Boolean =
        runCatching { store.servicing.removeReading(row.id) }
            .onFailure { Log.e("assetlog", "Could not remove reading", it) }
            .isFailure
