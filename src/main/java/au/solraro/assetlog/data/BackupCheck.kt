package au.solraro.assetlog.data

/** Result of checking a backup: its info, or a problem. */
data class BackupCheck(val info: BackupInfo?, val problem: BackupProblem?)
