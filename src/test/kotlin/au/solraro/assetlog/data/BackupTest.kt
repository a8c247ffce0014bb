/*
 * Round-trips the passphrase-protected backup between in-memory stores. The exported helper writes
 * every chunk handed to the export callback into one byte array. The source helper feeds those
 * bytes back on demand to check and restore. Tests cover replace and merge restores and how check
 * sorts bad input into BackupProblem values. They also show that a damaged file restores nothing.
 * The exporting store's kdfIterations is set to 1,000 before every export.
 */
package au.solraro.assetlog.data

import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes

class BackupTest {
    /**
     * Shared by every export and restore here. A passphrase as short as "short" is refused at
     * export.
     */
    private val pass = "correct horse battery"

    /** A JPEG-headed photo; 100 kB spans two sealed chunks. */
    private fun photo(size: Int = 100_000) =
        ByteArray(size) { (it * 31).toByte() }.also { it[0] = 0xFF.toByte(); it[1] = 0xD8.toByte(); it[2] = 0xFF.toByte() }

    /**
     * The passphrase parameter lets a test try a passphrase other than the shared one.
     */
    private fun AssetlogStore.exported(passphrase: String = pass): ByteArray {
        backup.kdfIterations = 1_000
        val out = ByteArrayOutputStream()
        backup.export(passphrase) { out.write(it) }
        return out.toByteArray()
    }

    /** Hands the bytes out in reads of at most the size asked for, then null. */
    private fun ByteArray.source(): (Int) -> ByteArray? {
        // at is the read position, shared by the returned lambda across calls. With 10 bytes and
        // requests of 4, the reads return 4, 4 and 2 bytes, then null.
        var at = 0
        return { wanted -> if (at >= size) null else copyOfRange(at, minOf(size, at + wanted)).also { at += it.size } }
    }

    @Test
    fun exportCheckAndRestoreByReplace() {
        val home = StoreRig.store()
        val mower = home.assets.create(AssetInput("Mower", category = "Garden"))
        home.photos.setPhoto(mower.id, PhotoKind.ASSET, photo())
        val file = home.exported()
        // needsPassphrase tells from the bytes alone that this export is protected.
        assertTrue(home.backup.needsPassphrase(file))

        // check reads the header's info without restoring: one asset and one photo.
        val info = home.backup.check(pass, file.source()).info!!
        assertEquals(1, info.assetCount)
        assertEquals(1, info.photoCount)

        val phone = StoreRig.store()
        phone.assets.create(AssetInput("Drill"))
        // replace = true drops the phone's own Drill, leaving only what the file holds, photo
        // bytes included.
        phone.backup.restore(pass, file.source(), replace = true)
        assertEquals(listOf("Mower"), phone.assets.list().map { it.name })
        assertEquals("Garden", phone.assets.get(mower.id)?.category)
        assertContentEquals(photo(), phone.photos.photo(mower.id, PhotoKind.ASSET))
        // The phone keeps its own identity.
        assertTrue(phone.deviceId != home.deviceId)
    }

    @Test
    fun restoreByMergeKeepsLocalRowsAndTheNewerStampWins() {
        // Home's clock starts at START and the phone's one minute later, so each side's edits
        // carry different stamps.
        val homeClock = StoreRig.TestClock()
        val home = StoreRig.store(homeClock)
        val mower = home.assets.create(AssetInput("Mower"))
        val kettle = home.assets.create(AssetInput("Kettle"))
        val phoneClock = StoreRig.TestClock(StoreRig.START + 1.minutes)
        val phone = StoreRig.store(phoneClock)
        // The first restore gives the phone home's Mower and Kettle with their ids.
        phone.backup.restore(pass, home.exported().source())

        phone.assets.update(kettle.id, AssetInput("Kettle (phone)"))
        phone.assets.create(AssetInput("Drill"))
        // Home's clock moves to START + 10 minutes, so its Mower edit is stamped later than
        // anything on the phone.
        homeClock.now = StoreRig.START + 10.minutes
        home.assets.update(mower.id, AssetInput("Mower (home)"))
        home.assets.create(AssetInput("Saw"))

        // The merge keeps the phone's Drill and its Kettle edit, which is newer than home's
        // untouched Kettle. It takes home's newer Mower edit and adds Saw.
        phone.backup.restore(pass, home.exported().source(), replace = false)
        assertEquals(
            listOf("Drill", "Kettle (phone)", "Mower (home)", "Saw"),
            phone.assets.list().map { it.name },
        )
    }

    @Test
    fun checkTellsTheProblemsApart() {
        val home = StoreRig.store()
        home.assets.create(AssetInput("Mower"))
        val file = home.exported()
        fun problem(passphrase: String?, bytes: ByteArray) = home.backup.check(passphrase, bytes.source()).problem

        // The right passphrase gives no problem. A wrong or missing passphrase gives
        // WRONG_PASSPHRASE. A plain text line gives NOT_A_BACKUP. A header with the format but no
        // version gives DAMAGED, and schemaVersion 99 gives NEWER_APP.
        assertEquals(null, problem(pass, file))
        assertEquals(BackupProblem.WRONG_PASSPHRASE, problem("not the passphrase", file))
        assertEquals(BackupProblem.WRONG_PASSPHRASE, problem(null, file))
        assertEquals(BackupProblem.NOT_A_BACKUP, problem(null, "hello\n".encodeToByteArray()))
        assertEquals(BackupProblem.DAMAGED, problem(null, "{\"format\":\"assetlog-backup\"}\n".encodeToByteArray()))
        assertEquals(
            BackupProblem.NEWER_APP,
            problem(null, "{\"format\":\"assetlog-backup\",\"version\":2,\"schemaVersion\":99}\n".encodeToByteArray()),
        )
        assertFailsWith<IllegalArgumentException> { home.exported("short") }
    }

    @Test
    fun aDamagedFileRestoresNothing() {
        val home = StoreRig.store()
        val mower = home.assets.create(AssetInput("Mower"))
        home.photos.setPhoto(mower.id, PhotoKind.ASSET, photo())
        val file = home.exported()
        val phone = StoreRig.store()
        phone.assets.create(AssetInput("Drill"))

        // cut loses the last 10 bytes. flipped toggles one bit 100 bytes from the end, past the
        // first chunk of this two-chunk file.
        val cut = file.copyOf(file.size - 10)
        val flipped = file.copyOf().also { it[file.size - 100] = (it[file.size - 100].toInt() xor 1).toByte() }
        for (bad in listOf(cut, flipped)) {
            // The first chunk still opens, so the header checks out; the rest doesn't.
            assertEquals(null, phone.backup.check(pass, bad.source()).problem)
            // restore throws BackupException with DAMAGED, and the phone still holds only Drill,
            // even though replace was asked for.
            val e = assertFailsWith<BackupException> { phone.backup.restore(pass, bad.source(), replace = true) }
            assertEquals(BackupProblem.DAMAGED, e.problem)
            assertEquals(listOf("Drill"), phone.assets.list().map { it.name })
        }
    }
}
