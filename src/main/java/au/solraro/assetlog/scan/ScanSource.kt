package au.solraro.assetlog.scan

/** A web source for a scan result, with an optional title. */
data class ScanSource(
    val title: String?,
    val url: String,
)
