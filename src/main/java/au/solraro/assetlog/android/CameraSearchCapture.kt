package au.solraro.assetlog.android

import android.content.Context
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Load the captured photo off the main thread and match it against the
// assets. A photo that cannot be loaded ends the search on a message.
internal suspend fun captureAndMatch(
    matchFailed: String,
    context: Context,
    scope: CoroutineScope,
    state: MutableState<CameraSearchState?>,
    store: AssetlogStore,
    assets: List<Asset>,
    noPhotos: String,
) {
    // Runs on the IO dispatcher so loading the photo does not block the caller's thread.
    val captured = withContext(Dispatchers.IO) { systemCameraPhoto(context) }
    when (captured) {
        null -> {
            // With no photo, matching never starts and the search ends on the failure message.
            state.value = CameraSearchState.Message(matchFailed)
            return
        }
        else -> {
            matchCameraSearchPhoto(scope, state, context, store, assets, noPhotos, matchFailed, captured)
        }
    }
}
