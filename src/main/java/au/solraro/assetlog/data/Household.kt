@file:OptIn(ExperimentalEncodingApi::class)

package au.solraro.assetlog.data

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Household_members
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.Json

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

/**
 * Everything a phone needs to be in a household: its signing and key
 * agreement keys, invites, admitting and removing members, and sealing
 * and opening sync batches and photos.
 *
 * The inviter issues an [Invite]; the joiner answers with a
 * [JoinRequest], and a [safetyNumber] shown on both phones confirms
 * nobody swapped a key mid-handshake. The inviter then sends a
 * [Welcome] carrying the household keys, wrapped to the joiner's key
 * agreement key.
 */
class Household(private val store: AssetlogStore) {
    private val q = store.database.householdQueries

    /** The household this phone belongs to, once joined. */
    val id: String? get() = q.current().executeAsOneOrNull()?.takeIf { it.joined_at != null }?.id

    /** The household this phone asked to join but hasn't been welcomed into. */
    val joiningId: String? get() = q.current().executeAsOneOrNull()?.takeIf { it.joined_at == null }?.id

    /** Start a household of this phone alone. */
    fun create(myName: String): String {
        // Unlike accept, this also refuses while a join is still pending.
        check(q.current().executeAsOneOrNull() == null) { "Already in a household" }
        val householdId = Ids.newId()
        val memberId = Ids.newId()
        val now = store.nowText()
        store.database.transaction {
            q.putHousehold(householdId, memberId, null, null, null, null, now)
            q.putKey(1, HouseholdCrypto.random(32), now)
            setMemberId(memberId)
            addMember(store.deviceId, memberId, myName, signing().publicKey, agreement().publicKey, addedBy = null)
        }
        return householdId
    }

    /** An expiring invite for another phone to join this household. */
    fun invite(validFor: Duration = 7.toDuration(DurationUnit.DAYS)): Invite {
        val householdId = requireNotNull(id) { "Not in a household" }
        val invite = Invite(
            householdId = householdId,
            inviteId = Ids.newId(),
            secret = HouseholdCrypto.random(32),
            inviterDeviceId = store.deviceId,
            inviterSignKey = signing().publicKey,
            inviterAgreeKey = agreement().publicKey,
            expiresAt = Timestamps.format(store.now().plus(validFor)),
        )
        q.putInvite(invite.inviteId, invite.secret, store.nowText(), invite.expiresAt)
        return invite
    }

    /** Join from an invite: returns the request to present to the inviter. */
    fun accept(invite: Invite, myName: String): JoinRequest {
        // Only a joined household blocks this. A pending invite is replaced in the transaction
        // below.
        check(id == null) { "Already in a household" }
        // The lambda throws, so an expired invite surfaces as HouseholdException instead of
        // IllegalStateException. The same pattern is used by the other checks below.
        check(store.now() <= Timestamps.parse(invite.expiresAt)) {
            throw HouseholdException(HouseholdProblem.INVITE_EXPIRED, "Invite expired")
        }
        val name = requireNotNull(myName.trim().takeIf { it.isNotEmpty() }) { "Name is required" }
        q.transaction {
            // A phone sitting in someone else's invite is merely waiting.
            // Asking to join another household orphans that wait, so it
            // is cancelled here, in the same breath.
            q.clearHousehold()
            q.clearKeys()
            q.putHousehold(
                invite.householdId, null, invite.inviteId, invite.inviterDeviceId,
                invite.inviterSignKey, invite.inviterAgreeKey, null,
            )
        }
        // Built with empty proof and signature to get the bytes to authenticate. admit recomputes
        // those bytes from the finished request, so signed() must give the same bytes either way.
        val unsigned = JoinRequest(
            invite.householdId, invite.inviteId, store.deviceId, name,
            signing().publicKey, agreement().publicKey, ByteArray(0), ByteArray(0),
        )
        val bytes = unsigned.signed()
        return JoinRequest(
            unsigned.householdId, unsigned.inviteId, unsigned.deviceId, unsigned.name,
            unsigned.signKey, unsigned.agreeKey,
            HouseholdCrypto.hmac(invite.secret, bytes),
            HouseholdCrypto.sign(signing().privateKey, bytes),
        )
    }

