package au.solraro.assetlog.android

import android.util.Log

/**
 * Runs a photo-storage [action], logging any failure. Returns false if it fails.
 */
suspend fun writePhoto(action: () -> Unit): Boolean = runCatching { action() }
    .onFailure { Log.e("assetlog", "Could not save photo", it) }
    .isSuccess
