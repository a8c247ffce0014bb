/*
 * A closed set of four states, so an exhaustive when over a status needs no else branch.
 */
package au.solraro.assetlog.android

import au.solraro.assetlog.data.BackupInfo

/** Status of a backup save or restore. */
internal sealed interface BackupStatus {
    /**
     * Holds no data, so one shared instance serves every in-progress report.
     */
    data object Working : BackupStatus

    data class Saved(
        val info: BackupInfo,
    ) : BackupStatus

    data class Restored(
        val info: BackupInfo,
    ) : BackupStatus

    data class Failed(
        val message: Int,
    ) : BackupStatus
}
