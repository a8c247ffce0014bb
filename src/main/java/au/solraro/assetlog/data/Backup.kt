package au.solraro.assetlog.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlPreparedStatement
import au.solraro.assetlog.core.Hlc
import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.AssetlogDatabase
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Takes a copy of all your records out of the app and puts one back in later.
 *
 * Photos travel with their rows, as frames that follow the row's line.
 */
class Backup(private val store: AssetlogStore) {

    internal var kdfIterations = BackupCipher.ITERATIONS

    fun fileName(): String = "$APP_NAME backup ${store.today()}.$EXTENSION"

    /** Whether these bytes open only with a passphrase. */
    fun needsPassphrase(start: ByteArray): Boolean = BackupCipher.isEncrypted(start)

    /**
     * Writes a backup sealed with [passphrase] through [write].
     */
    fun export(passphrase: String, write: (ByteArray) -> Unit): BackupInfo {
        require(passphrase.length >= MIN_PASSPHRASE) { "The passphrase needs at least $MIN_PASSPHRASE characters" }
        // Export always seals. LineContent exists only for reading plain files.
        val cipher = BackupCipher.Writer(passphrase, write, kdfIterations)
        val info = writeContent({ cipher.write(frame(LINE, it.encodeToByteArray())) }) { blob ->
            cipher.write(frame(BLOB, blob))
        }
        // Called once, after the end line and every photo have been written.
        cipher.finish()
        return info
    }

    // One byte saying which kind of bytes follow, a four-byte length, and the bytes.
    // Lines and photos share the stream the backup is sealed in.
    private fun frame(kind: Byte, bytes: ByteArray) =
        byteArrayOf(
            kind,
            (bytes.size ushr 24).toByte(),
            (bytes.size ushr 16).toByte(),
            (bytes.size ushr 8).toByte(),
            bytes.size.toByte(),
        ) + bytes

    internal fun writeContent(line: (String) -> Unit, blob: (ByteArray) -> Unit): BackupInfo {
        // The header counts, settings and rows are all read inside one transaction.
        return store.database.transactionWithResult {
            val info = BackupInfo(
                createdAt = store.nowText(),
                createdOn = Timestamps.formatDate(store.today()),
                schemaVersion = AssetlogDatabase.Schema.version,
                assetCount = count("SELECT COUNT(*) FROM assets WHERE deleted_at IS NULL"),
                photoCount = count("SELECT COUNT(*) FROM asset_photos WHERE deleted_at IS NULL"),
            )
            val settings = query("SELECT key, value FROM app_meta") { it.getString(0)!! to it.getString(1)!! }
                // Settings that belong to this device stay out of the copy.
                .filter { it.first !in DEVICE_META }
            line(header(info, settings).toString())
            var rows = 0L
            for (table in tables()) {
                // The table line names the columns in order, and restore binds each row by these
                // names.
                line(buildJsonObject { put("table", table.name); putJsonArray("columns") { for (c in table.columns) add(c.name) } }.toString())
                // Summed over all tables for the end line, which restore checks against the rows
                // it read.
                rows += store.driver.executeQuery(
                    null,
                    "SELECT ${table.columnList} FROM \"${table.name}\"",
                    { cursor ->
                        var n = 0L
                        while (cursor.next().value) {
                            // The line holds only a marker for each photo; its bytes
                            // follow on the stream after the line.
                            val blobs = ArrayList<ByteArray>()
                            val row = table.columns.mapIndexed { index, column ->
                                if (column.type == ColumnType.BLOB) {
                                    // Read here directly and not through ColumnType.read, which
                                    // would turn the bytes into base64 on the line.
                                    val bytes = cursor.getBytes(index)
                                    if (bytes != null) { blobs.add(bytes); JsonPrimitive(true) } else JsonNull
                                } else column.type.read(cursor, index)
                            }
                            line(JsonArray(row).toString())
                            // Photos follow their row line in column order, and restore reads them
                            // back in that order.
                            for (bytes in blobs) blob(bytes)
                            n++
                        }
                        QueryResult.Value(n)
                    },
                    0,
                ).value
            }
            line(buildJsonObject { put("end", true); put("rows", rows) }.toString())
            info
        }
    }

