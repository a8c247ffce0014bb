/*
 * Pairs a lifetime value with the instant at which it was recorded.
 */
package au.solraro.assetlog.scheduling

import kotlin.time.Instant

data class Reading(
    val lifetimeValue: Double,
    val recordedAt: Instant,
)
