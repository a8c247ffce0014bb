package au.solraro.assetlog.scheduling

import kotlin.time.Duration.Companion.days
import kotlin.time.DurationUnit
import kotlin.time.Instant

/**
 * Usage-rate estimation: how fast an asset consumes its lifetime reading.
 */
object UsageRate {

    /**
     * Units consumed per day, measured over the readings within the rate window when
     * that gives a rate, otherwise across the whole reading history.
     * Returns null when there is too little data or the value has decreased (negative
     * delta).
     */
    fun perDay(readings: List<Reading>, now: Instant, thresholds: Thresholds = Thresholds()): Double? {
        // rateOf treats first and last as earliest and latest, so input order must not matter.
        val sorted = readings.sortedBy { it.recordedAt }
        val windowStart = now - thresholds.rateWindowDays.days
        val recent = sorted.filter { it.recordedAt >= windowStart }
        // Whole history is used when the window holds fewer than two readings or spans too short.
        return rateOf(recent, thresholds) ?: rateOf(sorted, thresholds)
    }

    private fun rateOf(sorted: List<Reading>, thresholds: Thresholds): Double? {
        if (sorted.size < 2) return null
        val first = sorted.first()
        val last = sorted.last()
        val days = last.recordedAt - first.recordedAt
        if (days < thresholds.minRateSpanDays.days) return null
        val delta = last.lifetimeValue - first.lifetimeValue
        if (delta < 0) return null
        // E.g. 100 then 130, ten days apart, gives 3.0 per day.
        return delta / days.toDouble(DurationUnit.DAYS)
    }
}
