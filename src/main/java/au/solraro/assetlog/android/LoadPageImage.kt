/*
 * Fetches a page's stored image bytes and decodes them into a Compose bitmap for display.
 */
package au.solraro.assetlog.android

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.RecordPage

/** Full-size page image; null when missing or on failure. */
internal fun loadPageImage(
    store: AssetlogStore,
    page: RecordPage,
): ImageBitmap? = runCatching {
    // Missing bytes, or bytes BitmapFactory can't decode, give null without throwing.
    store.recordPages.image(page.id)
        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
}.getOrNull()
