/*
 * Tests the merge path between two stores, each with its own device id and clock. outgoing(mark)
 * gives a ChangeBatch of changes stamped after the mark, together with a seen map, and apply
 * merges such a batch and reports how many changes were applied, duplicated, held or clashed. The
 * tests cover changes arriving only once, field clashes and how both sides converge, edits made
 * after seeing the other side, a delete holding against a later edit, and incoming changes that
 * are held or refused.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.core.Hlc
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SyncTest {
    @Test
    fun anotherDevicesChangesComeAcrossOnce() {
        val home = StoreRig.store()
        val phone = StoreRig.store()
        val mower = home.assets.create(AssetInput("Mower", category = "Garden"))

        // An empty mark takes the home store's whole log.
        val batch = home.merge.outgoing("")
        assertTrue(batch.changes.isNotEmpty() && batch.changes.all { it.deviceId == home.deviceId })
        // seen carries, for each device, the newest stamp the batch contains.
        assertEquals(batch.changes.last().hlc, batch.seen[home.deviceId])
        val result = phone.merge.apply(batch)
        // Every change applies, with no duplicates, nothing held and no clash.
        assertEquals(MergeResult(batch.changes.size, 0, emptyList(), 0), result)
        assertEquals("Garden", phone.assets.get(mower.id)?.category)

        // Applying the same batch again counts each change as a duplicate and applies none.
        assertEquals(batch.changes.size, phone.merge.apply(batch).duplicates)
        // With the last stamp as the mark, nothing newer is left to send.
        assertEquals(emptyList(), home.merge.outgoing(batch.changes.last().hlc).changes)

        // An edit keeps the stored template here, and so on the other device too.
        home.assets.update(mower.id, AssetInput("Mower", category = "Garden", templateId = "mower"))
        // Only the update made after the earlier mark travels this time.
        phone.merge.apply(home.merge.outgoing(batch.changes.last().hlc))
        assertEquals(home.assets.get(mower.id)?.templateId, phone.assets.get(mower.id)?.templateId)
    }

    @Test
    fun editsOfOneFieldOnTwoDevicesRecordAClashAndConverge() {
        val homeClock = StoreRig.TestClock()
        val phoneClock = StoreRig.TestClock()
        val home = StoreRig.store(homeClock)
        val phone = StoreRig.store(phoneClock)
        val mower = home.assets.create(AssetInput("Mower"))
        phone.merge.apply(home.merge.outgoing(""))
        // mark is the newest stamp both stores hold, so outgoing(mark) later carries only the home
        // edit.
        val mark = home.merge.outgoing("").changes.last().hlc

        // The phone edits at +1 minute and home at +2 minutes, neither having seen the other. Both
        // change the name, but only the phone sets make.
        phoneClock.now = StoreRig.START + 1.minutes
        phone.assets.update(mower.id, AssetInput("Mower (Bob)", make = "Honda"))
        homeClock.now = StoreRig.START + 2.minutes
        home.assets.update(mower.id, AssetInput("Mower (Ann)"))

        // The incoming name edit meets the phone's unseen edit of the same field, which counts as
        // one clash.
        assertEquals(1, phone.merge.apply(home.merge.outgoing(mark)).clashes)
        val clash = phone.merge.clashes("assets", mower.id).single()
        assertEquals("name", clash.field)
        // The later home stamp keeps its name, and the phone's value is recorded as the one that
        // lost.
        assertEquals(JsonPrimitive("Mower (Ann)"), clash.keptValue)
        assertEquals(home.deviceId, clash.keptBy)
        assertEquals(JsonPrimitive("Mower (Bob)"), clash.lostValue)
        assertEquals(phone.deviceId, clash.lostBy)

        home.merge.apply(phone.merge.outgoing(""))
        for (store in listOf(home, phone)) {
            val row = store.assets.get(mower.id)!!
            // Fields merge one by one: both stores end with the kept name from home and the make
            // from the phone.
            assertEquals("Mower (Ann)" to "Honda", row.name to row.make)
        }
    }

    @Test
    fun anEditMadeAfterSeeingTheOtherDoesNotClashAndADeleteSticks() {
        val homeClock = StoreRig.TestClock()
        val phoneClock = StoreRig.TestClock()
        val home = StoreRig.store(homeClock)
        val phone = StoreRig.store(phoneClock)
        val mower = home.assets.create(AssetInput("Mower"))
        phone.merge.apply(home.merge.outgoing(""))

        phoneClock.now = StoreRig.START + 1.minutes
        phone.assets.update(mower.id, AssetInput("Mower (Bob)"))
        // Home has now seen the phone's edit, so its later edit replaces it without a clash.
        home.merge.apply(phone.merge.outgoing(""))
        homeClock.now = StoreRig.START + 2.minutes
        home.assets.update(mower.id, AssetInput("Mower (Ann)"))
        assertEquals(0, phone.merge.apply(home.merge.outgoing("")).clashes)
        assertEquals("Mower (Ann)", phone.assets.get(mower.id)?.name)

        // The phone deletes while home edits again: the delete holds on both.
        phoneClock.now = StoreRig.START + 3.minutes
        phone.assets.delete(mower.id)
        homeClock.now = StoreRig.START + 4.minutes
        home.assets.update(mower.id, AssetInput("Mower (Ann, again)"))
        // The delete at +3 minutes meets the edit at +4 minutes in both directions.
        phone.merge.apply(home.merge.outgoing(""))
        home.merge.apply(phone.merge.outgoing(""))
        assertEquals(null, phone.assets.get(mower.id))
        assertEquals(null, home.assets.get(mower.id))
    }

    @Test
    fun changesThatDoNotFitAreHeldAndMoveNoClock() {
        val clock = StoreRig.TestClock()
        val phone = StoreRig.store(clock)
        val now = clock.now.toEpochMilliseconds()
        // Builds a change from device dev-x, with each field turned into a JSON string.
        fun change(table: String, rowId: String, op: ChangeOp, hlc: String, vararg fields: Pair<String, String>) =
            SyncChange(hlc, "dev-x", null, table, rowId, op, JsonObject(fields.associate { it.first to JsonPrimitive(it.second) }))
        // A stamp one hour ahead of the phone's clock.
        val farAhead = Hlc(now + 1.hours.inWholeMilliseconds, 0, "dev-x").toString()
        // Each change is held for its own reason: an unknown table, an unknown column, an update
        // to a row that does not exist, a stamp that does not parse, and a stamp far in the
        // future.
        val held = listOf(
            change("no_such_table", "r1", ChangeOp.INSERT, Hlc(now, 1, "dev-x").toString()),
            change("assets", "r2", ChangeOp.INSERT, Hlc(now, 2, "dev-x").toString(), "no_such_column" to "x"),
            change("assets", "r3", ChangeOp.UPDATE, Hlc(now, 3, "dev-x").toString(), "name" to "Ghost"),
            change("assets", "r4", ChangeOp.INSERT, "not an hlc", "name" to "Bad"),
            change("assets", "r5", ChangeOp.INSERT, farAhead, "name" to "Future"),
        )
        val result = phone.merge.apply(ChangeBatch(held, emptyMap()))
        assertEquals(0, result.applied)
        assertEquals(held.toSet(), result.held.toSet())

        phone.assets.create(AssetInput("Mower"))
        // The held future stamp did not move the local clock forward, so a new local change still
        // stamps below it.
        assertTrue(phone.merge.outgoing("").changes.last().hlc < farAhead)

        // A batch whose rows point at a row it doesn't carry is refused whole.
        val orphan = change(
            "meters", "m1", ChangeOp.INSERT, Hlc(now, 9, "dev-x").toString(),
            "asset_id" to "missing", "meter_type" to "HOURS", "unit" to "h",
            "created_at" to "2026-03-01T10:00:00Z", "updated_at" to "2026-03-01T10:00:00Z",
        )
        // Unlike a held change, this batch throws and writes nothing.
        assertFailsWith<IllegalArgumentException> { phone.merge.apply(ChangeBatch(listOf(orphan), emptyMap())) }
        assertEquals(null, phone.database.metersQueries.meterById("m1").executeAsOneOrNull())
        // The refused change is not in the outgoing log either.
        assertTrue(phone.merge.outgoing("").changes.none { it.hlc == orphan.hlc })
    }
}
