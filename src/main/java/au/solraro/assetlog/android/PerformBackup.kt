/*
 * Exports the store through a buffered stream to the file at a URI, reporting Saved with the
 * export's result or, after logging, Failed.
 */
package au.solraro.assetlog.android

import android.content.Context
import android.net.Uri
import android.util.Log
import au.solraro.assetlog.data.AssetlogStore

internal suspend fun performBackup(
    context: Context,
    uri: Uri,
    store: AssetlogStore,
    passphrase: String,
): BackupStatus = try {
    // Closing the stream through use also flushes its buffer before Saved is built.
    val info = context.contentResolver.openOutputStream(uri)?.buffered()
        ?.use { stream -> store.backup.export(passphrase) { stream.write(it) } }
        ?: error("No output stream")
    BackupStatus.Saved(info)
} catch (failure: Throwable) {
    Log.e("assetlog", "Could not save the backup", failure)
    BackupStatus.Failed(R.string.backup_save_failed)
}
