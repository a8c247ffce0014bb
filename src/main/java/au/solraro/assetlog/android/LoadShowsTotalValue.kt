package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore

/** Read the total-value preference from the store, or `null` when it can't be read. */
suspend fun loadShowsTotalValue(store: AssetlogStore): Boolean? =
    runCatching { store.settings.showsTotalValue() }.getOrNull()
