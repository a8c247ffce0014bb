package au.solraro.assetlog.data

/** What a backup holds. */
data class BackupInfo(
    val createdAt: String,
    val createdOn: String,
    val schemaVersion: Long,
    val assetCount: Int,
    val photoCount: Int,
)
