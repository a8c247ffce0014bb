package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore

/**
 * The chosen currency code, or "AUD" if it can't be read.
 */
suspend fun currencyCode(store: AssetlogStore): String =
    runCatching { store.settings.currency().code }.getOrDefault("AUD")
