package au.solraro.assetlog.android

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.photo.PhotoScore

/**
 * Everything scored against [photo]; null when no asset has a photo to compare. Failures are logged
 * and come back in the result rather than crashing the flow.
 */
internal suspend fun matchPhoto(
    context: Context,
    store: AssetlogStore,
    assets: List<Asset>,
    photo: Bitmap,
): Result<List<PhotoScore>?> =
    runCatching { PhotoMatcher.get(context).matches(store, assets, photo) }
        .onFailure { Log.e("assetlog", "Photo match failed", it) }
