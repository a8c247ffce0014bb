package au.solraro.assetlog.scan

/** One photo the scanner offers the AI. */
data class ScanImage(
    val base64Jpeg: String,
    /** True when the photo was flagged as a spec plate. */
    val isSpecPlate: Boolean,
)
