package au.solraro.assetlog.data

import kotlin.time.Instant

/**
 * One reading of a meter. For example, value 120 with offset 3000 gives a lifetimeValue of 3120.
 */
data class MeterReading(
    val id: String,
    val meterId: String,
    val value: Double,
    /** Amount added to [value] to give the meter's lifetime figure. */
    val offset: Double,
    /** The unit was installed in (or swapped onto) this asset at this reading. */
    val isReplacement: Boolean,
    val recordedAt: Instant,
    val source: ReadingSource,
    val note: String?,
) {
    /** The reading's value with its offset added. */
    val lifetimeValue: Double get() = value + offset
}
