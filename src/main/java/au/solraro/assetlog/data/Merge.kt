package au.solraro.assetlog.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlPreparedStatement
import au.solraro.assetlog.core.Hlc
import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Change_log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlin.time.Instant

/**
 * Applies remote change batches to the local database in HLC order. Changes
 * that cannot be applied here are not applied; they come back as held.
 */
class Merge(private val store: AssetlogStore) {
    private val sync = store.database.syncQueries

    /** Changes logged since [sinceHlc], with the newest HLC seen from each device. */
    fun outgoing(sinceHlc: String): ChangeBatch = store.database.transactionWithResult {
        ChangeBatch(
            changes = store.database.metaQueries.changesSince(sinceHlc)
                .executeAsList().map { it.toSyncChange() },
            seen = sync.newestPerDevice().executeAsList()
                .mapNotNull { row -> row.hlc?.let { row.device_id to it } }.toMap(),
        )
    }

    fun apply(batch: ChangeBatch): MergeResult {
        val tables = syncedTables()
        var applied = 0
        var duplicates = 0
        var clashes = 0
        val held = mutableListOf<SyncChange>()

        // The whole batch is applied as one write.
        store.writer.write {
            changed = true
            // Changes are applied in HLC order, which need not respect foreign
            // keys. Defer the check to the end of the transaction.
            store.driver.execute(null, "PRAGMA defer_foreign_keys = ON", 0)

            // Sorting compares HLC strings as text, so later changes to a row meet the earlier
            // ones already applied and logged. A second copy of a change in the same batch then
            // counts as a duplicate, because the first copy is logged before it is reached.
            for (change in batch.changes.sortedBy { it.hlc }) {
                if (sync.changeExists(change.hlc).executeAsOne() > 0) {
                    duplicates++
                    continue
                }
                val table = tables[change.table]
                // A bad HLC becomes null, so the change is held rather than aborting the batch.
                val hlc = try {
                    Hlc.parse(change.hlc)
                } catch (e: IllegalArgumentException) {
                    null
                }
                val rowExists = table != null && rowExists(table, change.rowId)
                // Changes for unknown tables or columns, with a bad or too-far-ahead
                // HLC, or updating a missing row are held and returned to the caller.
                val conforms = hlc != null && table != null &&
                    !store.writer.clock.isTooFarAhead(hlc) &&
                    change.fields.keys.all { it in table.columns || "${change.table}.$it" in LOG_ONLY } &&
                    (change.op != ChangeOp.UPDATE || rowExists)
                if (!conforms) {
                    held += change
                    continue
                }

                // Only conforming changes advance the local clock, so a held, too-far-ahead HLC
                // never moves it.
                store.writer.clock.receive(hlc)
                when {
                    // A tombstone keeps an existing deleted_at.
                    change.op == ChangeOp.DELETE -> if (rowExists) tombstone(table, change, hlc)
                    // Only INSERT reaches here, since an UPDATE of a missing row is held above.
                    !rowExists -> insert(table, change, hlc)
                    else -> clashes += mergeFields(this, table, change, batch.seen)
                }
                // The change is logged only after it is applied, so changesForRow in insert and
                // mergeFields sees the earlier history of the row but never this change.
                store.database.metaQueries.insertChange(
                    hlc = change.hlc,
                    device_id = change.deviceId,
                    table_name = change.table,
                    row_id = change.rowId,
                    op = change.op.name,
                    changed_fields = change.fields.toString(),
                    member_id = change.memberId,
                )
                applied++
            }

            // Each row of foreign_key_check has the table holding a dangling reference in column
            // 0. distinct() lists each table once.
            val broken = query("PRAGMA foreign_key_check") { it.getString(0) }
            require(broken.isEmpty()) {
                "Batch is missing rows that its changes depend on (" +
                    broken.distinct().joinToString() + ")"
            }
        }
        return MergeResult(applied, duplicates, held, clashes)
    }

    fun clashes(table: String, rowId: String): List<FieldClash> =
        sync.clashesForRow(table, rowId).executeAsList().map {
            FieldClash(
                it.id, it.field_name,
                Json.parseToJsonElement(it.kept_value), it.kept_by,
                Json.parseToJsonElement(it.lost_value), it.lost_by, it.lost_hlc,
            )
        }

    // region Rules and application

