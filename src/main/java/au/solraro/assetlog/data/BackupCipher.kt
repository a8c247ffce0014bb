package au.solraro.assetlog.data

import dev.whyoleg.cryptography.BinarySize.Companion.bytes
import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.algorithms.AES
import dev.whyoleg.cryptography.algorithms.PBKDF2
import dev.whyoleg.cryptography.algorithms.SHA256
import dev.whyoleg.cryptography.operations.AuthenticatedCipher
import dev.whyoleg.cryptography.random.CryptographyRandom

/**
 * Encrypted backups. File layout:
 *
 * ```
 * magic "ALBK" | version (1) | iterations (4, big-endian) | kdf salt (16)
 * then, repeated, encrypted chunks until the file ends:
 *   sealed length (4) | AES-256-GCM sealed chunk
 * ```
 *
 * The key comes from PBKDF2-SHA256 of the passphrase and the salt. Every chunk
 * is AES-256-GCM, and its authenticated data is the header, the chunk index and
 * a final-chunk flag. That binds each chunk to its position in the file: a chunk
 * can't be moved or copied elsewhere, and a cut file fails because its last
 * chunk was never marked final.
 */
object BackupCipher {
    val MAGIC = byteArrayOf('A'.code.toByte(), 'L'.code.toByte(), 'B'.code.toByte(), 'K'.code.toByte())
    const val VERSION: Byte = 2

    /**
     * PBKDF2 iteration count for new backups. Stored in the header, so raising
     * it later doesn't lock out existing backups.
     */
    const val ITERATIONS = 600_000

    /**
     * Every non-final chunk holds exactly this many plaintext bytes.
     */
    const val CHUNK_SIZE = 64 * 1024

    /** magic (4) + version (1) + iterations (4) + salt (16). */
    const val HEADER_SIZE = 4 + 1 + 4 + 16

    /**
     * The largest sealed chunk we'll accept: a full chunk plus 28 bytes of GCM
     * overhead. Anything bigger in a chunk-length slot means a damaged or
     * hostile file, and is refused before any memory is allocated for it.
     */
    private const val MAX_SEALED_CHUNK = CHUNK_SIZE + 28

    fun isEncrypted(start: ByteArray): Boolean =
        start.size >= MAGIC.size && MAGIC.indices.all { start[it] == MAGIC[it] }

    /**
     * Runs the full PBKDF2 iteration count on each call; Writer and Reader each call it once, at
     * construction.
     */
    private fun cipher(passphrase: String, salt: ByteArray, iterations: Int): AuthenticatedCipher {
        val provider = CryptographyProvider.Default
        val key = provider.get(PBKDF2)
            .secretDerivation(SHA256, iterations, 32.bytes, salt)
            .deriveSecretToByteArrayBlocking(passphrase.encodeToByteArray())
        return provider.get(AES.GCM)
            .keyDecoder()
            .decodeFromByteArrayBlocking(AES.Key.Format.RAW, key)
            .cipher()
    }

    /**
     * Header (25) + index (8) + flag (1) gives 34 bytes of authenticated data per chunk.
     */
    private fun aad(header: ByteArray, index: Long, last: Boolean) =
        header + index.toBytes() + byteArrayOf(if (last) 1 else 0)

    class Writer(
        passphrase: String,
        private val out: (ByteArray) -> Unit,
        iterations: Int = ITERATIONS,
    ) {
        private val salt = CryptographyRandom.nextBytes(16)
        private val header =
            MAGIC + VERSION + iterations.toBytes() + salt
        private val cipher = cipher(passphrase, salt, iterations)

        private val buffer = ByteArray(CHUNK_SIZE)
        private var filled = 0
        private var index = 0L

        init {
            // Constructing a Writer emits the 25-byte header at once.
            out(header)
        }

        fun write(bytes: ByteArray) {
            var offset = 0
            while (offset < bytes.size) {
                // A full buffer is sealed only once more bytes arrive, so the last full chunk
                // stays buffered and finish can still mark it final.
                if (filled == CHUNK_SIZE) seal(last = false)
                val n = minOf(CHUNK_SIZE - filled, bytes.size - offset)
                bytes.copyInto(buffer, filled, offset, offset + n)
                filled += n
                offset += n
            }
        }

        /** Seals whatever's buffered and marks it final. Always emits one chunk. */
        fun finish() = seal(last = true)

        private fun seal(last: Boolean) {
            // A full buffer can be handed over whole.
            val plain = if (filled == buffer.size) buffer.copyOf() else buffer.copyOf(filled)
            // The first chunk is sealed with index 0.
            val sealed = cipher.encryptBlocking(plain, aad(header, index++, last))
            out(sealed.size.toBytes())
            out(sealed)
            filled = 0
        }
    }

