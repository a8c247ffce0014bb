package au.solraro.assetlog.core

import kotlin.uuid.Uuid

/**
 * Generates and normalises short codes for sharing and printed tag URLs.
 *
 * Uses Crockford Base32 (no visually confusable I/L/O) and excludes U to keep
 * codes inoffensive. Input is normalised to canonical form:
 * uppercase, spaces/hyphens removed, and ambiguous characters mapped to canonical form
 * (I→1, L→1, O→0).
 */
object ShortCode {
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    const val LENGTH = 8

    /** Generates a random short code. */
    fun random(): String {
        val bytes = Uuid.random().toByteArray()
        var n = 0L
        for (i in 0 until 5) n = (n shl 8) or (bytes[i].toLong() and 0xFF)
        return fromBits(n)
    }

    /** Converts 40 bits to an 8-character Crockford Base32 code. */
    fun fromBits(bits: Long): String {
        val sb = StringBuilder(LENGTH)
        for (i in LENGTH - 1 downTo 0) {
            val index = ((bits shr (i * 5)) and 0x1F).toInt()
            sb.append(ALPHABET[index])
        }
        return sb.toString()
    }

    /**
     * Normalises user input to a canonical short code.
     * Returns null if the input is not a valid 8-character code.
     */
    fun normalize(input: String): String? {
        val sb = StringBuilder()
        for (ch in input.uppercase()) {
            when (ch) {
                ' ', '-' -> {}
                'I', 'L' -> sb.append('1')
                'O' -> sb.append('0')
                else -> sb.append(ch)
            }
        }
        val normalized = sb.toString()
        if (normalized.length != LENGTH) return null
        if (normalized.any { it !in ALPHABET }) return null
        return normalized
    }

    /** Formats a code for display with a hyphen. */
    fun display(code: String): String = "${code.take(4)}-${code.drop(4)}"
}
