package au.solraro.assetlog.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The welcome sent to a **specific** joining device. Carries the household /
 * invite / member identity and the signed key grants; a receiver re-verifies
 * the signature over the signed form ([signed]) before trusting anything.
 *
 * JSON shape: {"h": householdId, "i": inviteId, "d": addresseeDeviceId,
 * "m": protocolMemberId, "k": [grants…], "g": signatureB64}.
 */
class Welcome(
    val householdId: String,
    val inviteId: String,
    val deviceId: String,
    val memberId: String,
    internal val grants: List<KeyGrant>,
    /** The signature over [signed]. */
    internal val signature: ByteArray,
) {
    /**
     * Canonical signed bytes — prefixed identity fields in key order, followed by
     * each grant's own signature standing in for its material.
     */
    internal fun signed(): ByteArray =
        HouseholdCrypto.fields("ALWE1", householdId, inviteId, deviceId, memberId) +
            HouseholdCrypto.fields(*grants.map { it.signature }.toTypedArray())

    /**
     * Keys mirror parse(). The signature is carried as it is and is not checked when parsing.
     */
    fun toJson(): String =
        obj(
            "h" to householdId,
            "i" to inviteId,
            "d" to deviceId,
            "m" to memberId,
            "k" to JsonArray(grants.map { it.json() }),
            "g" to signature.b64(),
        ).toString()

    companion object {
        /** Parses a transported welcome; throws [HouseholdException] on a malformed one. */
        @Throws(HouseholdException::class)
        fun parse(json: String): Welcome = try {
            val o = Json.parseToJsonElement(json).jsonObject
            // Grant order from "k" is kept as it is. signed() joins grant signatures in list
            // order, so reordering changes the signed bytes.
            Welcome(
                householdId = o.str("h"),
                inviteId = o.str("i"),
                deviceId = o.str("d"),
                memberId = o.str("m"),
                grants = o.getValue("k").jsonArray.map { KeyGrant.from(it.jsonObject) },
                signature = o.bytes("g"),
            )
        } catch (e: HouseholdException) {
            // Rethrown unchanged, so a HouseholdException raised while reading fields or grants
            // keeps its own problem instead of becoming UNREADABLE.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as invalid JSON, a non-object value or a key missing for
            // getValue, is reported as UNREADABLE.
            throw HouseholdException(HouseholdProblem.UNREADABLE, "Unreadable: ${e.message}")
        }
    }
}
