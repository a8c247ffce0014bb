package au.solraro.assetlog.android

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.PhotoKind
import au.solraro.assetlog.scan.GeminiScan

/**
 * Whether [assetId] can be scanned, given whether it has any photo that is not
 * an extra. False if the asset is missing or on any failure.
 */
suspend fun isScannable(store: AssetlogStore, assetId: String): Boolean =
    runCatching {
        val kinds = store.photos.kinds(assetId)
        // The photo kinds are read first; a missing asset then returns false without calling
        // canScan.
        GeminiScan.canScan(store.assets.get(assetId) ?: return@runCatching false, kinds.any { it != PhotoKind.EXTRA })
    }.getOrDefault(false)
