package au.solraro.assetlog.db

/** A household invite with its secret; used_at is null while unused. */
data class Household_invites (
    val id: String,
    val secret: ByteArray,
    val created_at: String,
    val expires_at: String,
    val used_at: String?
)