    /** What both phones must show to prove no key was swapped. */
    fun safetyNumber(request: JoinRequest): String = safetyNumber(signing().publicKey, request.signKey)
    fun safetyNumber(invite: Invite): String = safetyNumber(signing().publicKey, invite.inviterSignKey)

    /** Admit a joiner, given proof they read the invite. */
    fun admit(request: JoinRequest): Welcome {
        val householdId = id ?: throw HouseholdException(HouseholdProblem.NOT_A_MEMBER, "Not in a household")
        if (request.householdId != householdId) {
            throw HouseholdException(HouseholdProblem.WRONG_HOUSEHOLD, "Another household")
        }
        val invite = q.inviteById(request.inviteId).executeAsOneOrNull()
            ?: throw HouseholdException(HouseholdProblem.INVITE_UNKNOWN, "Not an invite from this phone")
        val bytes = request.signed()
        val proof = HouseholdCrypto.hmac(invite.secret, bytes)
        if (!proof.contentEquals(request.proof) ||
            !HouseholdCrypto.verify(request.signKey, bytes, request.signature)
        ) {
            throw HouseholdException(HouseholdProblem.TAMPERED, "Join request doesn't match the invite")
        }
        // A repeated request from the same identity is answered again,
        // not refused. Only an invite spent on a *different* identity is
        // a problem.
        val previous = q.member(request.deviceId).executeAsOneOrNull()
        // A spent invite is answered again only for the same device with the same signing key.
        // That reuses its member id and skips the expiry check. Any other identity is refused.
        val memberId = if (invite.used_at != null) {
            if (previous != null && previous.sign_key == request.signKey.b64()) previous.member_id
            else throw HouseholdException(HouseholdProblem.INVITE_USED, "Invite already used")
        } else {
            if (store.now() > Timestamps.parse(invite.expires_at)) {
                throw HouseholdException(HouseholdProblem.INVITE_EXPIRED, "Invite expired")
            }
            Ids.newId().also { newMemberId ->
                store.database.transaction {
                    // Marking the invite used and adding the member commit together, so an invite
                    // is never spent without a member to show for it.
                    q.useInvite(store.nowText(), invite.id)
                    addMember(request.deviceId, newMemberId, request.name, request.signKey, request.agreeKey, addedBy = store.deviceId)
                }
            }
        }
        val keys = q.keys().executeAsList()
        // Every key version held is granted, so the joiner can open older batches and photos as
        // well as new ones.
        val grants = keys.map { grant(householdId, request.deviceId, request.agreeKey, it.version.toInt(), it.key) }
        val unsigned = Welcome(
            householdId, invite.id, request.deviceId, memberId,
            grants,
            ByteArray(0),
        )
        return Welcome(
            householdId, invite.id, request.deviceId, memberId,
            grants,
            HouseholdCrypto.sign(signing().privateKey, unsigned.signed()),
        )
    }

