package au.solraro.assetlog.android

import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import au.solraro.assetlog.data.AssetlogStore

/**
 * Loads a stored photo's original image and decodes it. Null if there is no
 * image or on any load or decode failure.
 */
suspend fun openPhoto(store: AssetlogStore, photoId: String): ImageBitmap? = runCatching {
    // A missing image gives null without logging; only thrown failures are logged.
    store.photos.image(photoId)?.let { decode(it) }
}.onFailure { Log.e("assetlog", "Could not load photo", it) }.getOrNull()
