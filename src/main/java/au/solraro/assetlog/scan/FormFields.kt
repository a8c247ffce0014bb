package au.solraro.assetlog.scan

/**
 * The editable asset-form text fields.
 */
data class FormFields(
    val name: String,
    val category: String,
    val make: String,
    val model: String,
    val serialNumber: String,
    val year: String,
    val notes: String,
)
