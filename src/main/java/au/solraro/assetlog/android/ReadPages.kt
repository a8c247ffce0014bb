package au.solraro.assetlog.android

import android.util.Log

import au.solraro.assetlog.data.PageScan

/** Read the picked pages; null when reading fails. */
internal fun readPages(work: () -> List<PageScan>): List<PageScan>? =
    runCatching(work)
        .onFailure { Log.e("assetlog", "Could not read page", it) }
        .getOrNull()
