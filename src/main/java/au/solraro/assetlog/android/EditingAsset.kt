package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore

/**
 * Returns the stored [Asset] for the form route, or `null` when the store has none for it.
 */
internal suspend fun editingAsset(store: AssetlogStore, formRoute: String): Asset? =
    store.assets[formRoute]
