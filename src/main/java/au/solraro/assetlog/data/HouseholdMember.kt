package au.solraro.assetlog.data

/** A family member for display: their name and flags. */
data class HouseholdMember(
    val deviceId: String,
    val memberId: String,
    val name: String,
    val removed: Boolean,
    val isMe: Boolean,
)
