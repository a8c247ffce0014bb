package au.solraro.assetlog.data

import kotlin.time.Instant

/**
 * Data-class equality covers every field, including createdAt and updatedAt, so records differing
 * only in timestamps compare unequal.
 */
data class Asset(
    val id: String,
    val shortCode: String,
    val name: String,
    val category: String?,
    val templateId: String?,
    val locationLabel: String?,
    val make: String?,
    val model: String?,
    val serialNumber: String?,
    val year: Int?,
    val notes: String?,
    val staleReadingDays: Int?,
    // Purchase price, numeric only.
    val purchasePrice: Double?,
    val isArchived: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
    // Currency code recorded for purchasePrice, if any.
    val purchaseCurrency: String? = null,
    // Id of the location this asset belongs to, if any.
    val locationId: String? = null,
)
