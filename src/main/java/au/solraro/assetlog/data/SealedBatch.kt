package au.solraro.assetlog.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * A batch of changes from one device, sealed under one household key
 * version and carried with its signature.
 */
class SealedBatch(
    val householdId: String,
    val senderDeviceId: String,
    val keyVersion: Int,
    /** Number of entries in the batch. */
    val count: Int,
    internal val body: ByteArray,
    internal val signature: ByteArray,
) {
    /**
     * Covers every field except the body and signature. Changing the tag or field order changes
     * these bytes.
     */
    internal fun header(): ByteArray = HouseholdCrypto.fields(
        "ALSB1", householdId, senderDeviceId, keyVersion.toString(), count.toString(),
    )

    fun toJson(): String = obj(
        "h" to householdId, "d" to senderDeviceId, "v" to keyVersion,
        "c" to count, "b" to body.b64(), "g" to signature.b64(),
    ).toString()

    companion object {
        // Any other failure becomes UNREADABLE. A HouseholdException is rethrown as is, so its own
        // problem kind is kept.
        fun parse(json: String): SealedBatch = try {
            val o = Json.parseToJsonElement(json).jsonObject
            SealedBatch(o.str("h"), o.str("d"), o.int("v"), o.int("c"), o.bytes("b"), o.bytes("g"))
        } catch (e: HouseholdException) {
            throw e
        } catch (e: Exception) {
            throw HouseholdException(HouseholdProblem.UNREADABLE, "Unreadable: ${e.message}")
        }
    }
}
