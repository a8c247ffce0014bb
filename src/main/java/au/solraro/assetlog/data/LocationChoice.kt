package au.solraro.assetlog.data

/** A location as offered for choosing. */
data class LocationChoice(
    val name: String,
    val path: String,
    val childCount: Int,
)
