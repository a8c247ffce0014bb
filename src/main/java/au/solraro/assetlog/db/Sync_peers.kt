package au.solraro.assetlog.db

// A paired peer device used for sync.
data class Sync_peers(
    val device_id: String,
    val display_name: String,
    val public_key: ByteArray,
    val last_seen_hlc: String?,
    val paired_at: String,
    val revoked_at: String?
)
