package au.solraro.assetlog.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

/**
 * Reads a picked or captured image from a URI as an upright bitmap. Null on
 * any read failure.
 */
suspend fun readUprightPhoto(context: Context, uri: Uri): Bitmap? = runCatching {
    // Failures from decoding are logged and become null; the 3200 value is passed through
    // unchanged.
    PhotoProcessing.decodeUpright(context, uri, 3200)
}.onFailure { Log.e("assetlog", "Could not read photo", it) }.getOrNull()
