/*
 * Carries one version of the shared household key, sealed from one device to another, with a salt
 * and a signature. info gives the tagged context fields, signed appends the salt and sealed key to
 * form the bytes the signature covers, and json, toJson, from and parse map a grant to and from a
 * JSON object with short keys.
 */
package au.solraro.assetlog.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** A key grant: version `v` of the shared key, sealed from one device to another. */
class KeyGrant(
    val householdId: String,
    val fromDeviceId: String,
    val toDeviceId: String,
    val version: Int,
    internal val salt: ByteArray,
    internal val sealed: ByteArray,
    internal val signature: ByteArray,
) {
    /**
     * Holds the ALKG1 tag, the household, both device ids and the version as text, but none of
     * salt, sealed key or signature.
     */
    internal fun info(): ByteArray = HouseholdCrypto.fields(
        "ALKG1", householdId, fromDeviceId, toDeviceId, version.toString(),
    )

    /** The info fields followed by the salt and the sealed key. */
    internal fun signed(): ByteArray = info() + HouseholdCrypto.fields(salt, sealed)

    /**
     * Keys written here must match those read in from: h, f, t, v, s, k, g.
     */
    internal fun json() = obj(
        "h" to householdId,
        "f" to fromDeviceId,
        "t" to toDeviceId,
        "v" to version,
        "s" to salt.b64(),
        "k" to sealed.b64(),
        "g" to signature.b64(),
    )

    fun toJson(): String = json().toString()

    companion object {
        // Reads a grant from an object already parsed and does not wrap errors, so parse adds the
        // UNREADABLE mapping.
        internal fun from(o: JsonObject) = KeyGrant(
            o.str("h"), o.str("f"), o.str("t"), o.int("v"),
            o.bytes("s"), o.bytes("k"), o.bytes("g"),
        )

        fun parse(json: String): KeyGrant = try {
            from(Json.parseToJsonElement(json).jsonObject)
        } catch (e: HouseholdException) {
            throw e
        } catch (e: Exception) {
            throw HouseholdException(HouseholdProblem.UNREADABLE, "Unreadable: ${e.message}")
        }
    }
}
