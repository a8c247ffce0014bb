/*
 * Pairs each page of a history row's record with its decoded thumbnail. Any thrown error is logged
 * and yields an empty list.
 */
package au.solraro.assetlog.android

import android.graphics.BitmapFactory
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.HistoryRow
import au.solraro.assetlog.data.RecordPage

/** The record's pages with their stored thumbnails, if any; empty on failure. */
internal fun loadRecordPages(
    store: AssetlogStore,
    row: HistoryRow,
): List<Pair<RecordPage, ImageBitmap?>> =
    runCatching {
        // A missing or undecodable thumbnail leaves only that page's bitmap null, and the page
        // stays listed.
        store.recordPages.pages(row.record.id).map { page ->
            page to store.recordPages.thumbnail(page.id)
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
        .onFailure { Log.e("assetlog", "Could not load pages", it) }
        .getOrDefault(emptyList())