    /** Accept a welcome back from the inviter's phone. */
    fun join(welcome: Welcome) {
        // The welcome must match the household and invite this phone is waiting on, and must
        // arrive before joined_at is set.
        val pending = q.current().executeAsOneOrNull()
            ?.takeIf { it.joined_at == null && it.id == welcome.householdId && it.invite_id == welcome.inviteId }
            ?: throw HouseholdException(HouseholdProblem.WRONG_HOUSEHOLD, "Not the household this phone asked to join")
        // Checked against the inviter key saved from the invite, never a key carried in the
        // welcome itself.
        check(welcome.deviceId == store.deviceId &&
            HouseholdCrypto.verify(pending.inviter_sign_key!!, welcome.signed(), welcome.signature),
        ) { throw HouseholdException(HouseholdProblem.TAMPERED, "Welcome isn't from the inviter") }
        val keys = welcome.grants.map { grant ->
            grant.version to unwrap(grant, pending.inviter_device_id!!, pending.inviter_sign_key!!, pending.inviter_agree_key!!)
        }
        // A welcome with no key is refused. Joining without one would leave seal and sealBlob with
        // no latest key.
        if (keys.isEmpty()) throw HouseholdException(HouseholdProblem.TAMPERED, "Welcome has no key")
        val now = store.nowText()
        // Keys, the joined household row and the member id are written together, so id only turns
        // non-null once the keys are in place.
        store.database.transaction {
            keys.forEach { (version, key) -> q.putKey(version.toLong(), key, now) }
            q.putHousehold(pending.id, welcome.memberId, pending.invite_id, pending.inviter_device_id, pending.inviter_sign_key, pending.inviter_agree_key, now)
            setMemberId(welcome.memberId)
        }
    }

    fun members(): List<HouseholdMember> = q.members().executeAsList().map { row ->
        HouseholdMember(row.id, row.member_id, row.name, row.removed_at != null, row.id == store.deviceId)
    }

    /**
     * Remove a phone, and rekey for everyone who stays.
     *
     * The removed phone keeps whatever it already held — it saw the old
     * key, and it keeps its copies of the photos. What it must not have
     * is anything written from here on.
     */
    fun remove(deviceId: String): List<KeyGrant> {
        val householdId = requireNotNull(id) { throw HouseholdException(HouseholdProblem.NOT_A_MEMBER, "Not in a household") }
        require(deviceId != store.deviceId) { "Can't remove this phone" }
        val member = requireNotNull(q.member(deviceId).executeAsOneOrNull()) { "Not a member" }
        val now = store.nowText()
        // The key is drawn outside the transaction. Only its storage and grants depend on the
        // commit.
        val key = HouseholdCrypto.random(32)
        return store.database.transactionWithResult {
            store.writer.write {
                // The removal is written as a synced change, so other phones mark the member
                // removed too.
                val hlc = change(MEMBERS, member.id, ChangeOp.UPDATE, mapOf("removed_at" to now, "updated_at" to now))
                q.removeMember(now, now, hlc, member.id)
            }
            // The new key takes the version after the newest one held.
            val version = q.latestKey().executeAsOne().version.toInt() + 1
            q.putKey(version.toLong(), key, now)
            // This runs after removeMember, so the removed phone is already filtered out and gets
            // no grant. This phone already stored the key above.
            activeMembers().filter { it.id != store.deviceId }.map { grant(householdId, it.id, it.agree_key.unb64(), version, key) }
        }
    }

    fun acceptKey(grant: KeyGrant) {
        check(grant.householdId == id) { throw HouseholdException(HouseholdProblem.WRONG_HOUSEHOLD, "Another household") }
        check(grant.toDeviceId == store.deviceId) { throw HouseholdException(HouseholdProblem.TAMPERED, "Meant for another phone") }
        // The sender must be a member that hasn't been removed, or the inviter this phone is
        // waiting on.
        val sender = sender(grant.fromDeviceId)
        q.putKey(grant.version.toLong(), unwrap(grant, grant.fromDeviceId, sender.signKey, sender.agreeKey), store.nowText())
    }

    // --- transport authorisation ---

    val signKey: String get() = signing().publicKey.b64()

