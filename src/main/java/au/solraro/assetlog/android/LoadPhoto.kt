package au.solraro.assetlog.android

import android.content.Context
import android.net.Uri
import android.util.Log

/** Photo for an attachment: decoded upright when cropping, otherwise converted to JPEG; null if it can't be read. */
internal fun loadPhoto(crop: Boolean, context: Context, uri: Uri): Any? =
    runCatching {
        // Any exception from either branch is logged and becomes null, so callers only need a null
        // check.
        if (crop) PhotoProcessing.decodeUpright(context, uri, 3200)
        else PhotoProcessing.toJpeg(context, uri)
    }.onFailure { Log.e("assetlog", "Could not read photo", it) }.getOrNull()
