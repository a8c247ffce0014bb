package au.solraro.assetlog.android

import android.net.Uri
import au.solraro.assetlog.data.BackupInfo

/** A backup that has been checked and waits for the owner to choose how it is restored. */
internal data class PendingRestore(
    val uri: Uri,
    val info: BackupInfo,
    /** The passphrase that opened it; null for a file that needs none. */
    val passphrase: String?,
)
