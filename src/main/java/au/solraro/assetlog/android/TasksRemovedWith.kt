package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow

/** Names of the tasks that would be removed along with the meter; empty on failure. */
internal suspend fun tasksRemovedWith(
    store: AssetlogStore,
    meter: MeterRow,
): List<String> = runCatching { store.servicing.tasksRemovedWith(meter.meter.id) }
    .getOrDefault(emptyList())
