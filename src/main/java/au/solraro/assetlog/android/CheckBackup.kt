package au.solraro.assetlog.android

import android.content.Context
import android.net.Uri
import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.BackupCheck

/**
 * Checks the backup at [uri] with [passphrase]. Returns null, after logging why, if it could not be
 * read.
 */
internal suspend fun checkBackup(
    context: Context,
    uri: Uri,
    store: AssetlogStore,
    passphrase: String?,
): BackupCheck? = try {
    // A missing stream is turned into an error so it is logged and returns null like any other
    // failure.
    context.contentResolver.openInputStream(uri)
        ?.use { store.backup.check(passphrase, it.chunks()) }
        ?: error("No input stream")
} catch (failure: Throwable) {
    Log.e("assetlog", "Could not read the backup", failure)
    null
}
