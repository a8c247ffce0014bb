package au.solraro.assetlog.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the backup off the main thread, then publishes its outcome to [status]. */
internal suspend fun runBackupSave(
    context: Context,
    uri: Uri,
    store: AssetlogStore,
    passphrase: String,
    status: MutableState<BackupStatus>,
) {
    // performBackup runs on the IO dispatcher, and this call suspends until it returns.
    val result = withContext(Dispatchers.IO) { performBackup(context, uri, store, passphrase) }
    // Written back on the caller's context, not on an IO thread.
    status.value = result
}