    class Reader(
        passphrase: String,
        private val read: (Int) -> ByteArray?,
    ) {
        private val source = ExactReader(read)

        private val header = source.take(HEADER_SIZE) ?: throw damaged("no header")
        private val cipher: AuthenticatedCipher

        init {
            if (!isEncrypted(header)) {
                throw BackupException(BackupProblem.NOT_A_BACKUP, "Not an encrypted backup")
            }
            if (header[4] > VERSION) {
                throw BackupException(BackupProblem.NEWER_APP, "Made by a newer version")
            }
            val iterations = readInt(header, 5)
            if (iterations <= 0) throw damaged("iterations")
            // Salt sits at offsets 9 to 24, after magic, version and iterations.
            cipher = cipher(passphrase, header.copyOfRange(9, HEADER_SIZE), iterations)
        }

        private var index = 0L
        private var ended = false

        /** The next chunk's plaintext, or null once the file is finished. */
        fun next(): ByteArray? {
            if (ended) return null
            // A file that ends at a chunk boundary without a final chunk lands here.
            val lengthBytes = source.take(4) ?: throw damaged("cut short")
            val sealedLength = readInt(lengthBytes, 0)
            // Below the GCM overhead can't be an honest chunk; and a hostile length can't
            // make us allocate. Reject before reading a byte of it.
            if (sealedLength !in 28..MAX_SEALED_CHUNK) throw damaged("chunk size")

            val sealed = source.take(sealedLength) ?: throw damaged("cut short")

            // The final-chunk flag isn't stored in the file, so try both ways.
            // If neither opens, it's a passphrase or damage.
            var plain = open(sealed, last = false)
            if (plain == null) {
                plain = open(sealed, last = true)
                if (plain != null) ended = true
                else if (index == 0L) {
                    // The first chunk failing both ways means the derived key is wrong, since the
                    // header alone was read so far.
                    throw BackupException(BackupProblem.WRONG_PASSPHRASE, "Wrong passphrase")
                } else {
                    throw damaged("chunk $index")
                }
            }
            index++

            // Anything after the final chunk means this isn't ours to trust.
            if (ended && source.take(1) != null) throw damaged("content after the end")
            return plain
        }

        private fun open(sealed: ByteArray, last: Boolean): ByteArray? = try {
            cipher.decryptBlocking(sealed, aad(header, index, last))
        } catch (e: Exception) {
            null
        }
    }

    /** Reads return whatever they return, possibly a prefix; this reads exactly. */
    private class ExactReader(private val read: (Int) -> ByteArray?) {
        fun take(n: Int): ByteArray? {
            val out = ByteArray(n)
            var filled = 0
            while (filled < n) {
                // An empty or null read is treated as end of input.
                val got = read(n - filled)?.takeIf { it.isNotEmpty() } ?: break
                got.copyInto(out, filled)
                filled += got.size
            }
            // Null means the input ended cleanly before any byte; a partial read is damage.
            return when (filled) {
                n -> out
                0 -> null
                else -> throw damaged("cut short")
            }
        }
    }

    private fun damaged(what: String) = BackupException(BackupProblem.DAMAGED, "Backup is damaged: $what")

    /**
     * Big-endian: 600_000 becomes 00 09 27 C0.
     */
    private fun Int.toBytes() = byteArrayOf(
        (this ushr 24).toByte(),
        (this ushr 16).toByte(),
        (this ushr 8).toByte(),
        toByte(),
    )

    private fun Long.toBytes() = ByteArray(8) { i -> (this ushr (56 - 8 * i)).toByte() }

    /**
     * Masking with 0xFF stops sign extension; a length with its top bit set reads as negative and
     * fails the range check.
     */
    private fun readInt(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xFF) shl 24) or
            ((bytes[at + 1].toInt() and 0xFF) shl 16) or
            ((bytes[at + 2].toInt() and 0xFF) shl 8) or
            (bytes[at + 3].toInt() and 0xFF)
}