    /** The headers that authenticate a request as coming from this phone. */
    fun signRequest(method: String, pathAndQuery: String, body: ByteArray): Map<String, String> {
        val time = store.now().toEpochMilliseconds().toString()
        val bodyHash = HouseholdCrypto.sha256(body).b64()
        // Method, path with query, millisecond time and body hash are joined by newlines in this
        // order. Changing the order or separator changes every signature.
        val message = listOf(method, pathAndQuery, time, bodyHash).joinToString("\n").encodeToByteArray()
        return mapOf(
            "X-Assetlog-Device" to store.deviceId,
            "X-Assetlog-Time" to time,
            "X-Assetlog-Signature" to HouseholdCrypto.sign(signing().privateKey, message).b64(),
        )
    }

    // --- sync batches ---

    fun seal(batch: ChangeBatch): SealedBatch {
        val householdId = requireNotNull(id) { throw HouseholdException(HouseholdProblem.NOT_A_MEMBER, "Not in a household") }
        val key = q.latestKey().executeAsOne()
        val unsigned = SealedBatch(householdId, store.deviceId, key.version.toInt(), batch.changes.size, ByteArray(0), ByteArray(0))
        // The header is the associated data and is also signed with the body, so changing sender,
        // key version or count breaks both the signature and decryption.
        val body = HouseholdCrypto.seal(key.key, batch.toJson().toString().encodeToByteArray(), unsigned.header())
        return SealedBatch(
            householdId, store.deviceId, unsigned.keyVersion, unsigned.count, body,
            HouseholdCrypto.sign(signing().privateKey, unsigned.header() + body),
        )
    }

    fun open(sealed: SealedBatch): ChangeBatch {
        val householdId = requireNotNull(id) { throw HouseholdException(HouseholdProblem.NOT_A_MEMBER, "Not in a household") }
        if (sealed.householdId != householdId) {
            throw HouseholdException(HouseholdProblem.WRONG_HOUSEHOLD, "Another household")
        }
        val sender = sender(sealed.senderDeviceId)
        val header = sealed.header()
        // The signature is checked before decrypting, so only a current member or the pending
        // inviter can make this phone try a key.
        if (!HouseholdCrypto.verify(sender.signKey, header + sealed.body, sealed.signature)) {
            throw HouseholdException(HouseholdProblem.TAMPERED, "Batch signature doesn't match its sender")
        }
        // A batch sealed with a key version this phone doesn't hold yet
        // is reported as a missing key, not as tampering.
        val key = q.keyByVersion(sealed.keyVersion.toLong()).executeAsOneOrNull()
            ?: throw HouseholdException(HouseholdProblem.KEY_MISSING, "No household key version ${sealed.keyVersion} yet")
        val plaintext = HouseholdCrypto.open(key, sealed.body, header)
            ?: throw HouseholdException(HouseholdProblem.TAMPERED, "Batch doesn't decrypt")
        // A HouseholdException from parsing passes through unchanged. Any other failure becomes
        // UNREADABLE.
        val batch = try {
            plaintext.decodeToString().let { batchFromJson(Json.parseToJsonElement(it).jsonObject) }
        } catch (e: HouseholdException) {
            throw e
        } catch (e: Exception) {
            throw HouseholdException(HouseholdProblem.UNREADABLE, "Unreadable: ${e.message}")
        }
        // The count travels in the signed header, so a batch whose decrypted change list has a
        // different length is treated as tampered.
        if (batch.changes.size != sealed.count) {
            throw HouseholdException(HouseholdProblem.TAMPERED, "Batch count doesn't match")
        }
        return batch
    }

    /** Receive one batch: authenticate, decrypt, merge. */
    fun receive(sealed: SealedBatch): MergeResult = store.merge.apply(open(sealed))

    // --- photos ---

    fun sealBlob(blobId: String, bytes: ByteArray): ByteArray {
        val householdId = requireNotNull(id) { throw HouseholdException(HouseholdProblem.NOT_A_MEMBER, "Not in a household") }
        val key = q.latestKey().executeAsOne()
        val version = key.version.toInt()
        return BLOB_MAGIC + with(HouseholdCrypto) { version.toBytes() } +
            HouseholdCrypto.seal(key.key, bytes, blobAad(householdId, blobId, version))
    }

