package au.solraro.assetlog.data

/** One level of the location tree, for browsing as well as searching. */
data class LocationBrowse(
    /** The level being browsed. */
    val parentPath: String?,
    /** The locations offered at this level. */
    val level: List<LocationChoice>,
    /** Paths matched by the search. */
    val matches: List<String>,
    /** A path for a new location, if any. */
    val newPath: String?,
)
