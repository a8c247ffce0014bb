package au.solraro.assetlog.android

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.photo.CropQuad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cuts the subject out of the photo on the default dispatcher. When no subject is found,
 * [noSubject] is set and the photo is left as it was. Otherwise the current photo is kept
 * in [beforeLift], the lifted subject replaces it in [image], and [quad] is reset to the
 * whole picture.
 */
suspend fun liftCroppedSubject(
    image: MutableState<Bitmap>,
    noSubject: MutableState<Boolean>,
    beforeLift: MutableState<Bitmap?>,
    quad: MutableState<CropQuad>,
) {
    val lifted = withContext(Dispatchers.Default) { SubjectLift.lifted(image.value) }
    if (lifted == null) {
        noSubject.value = true
    } else {
        // Must run before the next line, because once image is replaced, image.value is already
        // the lifted subject and the original would be lost.
        beforeLift.value = image.value
        image.value = lifted
        quad.value = CropQuad.WHOLE
    }
}
