package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.Location

/**
 * A scanned tag's target: the asset with that short code, or else the location with it. The
 * location lookup is skipped when the asset already matched. Failures are logged and come back as
 * `(null, null)`.
 */
internal suspend fun findTagTarget(store: AssetlogStore, code: String): Pair<Asset?, Location?> = try {
    store.assets.findByShortCode(code).let { asset ->
        asset to (if (asset == null) store.locations.findByShortCode(code) else null)
    }
} catch (e: Throwable) {
    Log.e("assetlog", "Tag lookup failed", e)
    // A failed lookup and a code that matches nothing both give (null, null), so callers can't
    // tell them apart.
    null to null
}
