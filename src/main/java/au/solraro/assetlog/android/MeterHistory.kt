package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.data.ReadingRow

/** A meter's past readings; empty when they could not be loaded. */
suspend fun AssetlogStore.meterHistory(meter: MeterRow): List<ReadingRow> = runCatching {
    // A failed load is logged, then looks the same as a meter with no readings.
    servicing.readingHistory(meter.meter.id)
}.onFailure { Log.e("assetlog", "Could not load readings", it) }.getOrNull() ?: emptyList()
