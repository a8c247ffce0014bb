package au.solraro.assetlog.android

import android.util.Log

/** Persist a page change; true when it went through. */
internal fun savePages(
    action: () -> Unit,
): Boolean =
    runCatching(action)
        .onFailure { Log.e("assetlog", "Could not save pages", it) }
        .isSuccess
