/*
 * Drives the household sharing handshake and its sealed messages between separate in-memory
 * stores. The host creates a household and issues an invite. The joining phone accepts it and
 * answers with a join request, and the host admits the request with a welcome the phone joins
 * from. Members then exchange sealed change batches and sealed blobs. Each message is passed
 * through its wire form (toLink or toJson, then parse), so the encoding is covered too. Other
 * tests rekey after a removal, sign HTTP requests, and refuse forged, expired, reused or altered
 * messages.
 */
package au.solraro.assetlog.data

import kotlin.io.encoding.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days

class HouseholdTest {
    /** The whole handshake, each message passed on in its wire form. */
    private fun join(host: AssetlogStore, phone: AssetlogStore, name: String) {
        // The invite is passed on as a link and parsed back.
        val invite = Invite.parse(host.household.invite().toLink())
        val request = JoinRequest.parse(phone.household.accept(invite, name).toJson())
        // Both sides derive the same safety number, each from the message it received.
        assertEquals(phone.household.safetyNumber(invite), host.household.safetyNumber(request))
        phone.household.join(Welcome.parse(host.household.admit(request).toJson()))
    }

    /**
     * Returns the HouseholdProblem carried by the exception the block must throw.
     */
    private fun problem(block: () -> Unit) = assertFailsWith<HouseholdException> { block() }.problem

    @Test
    fun inviteJoinAndShareSealedBatchesAndPhotos() {
        val home = StoreRig.store()
        val phone = StoreRig.store()
        val householdId = home.household.create("Ann")
        join(home, phone, "Bob")
        assertEquals(householdId, phone.household.id)
        assertEquals(listOf("Ann", "Bob"), home.household.members().map { it.name }.sorted())

        val mower = home.assets.create(AssetInput("Mower"))
        // seal wraps the merge outbox, and receive opens it and applies the changes. The phone
        // also ends up with both member names.
        val sealed = SealedBatch.parse(home.household.seal(home.merge.outgoing("")).toJson())
        phone.household.receive(sealed)
        assertEquals("Mower", phone.assets.get(mower.id)?.name)
        assertEquals(listOf("Ann", "Bob"), phone.household.members().map { it.name }.sorted())

        val bytes = "photo bytes".encodeToByteArray()
        // A blob is sealed under its id, "p1", and opens only under that same id.
        assertContentEquals(bytes, phone.household.openBlob("p1", home.household.sealBlob("p1", bytes)))
    }

    @Test
    fun removingAMemberRekeysTheOthers() {
        val home = StoreRig.store()
        val bob = StoreRig.store()
        val cat = StoreRig.store()
        home.household.create("Ann")
        join(home, bob, "Bob")
        join(home, cat, "Cat")

        // Removing Bob returns one KeyGrant, for Cat only, since the host already holds the new
        // key.
        val grants = home.household.remove(bob.deviceId)
        assertEquals(listOf(cat.deviceId), grants.map { it.toDeviceId })
        cat.household.acceptKey(KeyGrant.parse(grants.single().toJson()))
        // The removed member stays in the list, flagged removed.
        assertTrue(home.household.members().single { it.deviceId == bob.deviceId }.removed)

        home.assets.create(AssetInput("Saw"))
        val sealed = home.household.seal(home.merge.outgoing(""))
        // After the removal, batches are sealed under key version 2.
        assertEquals(2, sealed.keyVersion)
        cat.household.receive(sealed)
        assertEquals(listOf("Saw"), cat.assets.list().map { it.name })
        // Bob never got the new key, so opening the batch fails with KEY_MISSING.
        assertEquals(HouseholdProblem.KEY_MISSING, problem { bob.household.open(sealed) })
        // What the removed phone still sends is refused.
        assertEquals(HouseholdProblem.UNKNOWN_SENDER, problem { home.household.open(bob.household.seal(bob.merge.outgoing(""))) })
    }

    @Test
    fun requestsAreSignedWithThePhonesKey() {
        val clock = StoreRig.TestClock()
        val home = StoreRig.store(clock)
        home.household.create("Ann")
        val body = "{\"since\":0}".encodeToByteArray()
        // The headers carry the device id, the clock time in epoch milliseconds and a signature.
        val headers = home.household.signRequest("POST", "/v1/batches?since=0", body)
        assertEquals(home.deviceId, headers["X-Assetlog-Device"])
        assertEquals(clock.now.toEpochMilliseconds().toString(), headers["X-Assetlog-Time"])

        // Rebuilds the signed text: method, path, time and the Base64 SHA-256 of the body, one per
        // line. It is then verified against the household signKey.
        fun signs(path: String) = HouseholdCrypto.verify(
            Base64.decode(home.household.signKey),
            listOf("POST", path, headers["X-Assetlog-Time"], Base64.encode(HouseholdCrypto.sha256(body))).joinToString("\n").encodeToByteArray(),
            Base64.decode(headers.getValue("X-Assetlog-Signature")),
        )
        assertTrue(signs("/v1/batches?since=0"))
        // Changing only the query string breaks the signature.
        assertFalse(signs("/v1/batches?since=1"))
    }

    @Test
    fun forgedExpiredAndReusedMessagesAreRefused() {
        val clock = StoreRig.TestClock()
        val home = StoreRig.store(clock)
        val bob = StoreRig.store(clock)
        val eve = StoreRig.store(clock)
        // Sealing before any household exists gives NOT_A_MEMBER.
        assertEquals(HouseholdProblem.NOT_A_MEMBER, problem { home.household.seal(home.merge.outgoing("")) })
        home.household.create("Ann")

        val invite = home.household.invite()
        // A request made without the invite's secret fails its proof.
        val guessed = Invite(
            invite.householdId, invite.inviteId, HouseholdCrypto.random(32),
            invite.inviterDeviceId, invite.inviterSignKey, invite.inviterAgreeKey, invite.expiresAt,
        )
        assertEquals(HouseholdProblem.TAMPERED, problem { home.household.admit(eve.household.accept(guessed, "Eve")) })
        // The invite is spent by the first phone; the same phone may ask again, another may not.
        val request = bob.household.accept(invite, "Bob")
        // Admitting the same request twice succeeds, and the second welcome is the one Bob joins
        // with.
        home.household.admit(request)
        bob.household.join(home.household.admit(request))
        assertEquals(HouseholdProblem.INVITE_USED, problem { home.household.admit(eve.household.accept(invite, "Eve")) })

        // This invite lasts 1 day. With the clock 2 days on, the phone refuses it at accept.
        val shortLived = home.household.invite(1.days)
        clock.now += 2.days
        assertEquals(HouseholdProblem.INVITE_EXPIRED, problem { eve.household.accept(shortLived, "Eve") })
        assertEquals(HouseholdProblem.UNREADABLE, problem { Invite.parse("assetlog://join/not-a-link") })

        val sealed = home.household.seal(home.merge.outgoing(""))
        // Only the count is changed and the original signature kept. Opening fails as TAMPERED.
        val recounted = SealedBatch(sealed.householdId, sealed.senderDeviceId, sealed.keyVersion, sealed.count + 1, sealed.body, sealed.signature)
        assertEquals(HouseholdProblem.TAMPERED, problem { bob.household.open(recounted) })
        val blob = home.household.sealBlob("p1", byteArrayOf(1, 2, 3))
        assertEquals(HouseholdProblem.TAMPERED, problem { bob.household.openBlob("p2", blob) })
    }
}
