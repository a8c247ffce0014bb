package au.solraro.assetlog.data

import kotlinx.serialization.json.JsonElement

/**
 * A single field where two concurrent edits disagreed: the value kept and the
 * value lost, with who wrote each.
 */
data class FieldClash(
    val id: String,
    val field: String,
    val keptValue: JsonElement,
    val keptBy: String,
    val lostValue: JsonElement,
    val lostBy: String,
    val lostHlc: String,
)