    fun check(passphrase: String?, read: (Int) -> ByteArray?): BackupCheck = try {
        BackupCheck(parseHeader(open(passphrase, read).nextLine()).info, null)
    } catch (e: BackupException) {
        BackupCheck(null, e.problem)
    }

    /**
     * Lays the copy back down inside one transaction, so nothing is kept when it
     * fails. With [replace] false the rows are merged and the newer stamp wins.
     */
    fun restore(passphrase: String?, read: (Int) -> ByteArray?, replace: Boolean = true): BackupInfo {
        val content = open(passphrase, read)
        val header = parseHeader(content.nextLine())
        // A photo is named on its row now and its bytes come later; the old format
        // wrote them on the row as base64. A file written there keeps restoring.
        val photosAsBase64 = header.version < 2
        val info = store.database.transactionWithResult {
            val tablesByName = tables().associateBy { it.name }
            // Foreign keys are checked only when the transaction ends, so rows can
            // arrive in any table order.
            execute("PRAGMA defer_foreign_keys = ON")
            if (replace) {
                for (name in tablesByName.keys) execute("DELETE FROM \"$name\"")
                execute("DELETE FROM change_log")
                // This device's own settings are kept; the rest come from the copy.
                execute("DELETE FROM app_meta WHERE key NOT IN (${DEVICE_META.joinToString { "'$it'" }})")
                // Header settings are applied only when replacing. A merge keeps every setting
                // this device has.
                for ((key, value) in header.settings) {
                    if (key !in DEVICE_META) store.database.metaQueries.putMeta(key, value)
                }
            }
            var table: Table? = null
            var columns = emptyList<Column>()
            var insert = ""
            // Only used when merging, for a row that is already there.
            var update = ""
            var keyIndex = -1
            var hlcIndex = -1
            // Remembered so this device's clock can be moved past every stamp it read.
            var newestHlc: String? = null
            var rows = 0L
            var ended = false
            // A line at a time, and the photos that follow a row when there are any.
            while (true) {
                val line = content.nextLine() ?: break
                if (line.isBlank()) continue
                // After the end line only blank lines are allowed.
                if (ended) throw damaged("content after the end")
                val element = parseLine(line)
                when (element) {
                    is JsonArray -> {
                        // A row before any table line, or one whose width differs from the columns
                        // its table line named, stops the restore.
                        if (insert.isEmpty() || element.size != columns.size) throw damaged("row without its table")
                        // A row's photo bytes follow it on the stream, so they are read
                        // before the row is bound.
                        val blobs = columns.mapIndexed { index, column ->
                            if (column.type == ColumnType.BLOB && !photosAsBase64 && element[index] !is JsonNull) content.nextBlob() else null
                        }
                        // With format 2 every BLOB column binds the bytes read above, or null. The
                        // marker on the row is never bound. With format 1 the column holds base64
                        // and goes through ColumnType.bind.
                        val bindRow: SqlPreparedStatement.() -> Unit = {
                            columns.forEachIndexed { index, column ->
                                if (column.type == ColumnType.BLOB && !photosAsBase64) bindBytes(index, blobs[index])
                                else column.type.bind(this, index, element[index])
                            }
                        }
                        val hlc = hlcIndex.takeIf { it >= 0 }?.let { (element[it] as? JsonPrimitive)?.contentOrNull }
                        if (!replace) {
                            // Merging: a row with the same key is updated only when the
                            // copy's stamp is newer.
                            val t = table!!
                            val key = (element.getOrNull(keyIndex) as? JsonPrimitive)?.contentOrNull
                                ?: throw damaged("row without its key")
                            // For a table without updated_hlc a constant is selected, which still
                            // shows whether the key exists.
                            val selected = if (hlcIndex >= 0) "updated_hlc" else "1"
                            val keyLiteral = key.replace("'", "''")
                            val here = query(
                                "SELECT $selected FROM \"${t.name}\"" +
                                    " WHERE \"${t.key}\" = '$keyLiteral'",
                            ) { it.getString(0) }
                            // A row that is not here yet is inserted whether or not it carries a
                            // stamp. A row that is here is only changed when the copy carries a
                            // stamp.
                            if (here.isEmpty()) {
                                store.driver.execute(null, insert, columns.size, bindRow)
                            } else if (hlc != null) {
                                // A missing local stamp counts as older than anything written.
                                val local = here.single() ?: ""
                                // Stamps are compared as text, so a newer stamp has to sort later
                                // as a string too. An equal stamp leaves the local row. The extra
                                // parameter after the columns binds the key in the WHERE clause.
                                if (hlc > local) store.driver.execute(null, update, columns.size + 1) {
                                    bindRow()
                                    bindString(columns.size, key)
                                }
                            }
                        } else {
                            store.driver.execute(null, insert, columns.size, bindRow)
                        }
                        // Tracked in both modes, including rows a merge skipped as older.
                        if (hlc != null && (newestHlc == null || hlc > newestHlc)) newestHlc = hlc
                        rows++
                    }
                    is JsonObject -> when {
                        element["end"] != null -> {
                            val declared = element["rows"]?.jsonPrimitive?.longOrNull
                            // The count covers rows from every table, including rows a merge left
                            // alone. A missing or different count means lines were lost.
                            if (declared != rows) throw damaged("row count")
                            ended = true
                        }
                        else -> {
                            // An unknown table stops the restore. Device tables are never in
                            // tablesByName, so they are refused too.
                            val t = tablesByName[element["table"]?.jsonPrimitive?.contentOrNull] ?: throw damaged("unknown table")
                            table = t
                            columns = (element["columns"] as? JsonArray ?: throw damaged("no columns"))
                                .map { it.jsonPrimitive.content }
                                .let { names -> names.map { name -> t.columns.find { it.name == name } ?: throw damaged("unknown column $name") } }
                            insert = "INSERT INTO \"${t.name}\" (${columns.joinToString { "\"${it.name}\"" }})" +
                                " VALUES (${columns.joinToString { "?" }})"
                            update = "UPDATE \"${t.name}\" SET ${columns.joinToString { "\"${it.name}\" = ?" }}" +
                                " WHERE \"${t.key}\" = ?"
                            keyIndex = columns.indexOfFirst { it.name == t.key }
                            // The key is only needed for merging, so a replace accepts a table
                            // line without it.
                            if (!replace && keyIndex < 0) throw damaged("table without its key")
                            hlcIndex = columns.indexOfFirst { it.name == "updated_hlc" }
                        }
                    }
                    else -> throw damaged("unexpected line")
                }
            }
            // A stream that stops without its end line throws here, and nothing written in the
            // transaction is kept.
            if (!ended) throw damaged("no end line")
            // A reference that does not resolve means rows are missing from the copy.
            if (query("PRAGMA foreign_key_check") { it.getString(0) }.isNotEmpty()) throw damaged("missing linked rows")
            // This device writes its next stamp above every stamp the copy carried.
            newestHlc?.let { store.writer.observe(Hlc.parse(it)) }
            header.info
        }
        // The restored rows may name labels the location cache does not know yet.
        store.locations.adoptLabels()
        return info
    }

    /**
     * Opens [read] as a passphrase-sealed backup or a plain one, picking by the
     * leading magic.
     */
    private fun open(passphrase: String?, read: (Int) -> ByteArray?): Content {
        // The magic decides the reader, and the reader pulls the bytes from the
        // stream — so the first reads are kept and played back out before it.
        val start = mutableListOf<ByteArray>()
        var known = 0
        // A short read is topped up until the magic's length is reached. A null or empty chunk
        // stops early.
        while (known < BackupCipher.MAGIC.size) {
            val chunk = read(BackupCipher.MAGIC.size - known) ?: break
            if (chunk.isEmpty()) break
            start.add(chunk)
            known += chunk.size
        }
        // The bytes read while checking the magic are joined and handed over whole on the first
        // call to source, whatever size it asks for. Later calls go straight to read.
        var replay: ByteArray? = start.fold(byteArrayOf()) { a, b -> a + b }
        val source: (Int) -> ByteArray? = { wanted ->
            val held = replay
            replay = null
            if (held != null && held.isNotEmpty()) held else read(wanted)
        }
        return if (BackupCipher.isEncrypted(replay ?: byteArrayOf())) {
            if (passphrase == null) {
                throw BackupException(BackupProblem.WRONG_PASSPHRASE, "Needs a passphrase")
            }
            FramedContent(BackupCipher.Reader(passphrase, source))
        } else {
            LineContent(source)
        }
    }

    /**
     * Reads the sealed stream as frames: a kind byte, a four-byte length and the
     * bytes. Lines and photos come out one frame at a time.
     */
    private class FramedContent(private val reader: BackupCipher.Reader) : Content {
        private var chunk = byteArrayOf()
        private var at = 0

        override fun nextLine(): String? {
            val (kind, bytes) = nextFrame() ?: return null
            if (kind != LINE) throw damaged("photo where a line belongs")
            return bytes.decodeToString()
        }

        override fun nextBlob(): ByteArray {
            val (kind, bytes) = nextFrame() ?: throw damaged("missing photo")
            if (kind != BLOB) throw damaged("line where a photo belongs")
            return bytes
        }

        private fun nextFrame(): Pair<Byte, ByteArray>? {
            val head = take(FRAME_HEAD) ?: return null
            // The length is big-endian, and masking with 0xFF stops a byte above 0x7F from
            // sign-extending. Length bytes 00 01 00 00 give 65,536. A first length byte of 0x80 or
            // more makes the value negative, which the check below refuses.
            val length = ((head[1].toInt() and 0xFF) shl 24) or
                ((head[2].toInt() and 0xFF) shl 16) or
                ((head[3].toInt() and 0xFF) shl 8) or
                (head[4].toInt() and 0xFF)
            // A bad length must not become a huge allocation.
            if (length < 0 || length > MAX_FRAME) throw damaged("frame size")
            val kind = head[0]
            // A stream that ends inside a frame's body is damage, even if its head was complete.
            return Pair(kind, take(length) ?: throw damaged("cut short"))
        }

        private fun take(n: Int): ByteArray? {
            val out = ByteArray(n)
            var filled = 0
            while (filled < n) {
                // When the current chunk is used up the next one is pulled. An empty chunk just
                // loops again.
                if (at == chunk.size) {
                    chunk = reader.next() ?: break
                    at = 0
                    continue
                }
                val fresh = minOf(n - filled, chunk.size - at)
                chunk.copyInto(out, filled, at, at + fresh)
                at += fresh
                filled += fresh
            }
            // Reading nothing at all means the stream ended between frames, so null is returned. A
            // frame that stops partway is damage.
            if (filled == 0 && n > 0) return null
            if (filled != n) throw damaged("cut short")
            return out
        }
    }

    private class LineContent(private val read: (Int) -> ByteArray?) : Content {
        private var pending = byteArrayOf()
        private var done = false

        override fun nextLine(): String? {
            while (true) {
                // Lines are split on the newline byte before decoding, so a character spread over
                // two reads is never cut.
                val at = pending.indexOf('\n'.code.toByte())
                if (at >= 0) {
                    val line = pending.copyOfRange(0, at).decodeToString()
                    pending = pending.copyOfRange(at + 1, pending.size)
                    return line
                }
                // At the end of the stream a last line without a newline is still returned once,
                // and null after that.
                if (done) return if (pending.isEmpty()) null else pending.decodeToString().also { pending = byteArrayOf() }
                val chunk = read(READ_SIZE)
                if (chunk == null) {
                    done = true
                } else {
                    pending += chunk
                }
            }
        }

        /**
         * A plain stream has no frames, so no photo bytes can follow a row there.
         */
        override fun nextBlob() = throw damaged("photo outside a row")
    }

    private class Header(val info: BackupInfo, val settings: Map<String, String>, val version: Int)

    private fun header(info: BackupInfo, settings: List<Pair<String, String>>) = buildJsonObject {
        put("format", FORMAT)
        put("version", FORMAT_VERSION)
        put("app", APP_NAME)
        put("schemaVersion", info.schemaVersion)
        put("createdAt", info.createdAt)
        put("createdOn", info.createdOn)
        put("assets", info.assetCount)
        put("photos", info.photoCount)
        put("settings", buildJsonObject { for ((key, value) in settings) put(key, value) })
    }

    private fun parseHeader(line: String?): Header {
        // Text that is not JSON, or JSON that is not an object, counts as not a backup rather than
        // a damaged one.
        val header = line?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonObject
        if (header == null || (header["format"] as? JsonPrimitive)?.contentOrNull != FORMAT) {
            throw BackupException(BackupProblem.NOT_A_BACKUP, "Not a $APP_NAME backup")
        }
        // Once the format matches, a bad field counts as damage. jsonPrimitive throws
        // IllegalArgumentException for a non-primitive value, which is caught below.
        return try {
            val version = header["version"]?.jsonPrimitive?.intOrNull ?: throw damaged("no version")
            val schemaVersion = header["schemaVersion"]?.jsonPrimitive?.longOrNull ?: throw damaged("no schema version")
            // A backup from a newer format or schema than this build knows is refused.
            if (version > FORMAT_VERSION || schemaVersion > AssetlogDatabase.Schema.version) {
                throw BackupException(BackupProblem.NEWER_APP, "Made by a newer version of $APP_NAME")
            }
            val createdAt = header["createdAt"]?.jsonPrimitive?.content ?: throw damaged("no date")
            val createdOn = header["createdOn"]?.jsonPrimitive?.content ?: throw damaged("no date")
            // Missing counts read as zero.
            val assets = header["assets"]?.jsonPrimitive?.intOrNull ?: 0
            val photos = header["photos"]?.jsonPrimitive?.intOrNull ?: 0
            val info = BackupInfo(createdAt, createdOn, schemaVersion, assets, photos)
            // Setting values are taken as text, and a nested value throws and counts as damage.
            val settings = (header["settings"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
            Header(info, settings, version)
        } catch (e: IllegalArgumentException) {
            throw damaged(e.message ?: "header")
        }
    }

    private fun parseLine(line: String): JsonElement =
        try {
            Json.parseToJsonElement(line)
        } catch (e: IllegalArgumentException) {
            throw damaged("unreadable line")
        }

    private class Table(val name: String, val columns: List<Column>, val key: String) {
        val columnList: String = columns.joinToString { "\"${it.name}\"" }
    }

    private class Column(val name: String, val type: ColumnType)

    @OptIn(ExperimentalEncodingApi::class)
    private enum class ColumnType {
        INTEGER, REAL, TEXT, BLOB;

        /**
         * A SQL null becomes JsonNull for every type.
         */
        fun read(cursor: SqlCursor, index: Int): JsonElement = when (this) {
            INTEGER -> cursor.getLong(index)?.let(::JsonPrimitive)
            REAL -> cursor.getDouble(index)?.let(::JsonPrimitive)
            TEXT -> cursor.getString(index)?.let(::JsonPrimitive)
            BLOB -> cursor.getBytes(index)?.let { JsonPrimitive(Base64.encode(it)) }
        } ?: JsonNull

        fun bind(statement: SqlPreparedStatement, index: Int, value: JsonElement) {
            val primitive = value as? JsonPrimitive ?: throw damaged("value")
            val isNull = primitive is JsonNull
            when (this) {
                INTEGER -> statement.bindLong(index, if (isNull) null else primitive.longOrNull ?: throw damaged("number"))
                REAL -> statement.bindDouble(index, if (isNull) null else primitive.doubleOrNull ?: throw damaged("number"))
                TEXT -> statement.bindString(index, if (isNull) null else primitive.content)
                // Only format 1 rows reach here with bytes. Their base64 must decode, or the
                // restore stops.
                BLOB -> statement.bindBytes(index, if (isNull) null else try {
                    Base64.decode(primitive.content)
                } catch (e: IllegalArgumentException) {
                    throw damaged("photo data")
                })
            }
        }

        companion object {
            fun of(declared: String): ColumnType {
                // Matched by substring in this order, so a type naming both INT and BLOB is
                // INTEGER. An empty declared type becomes TEXT.
                val type = declared.uppercase()
                return when {
                    "INT" in type -> INTEGER
                    "BLOB" in type -> BLOB
                    "REAL" in type || "FLOA" in type || "DOUB" in type -> REAL
                    else -> TEXT
                }
            }
        }
    }

    private sealed interface Content {
        fun nextLine(): String?
        fun nextBlob(): ByteArray
    }

    private fun tables(): List<Table> {
        // Sorted by name, so tables always come out in the same order. Device tables are left out.
        val names = query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name") { it.getString(0)!! }
            .filter { it !in DEVICE_TABLES }
        return names.map { name ->
            val columns = query("PRAGMA table_info(\"$name\")") { Triple(it.getString(1)!!, it.getString(2) ?: "", it.getLong(5)!! > 0) }
            // The key is the first column, in table order, that is part of the primary key. first
            // throws if a table has none, so every copied table needs a primary key.
            Table(name, columns.map { (col, type, _) -> Column(col, ColumnType.of(type)) }, columns.first { it.third }.first)
        }
    }

    private fun <T> query(sql: String, row: (SqlCursor) -> T): List<T> =
        store.driver.executeQuery(
            null,
            sql,
            { cursor ->
                val out = mutableListOf<T>()
                while (cursor.next().value) out.add(row(cursor))
                QueryResult.Value(out)
            },
            0,
        ).value

    /**
     * The query must return exactly one row, and the count is narrowed to Int.
     */
    private fun count(sql: String) = query(sql) { it.getLong(0)!! }.single().toInt()

    private fun execute(sql: String) { store.driver.execute(null, sql, 0) }

    companion object {
        const val EXTENSION = "assetlog"
        const val MIME_TYPE = "application/vnd.example.assetlog+json"

        private const val APP_NAME = "LogKeeper"

        // Format 2 puts each photo's bytes after it on the stream instead of base64
        // on its row. A file written at 1 is still read.
        private const val FORMAT = "assetlog-backup"
        private const val FORMAT_VERSION = 2

        private const val LINE: Byte = 0x4C

        private const val BLOB: Byte = 0x42

        // A frame head is its kind byte and four bytes of length; no frame is
        // allowed past sixteen megabytes.
        private const val FRAME_HEAD = 5

        private const val MAX_FRAME = 16 * 1024 * 1024

        private const val READ_SIZE = 64 * 1024

        const val MIN_PASSPHRASE = 8

        // Tables that belong to this device and stay out of a backup.
        internal val DEVICE_TABLES = setOf(
            "app_meta",
            "change_log",
            "entitlements",
            "sync_peers",
            "android_metadata",
            "device_keys",
            "household",
            "household_keys",
            "household_invites",
        )

        // Settings that belong to this device: neither copied out nor replaced
        // on a restore.
        private val DEVICE_META = setOf(AssetlogStore.META_DEVICE_ID, AssetlogStore.META_HLC_LAST, AssetlogStore.META_MEMBER_ID)

        const val SCHEMA_REVIEWED = 16L

        private fun damaged(what: String) = BackupException(BackupProblem.DAMAGED, "Backup is damaged: $what")
    }
}
