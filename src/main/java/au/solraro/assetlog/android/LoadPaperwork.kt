package au.solraro.assetlog.android

import android.graphics.BitmapFactory
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import au.solraro.assetlog.data.AssetlogStore

/**
 * Loads a valuation's evidence, decodes it, and returns a UI-ready bitmap.
 * Missing evidence, undecodable data and errors all give null.
 */
internal suspend fun loadPaperwork(store: AssetlogStore, id: String): ImageBitmap? =
    runCatching {
        // Missing evidence skips decoding and returns null without logging.
        store.valuations.evidence(id)?.let {
            // Undecodable bytes give null here rather than an exception, so nothing is logged.
            BitmapFactory.decodeByteArray(it, 0, it.size)
        }
    }.onFailure { Log.e("assetlog", "Could not load paperwork", it) }.getOrNull()?.asImageBitmap()
