package au.solraro.assetlog.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

/** Decode a picked photo upright; null when it can't be read. */
private fun readPhoto(context: Context, uri: Uri): Bitmap? =
    runCatching { PhotoProcessing.decodeUpright(context, uri, 3200) }
        .onFailure { Log.e("assetlog", "Could not read photo", it) }
        .getOrNull()
