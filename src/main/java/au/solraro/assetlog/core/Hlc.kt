package au.solraro.assetlog.core

/**
 * A hybrid logical clock timestamp. Orders events across devices without synchronised wall clocks.
 * The zero-padded string form sorts lexicographically in the same order as compareTo.
 */
data class Hlc(val wallMs: Long, val counter: Int, val deviceId: String) : Comparable<Hlc> {
    init {
        require(wallMs >= 0) { "wallMs must be non-negative" }
        require(counter in 0..MAX_COUNTER) { "counter out of range" }
        require(deviceId.isNotEmpty()) { "deviceId required" }
    }

    override fun compareTo(other: Hlc): Int =
        compareValuesBy(this, other, Hlc::wallMs, Hlc::counter, Hlc::deviceId)

    override fun toString(): String =
        wallMs.toString().padStart(15, '0') + "-" + counter.toString().padStart(6, '0') + "-" + deviceId

    companion object {
        const val MAX_COUNTER = 999_999

        fun parse(text: String): Hlc {
            val parts = text.split('-', limit = 3)
            require(parts.size == 3) { "Invalid HLC: $text" }
            return Hlc(parts[0].toLong(), parts[1].toInt(), parts[2])
        }
    }
}
