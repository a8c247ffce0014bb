package au.solraro.assetlog.data

import kotlinx.serialization.json.JsonObject

/** One change to a row, as shared between devices. */
data class SyncChange(
    val hlc: String,
    val deviceId: String,
    /** The member that made this edit, when known. */
    val memberId: String?,
    val table: String,
    val rowId: String,
    val op: ChangeOp,
    val fields: JsonObject,
) {
    /** Who made this edit: the member when known, else the device. */
    val `by`: String get() = memberId ?: deviceId
}
