package au.solraro.assetlog.data

/** A person, optionally linked to a member through [memberId]. */
data class Person(
    val id: String,
    val name: String,
    val phone: String?,
    val email: String?,
    val notes: String?,
    val memberId: String?,
)
