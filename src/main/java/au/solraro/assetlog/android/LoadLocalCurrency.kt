package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.LocalCurrency

/** Read the user-picked currency from the store, or `null` when it can't be read. */
suspend fun loadLocalCurrency(store: AssetlogStore): LocalCurrency? =
    runCatching { store.settings.currency() }.getOrNull()
