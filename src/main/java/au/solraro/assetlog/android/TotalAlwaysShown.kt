package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore

/**
 * Reads the always-show-total preference, treating a storage failure as `false`.
 */
internal suspend fun totalAlwaysShown(store: AssetlogStore): Boolean =
    runCatching { store.settings.showsTotalValue() }.getOrDefault(false)
