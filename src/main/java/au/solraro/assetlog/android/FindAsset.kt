package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore

/** Look up the asset for [detail]. */
suspend fun findAsset(store: AssetlogStore, detail: String): Asset? =
    store.assets.get(detail)
