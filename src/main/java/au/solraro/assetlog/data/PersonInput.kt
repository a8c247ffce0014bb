package au.solraro.assetlog.data

/** The fields of a person to be saved. */
data class PersonInput(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val memberId: String? = null,
)
