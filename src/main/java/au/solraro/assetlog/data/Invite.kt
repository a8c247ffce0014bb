/*
 * Packs a household invite into a shareable link and reads one back. toLink builds a JSON object
 * with short keys and byte fields passed through b64, then Base64-encodes that JSON URL-safely
 * behind LINK_PREFIX; parse reverses these steps and rebuilds the invite.
 */
package au.solraro.assetlog.data

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** An invite to join a household, shared as a link. */
class Invite(
    val householdId: String,
    val inviteId: String,
    internal val secret: ByteArray,
    internal val inviterDeviceId: String,
    internal val inviterSignKey: ByteArray,
    internal val inviterAgreeKey: ByteArray,
    val expiresAt: String,
) {
    /** Encodes the invite as URL-safe Base64 JSON behind [LINK_PREFIX]. */
    fun toLink(): String {
        // v is the format version, and parse rejects any value other than 1.
        val payload = obj(
            "v" to 1,
            "h" to householdId,
            "i" to inviteId,
            "s" to secret.b64(),
            "d" to inviterDeviceId,
            "sk" to inviterSignKey.b64(),
            "ak" to inviterAgreeKey.b64(),
            "e" to expiresAt,
        )
        val body = Base64.UrlSafe.encode(payload.toString().encodeToByteArray())
        return "$LINK_PREFIX$body"
    }

    companion object {
        const val LINK_PREFIX = "assetlog://join/"

        fun parse(link: String): Invite = try {
            // trim drops whitespace around a pasted link; removePrefix leaves the text unchanged
            // if the prefix is absent, so decoding then fails on the colon and slashes.
            val body = link.trim().removePrefix(LINK_PREFIX)
            val root = Json.parseToJsonElement(Base64.UrlSafe.decode(body).decodeToString()).jsonObject
            // require throws on any other version, which the catch below turns into UNREADABLE.
            require(root.int("v") == 1)
            Invite(
                root.str("h"), root.str("i"), root.bytes("s"),
                root.str("d"), root.bytes("sk"), root.bytes("ak"), root.str("e"),
            )
        } catch (e: HouseholdException) {
            // Rethrown as is so a HouseholdException keeps its own problem instead of becoming
            // UNREADABLE.
            throw e
        } catch (e: Exception) {
            throw HouseholdException(HouseholdProblem.UNREADABLE, "Unreadable: ${e.message}")
        }
    }
}