    fun openBlob(blobId: String, sealed: ByteArray): ByteArray {
        val householdId = requireNotNull(id) { throw HouseholdException(HouseholdProblem.NOT_A_MEMBER, "Not in a household") }
        // A sealed photo is the 5-byte magic, 4 version bytes, then the sealed body, so anything
        // under 9 bytes or with other leading bytes is refused before any key lookup.
        if (sealed.size < BLOB_MAGIC.size + 4 || !sealed.copyOf(BLOB_MAGIC.size).contentEquals(BLOB_MAGIC)) {
            throw HouseholdException(HouseholdProblem.UNREADABLE, "Not a sealed photo")
        }
        val at = BLOB_MAGIC.size
        // The four bytes after the magic are the key version, read big-endian: 00 00 00 02 is
        // version 2. The sealed body starts right after them.
        val version = ((sealed[at].toInt() and 0xff) shl 24) or ((sealed[at + 1].toInt() and 0xff) shl 16) or
            ((sealed[at + 2].toInt() and 0xff) shl 8) or (sealed[at + 3].toInt() and 0xff)
        val key = q.keyByVersion(version.toLong()).executeAsOneOrNull()
            ?: throw HouseholdException(HouseholdProblem.KEY_MISSING, "No household key version $version yet")
        return HouseholdCrypto.open(key, sealed.copyOfRange(at + 4, sealed.size), blobAad(householdId, blobId, version))
            ?: throw HouseholdException(HouseholdProblem.TAMPERED, "Photo doesn't decrypt")
    }

    /**
     * Household, blob id and version are bound into the sealed photo, so it won't open under
     * another blob id, in another household, or with its version bytes changed.
     */
    private fun blobAad(householdId: String, blobId: String, version: Int): ByteArray =
        HouseholdCrypto.fields("ALBL1", householdId, blobId, version.toString())

    // --- internals ---

    private class Sender(val signKey: ByteArray, val agreeKey: ByteArray)

    private fun sender(deviceId: String): Sender {
        val member = q.member(deviceId).executeAsOneOrNull()
        if (member != null) {
            // Removed members keep their row but can no longer send batches or key grants.
            if (member.removed_at != null) throw HouseholdException(HouseholdProblem.UNKNOWN_SENDER, "Sender was removed")
            return Sender(member.sign_key.unb64(), member.agree_key.unb64())
        }
        // The inviter is trusted even before it shows up among the
        // members, using the keys taken from its invite.
        val pending = q.current().executeAsOneOrNull()
        // Falls back to the inviter keys saved by accept, so welcomes and grants from the inviter
        // are accepted before the members list arrives.
        if (pending != null && pending.inviter_device_id == deviceId) {
            return Sender(pending.inviter_sign_key!!, pending.inviter_agree_key!!)
        }
        throw HouseholdException(HouseholdProblem.UNKNOWN_SENDER, "Sender isn't a member")
    }

    private fun activeMembers(): List<Household_members> =
        q.members().executeAsList().filter { it.removed_at == null }

    private fun grant(householdId: String, toDeviceId: String, toAgreeKey: ByteArray, version: Int, key: ByteArray): KeyGrant {
        // A fresh salt per grant gives each recipient and version its own wrapping key.
        val salt = HouseholdCrypto.random(32)
        // The info comes from a shell with empty sealed bytes and signature. unwrap recomputes it
        // from the full grant, so it must not depend on them.
        val shell = KeyGrant(householdId, store.deviceId, toDeviceId, version, salt, ByteArray(0), ByteArray(0))
        val wrapping = HouseholdCrypto.wrapKey(agreement().privateKey, toAgreeKey, salt, shell.info())
        val sealed = HouseholdCrypto.seal(wrapping, key, shell.info())
        val toSign = KeyGrant(householdId, store.deviceId, toDeviceId, version, salt, sealed, ByteArray(0))
        return KeyGrant(
            householdId, store.deviceId, toDeviceId, version, salt, sealed,
            HouseholdCrypto.sign(signing().privateKey, toSign.signed()),
        )
    }

