package au.solraro.assetlog.db

/** This device's place in the household; the fields stay null until it has
 *  joined one via an invite. inviter_* fields describe the inviting device
 *  and its keys. */
data class Household (
    val id: String,
    val member_id: String?,
    val invite_id: String?,
    val inviter_device_id: String?,
    val inviter_sign_key: ByteArray?,
    val inviter_agree_key: ByteArray?,
    val joined_at: String?
)
