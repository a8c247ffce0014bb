package au.solraro.assetlog.scan

/**
 * One field where the photographed value disagreed with what the user
 * entered. [entered] is the form's value; [seen] is the observed value.
 */
data class ScanMismatch(
    val field: ScanField,
    val entered: String,
    val seen: String,
)
