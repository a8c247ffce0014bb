package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore

/** List the assets, passing `true` to the store's list. */
suspend fun listAssets(store: AssetlogStore): List<Asset> =
    store.assets.list(true)
