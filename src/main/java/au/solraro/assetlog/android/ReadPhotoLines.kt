package au.solraro.assetlog.android

import android.graphics.Bitmap
import android.util.Log

/**
 * Every readable line of text in [photo] — the photo-search camera's OCR. Never throws: an OCR
 * failure just leaves a photo with no text to match an asset against, logged like the rest of the
 * best-effort camera reads.
 */
internal suspend fun readPhotoLines(photo: Bitmap): List<String> =
    runCatching { PhotoText.read(photo) }
        .onFailure { Log.e("assetlog", "Reading the photo's text failed", it) }
        .getOrDefault(emptyList())
