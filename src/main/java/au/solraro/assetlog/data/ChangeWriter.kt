package au.solraro.assetlog.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

import au.solraro.assetlog.core.Hlc
import au.solraro.assetlog.core.HlcClock
import au.solraro.assetlog.db.AssetlogDatabase

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Runs writes and their `change_log` rows in one transaction, with an HLC ticked per change.
 *
 * # Operator provenance
 * [memberId] is the device's current membership row, if known. It is written into each
 * `change_log` entry.
 */
class ChangeWriter(
    private val database: AssetlogDatabase,
    private val driver: SqlDriver,
    private val deviceId: String,
    internal val clock: HlcClock,
    internal var memberId: String? = null,
) {
    /** Per-table map of column name to column index, from `PRAGMA table_info`. */
    private val columnCache: MutableMap<String, Map<String, Int>> = mutableMapOf()

    /**
     * Run [block] atomically. Stores the new `hlc_last` value afterwards if the block logged a change.
     */
    fun <R> write(block: Scope.() -> R): R =
        database.transactionWithResult(noEnclosing = false) {
            val scope = Scope()
            val result = scope.block()
            // Written inside the transaction, so it commits or rolls back with the change_log
            // rows.
            if (scope.changed) database.metaQueries.putMeta(AssetlogStore.META_HLC_LAST, clock.last.toString())
            result
        }

    /**
     * Advance the local clock past [hlc] so every later tick is strictly greater, and store the
     * new `hlc_last` value.
     */
    fun observe(hlc: Hlc) {
        clock.advancePast(hlc)
        database.metaQueries.putMeta(AssetlogStore.META_HLC_LAST, clock.last.toString())
    }

    /** Drop the columns whose on-disk value already equals the would-be value ([fields] name columns). */
    private fun changedOnly(table: String, rowId: String, fields: Map<String, Any?>): Map<String, Any?> {
        // Without an id column the row cannot be looked up, so every field is kept.
        if (!columns(table).containsKey("id")) return fields
        val current = driver.executeQuery(
            identifier = null,
            sql = "SELECT * FROM \"$table\" WHERE id = ?",
            mapper = { cursor ->
                var row = emptyMap<Int, String?>()
                if (cursor.next().value) {
                    // SELECT * returns columns in table_info cid order, so cid is the cursor
                    // index; unreadable cells become null.
                    row = (0 until columnCount(table)).associateWith {
                        runCatching { cursor.getString(it) }.getOrNull()
                    }
                }
                QueryResult.Value(row)
            },
            parameters = 1,
            binders = { bindString(0, rowId) },
        ).value
        // No stored row to compare with, so all fields are kept.
        if (current.isEmpty()) return fields
        val index = columns(table)
        return fields.filter { (name, value) ->
            val colIndex = index[name]
            // Names that are not table columns cannot be compared and are kept.
            if (colIndex == null) return@filter true
            // updated_at is always recorded, even when unchanged.
            name == "updated_at" || !sameStored(current[colIndex], value)
        }
    }

    /**
     * Cached per table for this writer's lifetime; later schema changes are not picked up.
     */
    private fun columns(table: String): Map<String, Int> = columnCache.getOrPut(table) {
        driver.executeQuery(
            identifier = null,
            sql = "PRAGMA table_info(\"$table\")",
            mapper = { cursor ->
                val out = mutableMapOf<String, Int>()
                while (cursor.next().value) {
                    // In table_info, column 0 is cid and column 1 is the column name.
                    out[cursor.getString(1)!!] = cursor.getLong(0)!!.toInt()
                }
                QueryResult.Value(out)
            },
            parameters = 0,
        ).value
    }

    private fun columnCount(table: String): Int = columns(table).size

    /**
     * Stored values are read as text. Booleans match 1/0, numbers compare as Double, e.g. stored
     * "3.0" equals 3.
     */
    private fun sameStored(stored: String?, value: Any?): Boolean = when (value) {
        null -> stored == null
        is Boolean -> stored?.toDoubleOrNull() == if (value) 1.0 else 0.0
        is Number -> stored?.toDoubleOrNull() == value.toDouble()
        else -> stored == value.toString()
    }

    /**
     * Serialise a field map to a JSON object. Numbers stay numeric so a peer can apply them verbatim;
     * booleans are emitted as JSON booleans for the same reason.
     */
    private fun toJson(fields: Map<String, Any?>): JsonObject = JsonObject(
        fields.mapValues { (_, value) ->
            when (value) {
                // Null becomes JsonNull, so a cleared field stays distinct from an absent key.
                null -> JsonNull
                is String -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        },
    )

    /** Scope handed to [write]'s block. */
    inner class Scope internal constructor() {
        internal var changed = false

        /**
         * Build the `changed_fields` for a change and insert its `change_log` row. For an
         * `UPDATE` only the fields that actually differ from on-disk are recorded.
         * Returns the change's HLC.
         */
        fun change(table: String, rowId: String, op: ChangeOp, fields: Map<String, Any?>): String {
            // Ticked before filtering, so every call consumes an HLC and logs a row, even when no
            // field differs.
            val hlc = clock.tick().toString()
            // Only UPDATE is filtered against disk; INSERT and other ops record every field as
            // given.
            val contributed = if (op == ChangeOp.UPDATE) changedOnly(table, rowId, fields) else fields
            database.metaQueries.insertChange(
                hlc = hlc,
                device_id = deviceId,
                table_name = table,
                row_id = rowId,
                op = op.name,
                changed_fields = toJson(contributed).toString(),
                member_id = memberId,
            )
            changed = true
            return hlc
        }
    }
}

/**
 * Booleans are stored as 1 or 0, which sameStored also accepts.
 */
internal fun Boolean.toLong(): Long = if (this) 1L else 0L
