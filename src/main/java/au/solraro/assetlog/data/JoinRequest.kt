/*
 * Holds a device's request to join a household through an invite, with its keys, a proof and a
 * signature. signed builds the bytes the signature covers, toJson writes a JSON object with short
 * keys, and parse reads one back, reporting any failure other than a HouseholdException as
 * UNREADABLE.
 */
package au.solraro.assetlog.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** A request to join a household. */
class JoinRequest(
    val householdId: String,
    val inviteId: String,
    val deviceId: String,
    val name: String,
    internal val signKey: ByteArray,
    internal val agreeKey: ByteArray,
    internal val proof: ByteArray,
    internal val signature: ByteArray,
) {
    /**
     * The ALJR1 tag and this field order fix the signed layout; proof and signature are left out,
     * so the signature never covers itself.
     */
    internal fun signed() =
        HouseholdCrypto.fields("ALJR1", householdId, inviteId, deviceId, name) +
            HouseholdCrypto.fields(signKey, agreeKey)

    /**
     * Unlike an Invite link, this JSON is returned plain rather than Base64-encoded and has no
     * version field.
     */
    fun toJson(): String =
        obj(
            "h" to householdId,
            "i" to inviteId,
            "d" to deviceId,
            "n" to name,
            "sk" to signKey.b64(),
            "ak" to agreeKey.b64(),
            "p" to proof.b64(),
            "g" to signature.b64(),
        ).toString()

    companion object {
        // Keys read here must match those written by toJson: h, i, d, n, sk, ak, p, g.
        fun parse(json: String): JoinRequest = try {
            val root = Json.parseToJsonElement(json).jsonObject
            JoinRequest(
                root.str("h"), root.str("i"), root.str("d"), root.str("n"),
                root.bytes("sk"), root.bytes("ak"), root.bytes("p"), root.bytes("g"),
            )
        } catch (e: HouseholdException) {
            throw e
        } catch (e: Exception) {
            throw HouseholdException(HouseholdProblem.UNREADABLE, "Unreadable: ${e.message}")
        }
    }
}
