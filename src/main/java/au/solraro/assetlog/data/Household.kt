@file:OptIn(ExperimentalEncodingApi::class)

package au.solraro.assetlog.data

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Encodes a change batch as wire JSON. */
fun ChangeBatch.toJson(): JsonObject = JsonObject(mapOf(
    "changes" to JsonArray(changes.map {
        // batchFromJson reads these same one-letter keys, so a rename must change both. A null
        // memberId is written as JsonNull.
        obj(
            "h" to it.hlc,
            "d" to it.deviceId,
            "m" to it.memberId,
            "t" to it.table,
            "r" to it.rowId,
            "o" to it.op.name,
            "f" to it.fields,
        )
    }),
    "seen" to JsonObject(seen.mapValues { JsonPrimitive(it.value) }),
))

/** Decodes wire JSON back into a change batch — the inverse of [toJson]. */
fun batchFromJson(o: JsonObject): ChangeBatch = ChangeBatch(
    changes = o.getValue("changes").jsonArray.map { entry ->
        val change = entry.jsonObject
        // An absent or null "m" gives a null memberId. Every other key is required, and an unknown
        // op name makes valueOf throw.
        SyncChange(
            hlc = change.str("h"),
            deviceId = change.str("d"),
            memberId = change["m"]?.jsonPrimitive?.contentOrNull,
            table = change.str("t"),
            rowId = change.str("r"),
            op = ChangeOp.valueOf(change.str("o")),
            fields = change.getValue("f").jsonObject,
        )
    },
    seen = o.getValue("seen").jsonObject.mapValues { it.value.jsonPrimitive.content },
)

/**
 * A flat [JsonObject] from key/value pairs.
 *
 * @param pairs The keys and their values — null becomes [JsonNull], a [JsonElement] is kept
 * as is, a [String] or [Number] becomes a primitive, and anything else its string form.
 */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
    k to when (v) {
        // Null maps to JsonNull, so the key stays present rather than being dropped.
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }
})

/**
 * Standard Base64 alphabet with padding.
 */
internal fun ByteArray.b64(): String = Base64.encode(this)

/**
 * Input that is not valid Base64 throws rather than returning partial bytes.
 */
internal fun String.unb64(): ByteArray = Base64.decode(this)

/** Convenience accessors for reading wire JSON. */
internal fun JsonObject.str(key: String): String = getValue(key).jsonPrimitive.content

/** The integer value of field [key] as an [Int]. */
internal fun JsonObject.int(key: String): Int = getValue(key).jsonPrimitive.int

/** The Base64-decoded bytes of field [key]. */
internal fun JsonObject.bytes(key: String): ByteArray = str(key).unb64()

/** Runs [block], translating anything it throws into an UNREADABLE [HouseholdException]. */
private inline fun <T> readable(block: () -> T): T = try {
    block()
} catch (e: HouseholdException) {
    // Rethrown as is, so an existing problem is not replaced with UNREADABLE.
    throw e
} catch (e: Exception) {
    // Only the message is kept, not the original exception as cause.
    throw HouseholdException(HouseholdProblem.UNREADABLE, "Unreadable: ${e.message}")
}
