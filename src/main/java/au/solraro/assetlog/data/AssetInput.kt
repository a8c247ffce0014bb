package au.solraro.assetlog.data

/** Input fields for an asset. */
data class AssetInput(
    val name: String,
    val category: String? = null,
    val templateId: String? = null,
    val locationLabel: String? = null,
    val make: String? = null,
    val model: String? = null,
    val serialNumber: String? = null,
    val year: Int? = null,
    val notes: String? = null,
    val staleReadingDays: Int? = null,
    val purchasePrice: Double? = null,
    val locationId: String? = null,
)
