package au.solraro.assetlog.data

/** What the inventory list is narrowed to — a category and a location. */
data class ListFilter(
    val category: String?,
    val location: String?,
)
