/*
 * Decodes a photo chosen from the library and, if that works, hands it to the same camera-search
 * matching as a fresh capture; otherwise it sets the search state to the failure message.
 */
package au.solraro.assetlog.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * matchFailed serves both as this function's unreadable-photo message and as the message passed on
 * for a failed match.
 */
internal suspend fun matchLibraryPhoto(
    matchFailed: String,
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    state: MutableState<CameraSearchState?>,
    store: AssetlogStore,
    assets: List<Asset>,
    noPhotos: String,
) {
    // Decoded off the main thread; an unreadable pick is logged and comes back as no photo.
    val photo: Bitmap? = withContext(Dispatchers.IO) {
        // Uses the same decode call and 2_048 argument as systemCameraPhoto, so library and camera
        // photos are prepared alike.
        runCatching { PhotoProcessing.decodeUpright(context, uri, 2_048) }
            .onFailure { Log.e("assetlog", "Could not read the chosen photo", it) }
            .getOrNull()
    }
    if (photo != null) {
        matchCameraSearchPhoto(scope, state, context, store, assets, noPhotos, matchFailed, photo)
    } else {
        state.value = CameraSearchState.Message(matchFailed)
    }
}
