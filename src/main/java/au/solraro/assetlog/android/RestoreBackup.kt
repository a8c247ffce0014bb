/*
 * Streams a pending restore's file in chunks into the store with the caller's replace flag, and
 * turns the outcome into a Restored or logged Failed status.
 */
package au.solraro.assetlog.android

import android.content.Context
import android.util.Log
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.BackupException

/** Restores [restore]'s file with its passphrase. */
internal suspend fun restoreBackup(
    context: Context,
    restore: PendingRestore,
    store: AssetlogStore,
    replace: Boolean,
): BackupStatus = try {
    val info = context.contentResolver.openInputStream(restore.uri)
        ?.use { store.backup.restore(restore.passphrase, it.chunks(), replace) }
        ?: error("No input stream")
    BackupStatus.Restored(info)
} catch (failure: Throwable) {
    Log.e("assetlog", "Could not restore the backup", failure)
    // Only a BackupException supplies a problem, so any other failure passes null to message().
    BackupStatus.Failed((failure as? BackupException)?.problem.message())
}