    /** Creates the row from those fields of the change that the table has. */
    private fun insert(table: SyncedTable, change: SyncChange, hlc: Hlc) {
        val values = change.fields.filterKeys { it in table.columns }.toMutableMap()
        // The key always comes from rowId, even if the fields carry a different value.
        values[table.key] = JsonPrimitive(change.rowId)
        if ("updated_hlc" in table.columns) {
            values["updated_hlc"] = JsonPrimitive(change.hlc)
        }
        // A row already deleted in the log is inserted with its tombstone.
        val dead = sync.changesForRow(change.table, change.rowId)
            .executeAsList().firstOrNull { it.op == "DELETE" }
        if (dead != null && "deleted_at" in table.columns) {
            // deleted_at is the wall time of the logged DELETE's HLC, not of this insert.
            values["deleted_at"] = JsonPrimitive(wallTime(Hlc.parse(dead.hlc)))
        }
        // NOT NULL blob columns the change doesn't carry get an empty placeholder.
        for (column in table.columns.values) {
            // The "" placeholder binds as zero bytes through bind, which satisfies NOT NULL.
            if (column.name !in values && column.notNull && column.type == ColumnType.BLOB) {
                values[column.name] = JsonPrimitive("")
            }
        }
        val fields = values.keys.toList()
        store.driver.execute(
            null,
            "INSERT INTO \"${table.name}\" (${fields.joinToString { "\"$it\"" }}) " +
                "VALUES (${fields.joinToString { "?" }})",
            fields.size,
        ) {
            fields.forEachIndexed { index, name ->
                bind(table.columns.getValue(name), index, values.getValue(name))
            }
        }
        // Blobs of a row inserted dead are cleared, as tombstone would have done.
        if (dead != null) clearBlobs(table, change.rowId)
    }

    /** Marks an existing row deleted and clears its blobs. */
    private fun tombstone(table: SyncedTable, change: SyncChange, hlc: Hlc) {
        val sets = buildList {
            // COALESCE keeps the first deletion time, and MAX keeps updated_hlc from moving back.
            if ("deleted_at" in table.columns) add("deleted_at = COALESCE(deleted_at, ?)")
            if ("updated_hlc" in table.columns) add("updated_hlc = MAX(updated_hlc, ?)")
        }
        // A table with neither column is left untouched, blobs included.
        if (sets.isEmpty()) return
        store.driver.execute(
            null,
            "UPDATE \"${table.name}\" SET ${sets.joinToString()} WHERE \"${table.key}\" = ?",
            sets.size + 1,
        ) {
            // Bind order must match the order of the SET clauses built above.
            var index = 0
            if ("deleted_at" in table.columns) bindString(index++, wallTime(hlc))
            if ("updated_hlc" in table.columns) bindString(index++, change.hlc)
            bindString(index, change.rowId)
        }
        clearBlobs(table, change.rowId)
    }

    private fun clearBlobs(table: SyncedTable, rowId: String) {
        val blobs = table.columns.values.filter { it.type == ColumnType.BLOB }
        if (blobs.isEmpty()) return
        store.driver.execute(
            null,
            "UPDATE \"${table.name}\" SET ${blobs.joinToString { c ->
                if (c.notNull) "\"${c.name}\" = X''" else "\"${c.name}\" = NULL"
            }} WHERE \"${table.key}\" = ?",
            1,
        ) { bindString(0, rowId) }
    }

    /**
     * Per field, the newer HLC wins. Records a clash when the values differ,
     * the last local change to the field came from another device than the
     * remote change, and the remote had not seen it. Returns the clashes recorded.
     */
    private fun mergeFields(
        scope: ChangeWriter.Scope,
        table: SyncedTable,
        change: SyncChange,
        seen: Map<String, String>,
    ): Int {
        // The history excludes the current change, which is logged after this returns.
        val history = sync.changesForRow(change.table, change.rowId).executeAsList()
        val current = readRow(table, change.rowId)
        val deleted = current["deleted_at"].let { it != null && it !is JsonNull }
        val update = mutableMapOf<String, JsonElement>()
        var clashes = 0

        for ((field, remote) in change.fields) {
            if (field !in table.columns) continue
            // The local HLC is the last logged change to the field, else the row's updated_hlc.
            val last = history.lastOrNull { field in fieldNames(it) }
            val local = current[field] ?: JsonNull
            // With no logged change and no updated_hlc the local HLC is "", which any non-empty
            // remote HLC beats.
            val localHlc = last?.hlc ?: (current["updated_hlc"] as? JsonPrimitive)?.content ?: ""
            val remoteWins = change.hlc > localHlc
            // deleted_at of a deleted row is never overwritten.
            if (remoteWins && !(deleted && field == "deleted_at")) {
                update[field] = remote
            }
            // A field with no logged local change has nothing to clash with. Equal values and
            // bookkeeping fields never clash.
            if (last == null || field in BOOKKEEPING || sameValue(table.columns.getValue(field), local, remote)) {
                continue
            }
            val lostDevice = last.device_id
            // The remote had seen the local change if its newest HLC from that device is at least
            // as new, e.g. seen "…5" against last "…3". A device missing from seen reads as "", so
            // the change counts as unseen.
            val lostSeen = (seen[lostDevice] ?: "") >= last.hlc
            if (lostDevice != change.deviceId && !lostSeen) {
                val lastChange = last.toSyncChange()
                // The change with the newer HLC is kept, and the other is recorded as lost.
                val (kept, lost) = if (remoteWins) change to lastChange else lastChange to change
                val keptValue = if (remoteWins) remote else local
                val lostValue = if (remoteWins) local else remote
                if (recordClash(scope, change.table, change.rowId, field,
                        kept, keptValue, lost, lostValue)) clashes++
            }
        }
        // updated_hlc only moves forward, and this overrides any updated_hlc carried in the
        // change's fields.
        if ("updated_hlc" in table.columns &&
            change.hlc > ((current["updated_hlc"] as? JsonPrimitive)?.content ?: "")
        ) {
            update["updated_hlc"] = JsonPrimitive(change.hlc)
        }
        if (update.isNotEmpty()) {
            val names = update.keys.toList()
            store.driver.execute(
                null,
                "UPDATE \"${table.name}\" SET ${names.joinToString { "\"$it\" = ?" }} " +
                    "WHERE \"${table.key}\" = ?",
                names.size + 1,
            ) {
                names.forEachIndexed { index, name -> bind(table.columns.getValue(name), index, update.getValue(name)) }
                bindString(names.size, change.rowId)
            }
        }
        return clashes
    }

    private fun recordClash(
        scope: ChangeWriter.Scope, table: String, rowId: String, field: String,
        kept: SyncChange, keptValue: JsonElement,
        lost: SyncChange, lostValue: JsonElement,
    ): Boolean {
        // The id is deterministic, so the same clash recorded twice is one row.
        val id = "$table/$rowId/$field/${lost.hlc}"
        // A clash already recorded returns false and is not counted again.
        if (sync.clashExists(id).executeAsOne() > 0) return false
        val now = store.nowText()
        val row = mapOf(
            "table_name" to table, "row_id" to rowId, "field_name" to field,
            "kept_value" to keptValue.toString(), "kept_hlc" to kept.hlc, "kept_by" to kept.by,
            "lost_value" to lostValue.toString(), "lost_hlc" to lost.hlc, "lost_by" to lost.by,
            "created_at" to now, "updated_at" to now,
        )
        // The clash row is itself logged as a change.
        val hlc = scope.change(CLASHES, id, ChangeOp.INSERT, row)
        sync.insertClash(
            id, table, rowId, field, keptValue.toString(), kept.hlc, kept.by,
            lostValue.toString(), lost.hlc, lost.by, now, now, hlc,
        )
        return true
    }

    // endregion
    // region Schema-directed database access

    /** The local tables that sync, by name, with their columns and primary key; device tables are left out. */
    private fun syncedTables(): Map<String, SyncedTable> =
        query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'",
        ) { it.getString(0)!! }
            .filterNot { it in Backup.DEVICE_TABLES }
            .associate { name ->
                val columns = query("PRAGMA table_info(\"$name\")") {
                    Column(
                        name = it.getString(1)!!,
                        type = ColumnType.of(it.getString(2) ?: ""),
                        notNull = it.getLong(3) == 1L,
                        primaryKey = it.getLong(5)!! > 0,
                    )
                }
                val byName = columns.associateBy { it.name }
                // A table without a primary key column fails here with NoSuchElementException. For
                // a composite key the first key column listed is used.
                name to SyncedTable(name, byName, columns.first { it.primaryKey }.name)
            }

    private fun rowExists(table: SyncedTable, rowId: String): Boolean =
        query("SELECT COUNT(*) FROM \"${table.name}\" WHERE \"${table.key}\" = '${rowId.replace("'", "''")}'") {
            it.getLong(0)!!
        }.single() > 0

    private fun readRow(table: SyncedTable, rowId: String): Map<String, JsonElement> {
        // Blob columns are not read.
        val columns = table.columns.values.filter { it.type != ColumnType.BLOB }
        return store.driver.executeQuery(
            null,
            "SELECT ${columns.joinToString { "\"${it.name}\"" }} FROM \"${table.name}\" " +
                "WHERE \"${table.key}\" = ?",
            { cursor ->
                val row = mutableMapOf<String, JsonElement>()
                // A missing row gives an empty map, so every field reads as JsonNull.
                if (cursor.next().value) {
                    columns.forEachIndexed { index, column -> row[column.name] = read(column, cursor, index) }
                }
                QueryResult.Value(row)
            },
            1,
        ) { bindString(0, rowId) }.value
    }

    private fun <T> query(sql: String, row: (SqlCursor) -> T): List<T> =
        store.driver.executeQuery(null, sql, { cursor ->
            val out = mutableListOf<T>()
            while (cursor.next().value) out += row(cursor)
            QueryResult.Value(out)
        }, 0).value

    private fun read(column: Column, cursor: SqlCursor, index: Int): JsonElement =
        when (column.type) {
            ColumnType.INTEGER -> cursor.getLong(index)?.let { JsonPrimitive(it) }
            ColumnType.REAL -> cursor.getDouble(index)?.let { JsonPrimitive(it) }
            ColumnType.TEXT -> cursor.getString(index)?.let { JsonPrimitive(it) }
            ColumnType.BLOB -> null
        } ?: JsonNull

    private fun SqlPreparedStatement.bind(column: Column, index: Int, value: JsonElement) {
        // A JSON array or object throws, and the error is not caught within apply.
        val primitive = value as? JsonPrimitive ?: throw IllegalArgumentException("${column.name}: not a value")
        val isNull = primitive is JsonNull
        when (column.type) {
            // Booleans bind as 1 or 0 and decimals are truncated, so 3.7 binds as 3. A non-numeric
            // string binds as null.
            ColumnType.INTEGER -> bindLong(
                index,
                if (isNull) null
                else primitive.longOrNull
                    ?: primitive.booleanOrNull?.let { if (it) 1L else 0L }
                    ?: primitive.doubleOrNull?.toLong(),
            )
            // A non-numeric value binds as null.
            ColumnType.REAL -> bindDouble(index, if (isNull) null else primitive.doubleOrNull)
            ColumnType.TEXT -> bindString(index, if (isNull) null else primitive.content)
            // Blob contents are not carried; a non-null value binds as empty.
            ColumnType.BLOB -> bindBytes(index, if (isNull) null else ByteArray(0))
        }
    }

    /** Numeric columns compare as numbers, so 3.0 and 3 are the same value. */
    private fun sameValue(column: Column, a: JsonElement, b: JsonElement): Boolean {
        if (a is JsonNull || b is JsonNull) {
            return a is JsonNull && b is JsonNull
        }
        val pa = a as? JsonPrimitive ?: return false
        val pb = b as? JsonPrimitive ?: return false
        return when (column.type) {
            // A non-numeric value in a numeric column never counts as the same, even against an
            // identical string.
            ColumnType.INTEGER, ColumnType.REAL -> pa.doubleOrNull != null && pa.doubleOrNull == pb.doubleOrNull
            else -> pa.content == pb.content
        }
    }

    private enum class ColumnType {
        INTEGER, REAL, TEXT, BLOB;

        companion object {
            fun of(declared: String) = declared.uppercase().let {
                when {
                    // The checks run in order, so "BIGINT" is INTEGER, "DOUBLE PRECISION" is REAL,
                    // and an empty or unknown type is TEXT.
                    it.contains("INT") -> INTEGER
                    it.contains("BLOB") -> BLOB
                    it.contains("REAL") || it.contains("FLOA") || it.contains("DOUB") -> REAL
                    else -> TEXT
                }
            }
        }
    }

    private class Column(val name: String, val type: ColumnType, val notNull: Boolean, val primaryKey: Boolean)
    private class SyncedTable(val name: String, val columns: Map<String, Column>, val key: String)

    // endregion
    // region Change records

    private fun fieldNames(log: Change_log): Set<String> =
        Json.parseToJsonElement(log.changed_fields).jsonObject.keys

    private fun Change_log.toSyncChange() = SyncChange(
        hlc = hlc,
        deviceId = device_id,
        memberId = member_id,
        table = table_name,
        rowId = row_id,
        op = ChangeOp.valueOf(op),
        fields = Json.parseToJsonElement(changed_fields).jsonObject,
    )

    /** Formats the wall-clock part of an HLC as a timestamp. */
    private fun wallTime(hlc: Hlc): String = Timestamps.format(Instant.fromEpochMilliseconds(hlc.wallMs))

    private companion object {
        const val CLASHES = "field_clashes"

        // Fields that change with any write; they never count as clashes.
        val BOOKKEEPING = setOf("updated_at", "created_at", "updated_hlc")

        // Logged fields, as table.field, that have no local column; a change
        // carrying them is not held for that.
        val LOG_ONLY = setOf("asset_photos.size", "asset_valuations.evidence_size", "record_pages.size")
    }

    // endregion
}