    private fun unwrap(grant: KeyGrant, fromDeviceId: String, fromSignKey: ByteArray, fromAgreeKey: ByteArray): ByteArray {
        // The grant must name the expected sender and this phone, and carry a valid signature,
        // before any key agreement is attempted.
        if (grant.fromDeviceId != fromDeviceId || grant.toDeviceId != store.deviceId ||
            !HouseholdCrypto.verify(fromSignKey, grant.signed(), grant.signature)
        ) {
            throw HouseholdException(HouseholdProblem.TAMPERED, "Key grant isn't from its sender")
        }
        val wrapping = HouseholdCrypto.wrapKey(agreement().privateKey, fromAgreeKey, grant.salt, grant.info())
        return HouseholdCrypto.open(wrapping, grant.sealed, grant.info())
            ?: throw HouseholdException(HouseholdProblem.TAMPERED, "Key grant doesn't decrypt")
    }

    private fun addMember(deviceId: String, memberId: String, name: String, signKey: ByteArray, agreeKey: ByteArray, addedBy: String?) {
        val now = store.nowText()
        store.writer.write {
            val hlc = change(MEMBERS, deviceId, ChangeOp.INSERT, mapOf(
                "id" to deviceId, "member_id" to memberId, "name" to name,
                "sign_key" to signKey.b64(), "agree_key" to agreeKey.b64(),
                "added_by" to addedBy, "created_at" to now, "updated_at" to now,
            ))
            q.insertMember(deviceId, memberId, name, signKey.b64(), agreeKey.b64(), addedBy, now, now, hlc)
        }
    }

    /** Records this phone's member id in the meta table and in the change writer. */
    private fun setMemberId(memberId: String) {
        store.database.metaQueries.putMeta(AssetlogStore.META_MEMBER_ID, memberId)
        store.writer.memberId = memberId
    }

    private fun signing() = deviceKey("SIGN", HouseholdCrypto::newSigningKey)
    private fun agreement() = deviceKey("AGREE", HouseholdCrypto::newAgreementKey)

    /**
     * A key pair is made on first use and stored, and every later call returns that same pair.
     */
    private fun deviceKey(name: String, make: () -> HouseholdCrypto.KeyPair): HouseholdCrypto.KeyPair {
        val existing = q.deviceKey(name).executeAsOneOrNull()
        return if (existing != null) HouseholdCrypto.KeyPair(existing.private_key, existing.public_key)
        else make().also { q.putDeviceKey(name, it.privateKey, it.publicKey) }
    }

    companion object {
        private const val MEMBERS = "household_members"
        /**
         * "ALBL" plus version byte 1: 5 bytes in front of every sealed photo.
         */
        private val BLOB_MAGIC = "ALBL".encodeToByteArray() + byteArrayOf(1)

        /**
         * Four groups of five digits, computed from both signing keys in
         * a fixed order, so the two phones agree without negotiating.
         */
        internal fun safetyNumber(a: ByteArray, b: ByteArray): String {
            // Sorted by encoding, so both phones build the same bytes.
            val (first, second) = listOf(a, b).sortedBy { it.b64() }
            val hash = HouseholdCrypto.sha256(HouseholdCrypto.fields(first, second))
            return (0 until 4).joinToString(" ") { group ->
                var n = 0L
                // Each group reads four hash bytes big-endian, so n is below 2^32, and keeps its
                // last five decimal digits. Bytes 00 00 01 00 give n = 256 and "00256". The four
                // groups use hash bytes 0 to 15.
                for (i in 0 until 4) n = (n shl 8) or (hash[group * 4 + i].toLong() and 0xff)
                (n % 100000).toString().padStart(5, '0')
            }
        }
    }
}
