package au.solraro.assetlog.core

import kotlin.uuid.Uuid

/**
 * Identifier generation.
 *
 * The hash routines below use FNV-1a rather than a cryptographic hash, so the output is only fit for
 * row ids. Do not use them for secrets, credentials, keys, or sharing tokens.
 */
object Ids {
    /** UUIDv7: time-ordered, so generated ids are naturally time-sortable. */
    fun newId(): String = Uuid.generateV7().toString()

    /** Stable id derived from parts: the same parts always give the same id. */
    fun fromParts(vararg parts: String): String {
        val combined = parts.joinToString("")
        val hi = fnv(combined, SEED_A)
        val lo = fnv(combined, SEED_B)
        // Force the UUID version nibble to 8 and the variant bits to RFC 4122.
        val msb = (hi and 0x0000_0000_0000_F000L.inv()) or 0x0000_0000_0000_8000L
        val lsb = (lo and 0x3FFF_FFFF_FFFF_FFFFL) or 0x8000_0000_0000_0000uL.toLong()
        return Uuid.fromLongs(msb, lsb).toString()
    }

    fun fnv(text: String, seed: Long): Long {
        var hash = seed
        text.encodeToByteArray().forEach { byte ->
            hash = (hash xor (byte.toLong() and 0xFF)) * FNV_PRIME
        }
        return hash
    }

    private const val FNV_PRIME = 1099511628211L

    // SEED_A is the standard 64-bit FNV offset basis; SEED_B is a second, distinct seed for the other half.
    private const val SEED_A = -3750763034362895579L
    const val SEED_B = 0x5BD1E9955BD1E995L
}
