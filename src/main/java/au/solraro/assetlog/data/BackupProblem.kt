package au.solraro.assetlog.data

/**
 * Each value travels in BackupException.problem so callers can tell failures apart.
 */
enum class BackupProblem {
    /** Not one of our backups. */
    NOT_A_BACKUP,
    /** Made by a build newer than this app, so its layout may not be understood. */
    NEWER_APP,
    /** Looks right but won't read: corrupt, or cut off mid-write. */
    DAMAGED,
    /** Either the passphrase is wrong or the file has been tampered with. Can't tell which. */
    WRONG_PASSPHRASE,
}
