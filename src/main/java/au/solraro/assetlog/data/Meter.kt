package au.solraro.assetlog.data

import kotlin.time.Instant

/** A meter tracked on an asset. */
data class Meter(
    val id: String,
    val assetId: String,
    val type: MeterType,
    val unit: MeterUnit,
    /** Display name, or null. */
    val label: String?,
    val isPrimary: Boolean,
    val createdAt: Instant,
)
