package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore

/** Look up the asset for [assetId]. */
suspend fun findAsset(store: AssetlogStore, assetId: String): Asset? =
    store.assets.get(assetId)
