package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore

/**
 * Reads the currency code from the settings.
 * Empty if it can't be read.
 */
internal suspend fun loadCurrencyCode(store: AssetlogStore): String =
    runCatching { store.settings.currency().code }.getOrDefault("")
