package au.solraro.assetlog.core

import kotlin.math.abs
import kotlin.math.roundToLong

/** A coordinate in decimal degrees. */
data class GeoPoint(val latitude: Double, val longitude: Double) {
    init {
        require(latitude in -90.0..90.0) { "Latitude must be between -90 and 90" }
        require(longitude in -180.0..180.0) { "Longitude must be between -180 and 180" }
    }

    /** Decimal degrees with six places. */
    fun format(): String = "${fixed(latitude)}, ${fixed(longitude)}"

    companion object {
        /**
         * Parses a latitude-first pair of decimal coordinates, tolerant of N/S/E/W suffixes, either
         * attached or standing alone. Returns null rather than throwing on anything unusable.
         */
        fun parse(text: String): GeoPoint? {
            val cleaned = text.trim().replace("°", "")
            val parts = cleaned.split(Regex("[\\s,;]+")).filter { it.isNotEmpty() }
            val numbers = mutableListOf<Double>()
            for (part in parts) {
                // Bare direction letters sign the *previous* number ("12.5 S"); attached ones sign their own.
                val direction = part.last().uppercaseChar()
                if (direction in "NSEW" && part.length == 1) {
                    val previous = if (numbers.isNotEmpty()) numbers.removeAt(numbers.lastIndex) else return null
                    val magnitude = abs(previous)
                    numbers += if (direction == 'S' || direction == 'W') -magnitude else magnitude
                    continue
                }
                val signed = if (direction in "NSEW") {
                    val value = part.dropLast(1).toDoubleOrNull() ?: return null
                    val magnitude = abs(value)
                    if (direction == 'S' || direction == 'W') -magnitude else magnitude
                } else {
                    part.toDoubleOrNull() ?: return null
                }
                numbers += signed
            }
            if (numbers.size != 2) return null
            val (lat, lng) = numbers
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
            return GeoPoint(lat, lng)
        }

        private fun fixed(value: Double): String {
            val scale = 1_000_000L
            val scaled = (abs(value) * scale).roundToLong()
            val whole = scaled / scale
            val fraction = (scaled % scale).toString().padStart(6, '0')
            val sign = if (value < 0 && scaled != 0L) "-" else ""
            return "$sign$whole.$fraction"
        }
    }
}
