package au.solraro.assetlog.android

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.photo.CropQuad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Straightens the photo to the crop quad on the default dispatcher, then hands the result
 * to [onDone].
 */
suspend fun straightenCropped(
    onDone: (Bitmap) -> Unit,
    image: MutableState<Bitmap>,
    quad: MutableState<CropQuad>,
) {
    val straightened = withContext(Dispatchers.Default) {
        PhotoProcessing.straightened(image.value, quad.value)
    }
    // Runs back on the caller's context. Image and quad are left unchanged here, so onDone decides
    // what to keep.
    onDone(straightened)
}
