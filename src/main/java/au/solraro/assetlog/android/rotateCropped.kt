package au.solraro.assetlog.android

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.photo.CropQuad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns the photo a quarter-turn clockwise on the default dispatcher. The photo kept from
 * before a lift, if any, is turned as well so both stay in the same orientation, and the
 * crop frame is reset to the whole picture.
 */
suspend fun rotateCropped(
    image: MutableState<Bitmap>,
    beforeLift: MutableState<Bitmap?>,
    quad: MutableState<CropQuad>,
) {
    image.value = withContext(Dispatchers.Default) { PhotoProcessing.rotatedClockwise(image.value) }
    // Null stays null. Otherwise it is turned too, so restoring it keeps the same orientation as
    // the photo.
    beforeLift.value = beforeLift.value?.let {
        withContext(Dispatchers.Default) { PhotoProcessing.rotatedClockwise(it) }
    }
    // The old quad was placed on the unturned picture.
    quad.value = CropQuad.WHOLE
}
