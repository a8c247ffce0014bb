package au.solraro.assetlog.android

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

/**
 * The photo the system camera just saved to [PhotoProcessing.captureUri], decoded upright for
 * matching. A decode failure is logged and comes back as no photo.
 */
internal suspend fun systemCameraPhoto(context: Context): Bitmap? = runCatching {
    // Reads whatever the system camera last saved at the shared capture location.
    PhotoProcessing.decodeUpright(context, PhotoProcessing.captureUri(context), 2_048)
}.onFailure { Log.e("assetlog", "Could not read the photo", it) }.getOrNull()
