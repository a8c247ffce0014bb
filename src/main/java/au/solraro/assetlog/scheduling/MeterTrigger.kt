package au.solraro.assetlog.scheduling

import kotlin.math.floor
import kotlin.math.max

data class MeterTrigger(
    override val id: String,
    val meterId: String,
    val interval: Double,
    val anchorReading: Double,
    val repeat: MeterRepeat = MeterRepeat.FROM_LAST_SERVICE,
    val firstDue: Double? = null,
) : Trigger {
    init {
        // A positive interval also keeps anchorAfter from dividing by zero.
        require(interval > 0.0) { "interval must be positive" }
    }

    /**
     * Anchor to use after a service at [reading]. For the grid-based repeats the
     * result is the last grid point at or below the larger of [reading] and the
     * current due value.
     */
    fun anchorAfter(reading: Double): Double {
        val origin = when (repeat) {
            MeterRepeat.FROM_LAST_SERVICE -> return reading
            // An explicit first due overrides the computed origin.
            MeterRepeat.FROM_FIRST_DUE -> firstDue ?: (anchorReading + interval)
            MeterRepeat.ON_MULTIPLES -> 0.0
        }
        // Serviced early, the anchor still reaches at least the current due value.
        val base = max(reading, anchorReading + interval)
        // E.g. first due 12000, interval 5000, reading 20500: n = floor(8500 / 5000) = 1, anchor
        // 17000.
        val n = floor((base - origin) / interval)
        return origin + n * interval
    }
}
