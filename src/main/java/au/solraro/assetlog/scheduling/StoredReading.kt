package au.solraro.assetlog.scheduling

import kotlin.time.Instant

/**
 * A log entry as the rules see it. The offset normalises the visible counter to one
 * lifetime series; [lifetimeValue] is what the rules and [Reading] use.
 */
data class StoredReading(
    val id: String,
    val value: Double,
    val offset: Double,
    val isReplacement: Boolean,
    val recordedAt: Instant,
) {
    /**
     * Recomputed on each access: value 150 with offset 1000 gives 1150.
     */
    val lifetimeValue: Double get() = value + offset

    fun toReading(): Reading = Reading(lifetimeValue, recordedAt)
}
