package au.solraro.assetlog.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import au.solraro.assetlog.data.AssetlogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks whether [uri] is encrypted, then either asks for its passphrase or inspects it right away. */
internal suspend fun openBackup(
    uri: Uri,
    context: Context,
    store: AssetlogStore,
    status: MutableState<BackupStatus?>,
    askingToOpen: MutableState<Uri?>,
    scope: CoroutineScope,
    pending: MutableState<PendingRestore?>,
) {
    // Null means the file could not be opened or read, which the when below reports as a failed
    // restore.
    val encrypted = withContext(Dispatchers.IO) {
        try {
            val start = context.contentResolver.openInputStream(uri)
                ?.use { stream ->
                    val next = stream.chunks()
                    // Reads up to the first 8 bytes, stopping early at the end of the file.
                    var bytes = ByteArray(0)
                    while (bytes.size < 8) {
                        // A null or empty chunk ends the loop, so a file shorter than 8 bytes
                        // gives fewer bytes instead of looping forever.
                        val chunk = next(8 - bytes.size)?.takeIf { it.isNotEmpty() } ?: break
                        bytes += chunk
                    }
                    bytes
                }
                ?: return@withContext null
            store.backup.needsPassphrase(start)
        } catch (failure: Throwable) {
            null
        }
    }
    when (encrypted) {
        // Encrypted: ask for the passphrase first.
        true -> {
            // Clearing the status drops any earlier result while the passphrase is asked for.
            status.value = null
            askingToOpen.value = uri
        }
        // Not encrypted: inspect it without a passphrase.
        false -> inspect(scope, status, context, store, pending, uri, null)
        // The file could not be read.
        null -> status.value = BackupStatus.Failed(R.string.backup_restore_failed)
    }
}
