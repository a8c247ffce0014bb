/*
 * Keeps people and their ownership of assets, writing every change through the store's change
 * writer so that a sync change record precedes each row query and supplies its hlc. Ownership
 * links use the id "assetId/personId", so there is one row per pair. Unlinking only stamps
 * removed_at, and linking again updates that same row. Shares are basis points out of FULL; a null
 * share counts as an even split that evenSplit works out at read time by position. Public methods
 * validate their input before writer.write, then make all of their row changes inside that single
 * write.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.db.People
import au.solraro.assetlog.core.Ids

fun People.toModel() = Person(id, name, phone, email, notes, member_id)

/**
 * People and their ownership of assets. Shares are stored in basis points
 * and even splits distribute the remainder instead of losing it.
 */
class PeopleRepository(private val store: AssetlogStore) {

    private val q = store.database.peopleQueries

    /**
     * If another live person already has this name, throw rather than
     * creating a second row, unless [sameNameIsSomeoneElse] is set.
     */
    fun add(input: PersonInput, sameNameIsSomeoneElse: Boolean = false): Person {
        // Cleaning comes before the duplicate check, so "  Ann   Lee " is stored and compared as
        // "Ann Lee".
        val clean = input.validated()
        if (!sameNameIsSomeoneElse) {
            // The check runs through normalize, so an existing "ann lee" blocks "Ann Lee", and the
            // exception carries the person that was found.
            findByName(clean.name)?.let { throw SameNameException(it) }
        }
        val id = Ids.newId()
        val now = store.nowText()
        store.writer.write {
            // The change record is created first because its returned hlc is stored with the
            // inserted row.
            val hlc = change(PEOPLE, id, ChangeOp.INSERT, clean.fields() + mapOf(
                "created_at" to now, "updated_at" to now,
            ))
            q.insertPerson(id, clean.name, clean.phone, clean.email, clean.notes, clean.memberId, now, now, hlc)
        }
        return requireNotNull(get(id))
    }

    fun update(id: String, input: PersonInput): Person {
        get(id) ?: throw IllegalArgumentException("Person $id not found")
        val clean = input.validated()
        val now = store.nowText()
        store.writer.write {
            val hlc = change(PEOPLE, id, ChangeOp.UPDATE, clean.fields() + mapOf("updated_at" to now))
            q.updatePerson(
                clean.name, clean.phone, clean.email, clean.notes, clean.memberId,
                now, hlc, id,
            )
        }
        return requireNotNull(get(id))
    }

    /**
     * Removing a person unlinks them from every asset they owned.
     */
    fun remove(id: String) {
        get(id) ?: throw IllegalArgumentException("Person $id not found")
        val now = store.nowText()
        store.writer.write {
            // Each of the person's links is marked removed, with its own change record, before the
            // person is tombstoned in the same write.
            q.linksForPerson(id).executeAsList().forEach { unlink(this, it.id, now) }
            q.tombstonePerson(now, now, change(PEOPLE, id, ChangeOp.DELETE, emptyMap()), id)
        }
    }

    /**
     * Fold [duplicateId] into [keepId]. Asset links follow the survivor
     * and the surviving share of any asset both already hold grows rather
     * than duplicating the row.
     */
    fun merge(duplicateId: String, keepId: String) {
        require(duplicateId != keepId) { "Same person" }
        get(duplicateId) ?: throw IllegalArgumentException("Person $duplicateId not found")
        get(keepId) ?: throw IllegalArgumentException("Person $keepId not found")
        val now = store.nowText()
        store.writer.write {
            q.linksForPerson(duplicateId).executeAsList().forEach { link ->
                val existing = q.ownerLink("${link.asset_id}/$keepId").executeAsOneOrNull()
                // Only a link without removed_at or deleted_at counts toward the total, so a stale
                // share on a removed link is dropped.
                val identity = existing?.takeIf { it.removed_at == null && it.deleted_at == null }
                // Null shares count as 0, so a duplicate's 2500 plus a keeper's 5000 gives 7500;
                // if both are null, the total is 0 and the keeper gets FULL.
                val combined = (link.share_bp ?: 0L) + (identity?.share_bp ?: 0L)
                // The duplicate's link is removed first; link() then either inserts
                // "assetId/keepId" or revives and updates it.
                unlink(this, link.id, now)
                link(this, link.asset_id, keepId, if (combined > 0) combined else FULL, now)
            }
            q.tombstonePerson(now, now, change(PEOPLE, duplicateId, ChangeOp.DELETE, emptyMap()), duplicateId)
        }
    }

    fun get(id: String): Person? = q.personById(id).executeAsOneOrNull()?.toModel()

    fun list(): List<Person> = q.allPeople().executeAsList().map { it.toModel() }

    /**
     * Case- and whitespace-insensitive match, so names differing only in
     * case or spacing are caught as the same person.
     */
    fun findByName(name: String): Person? {
        val key = normalize(name)
        return list().firstOrNull { normalize(it.name) == key }
    }

    fun owners(assetId: String): List<AssetOwner> {
        val rows = q.ownersOf(assetId).executeAsList()
        // Owners without a stored share take the even split at their position; three rows give
        // 3334, 3333 and 3333, so a null share at index 0 shows as 33.34%.
        val shares = evenSplit(rows.size)
        return rows.mapIndexed { index, row ->
            AssetOwner(
                Person(row.id, row.name, row.phone, row.email, row.notes, row.member_id),
                percent = (row.share_bp ?: shares[index]) / 100.0,
            )
        }
    }

    /** True when the asset has no links, any link lacks a share, or the shares total 100%. */
    fun sharesAddUp(assetId: String): Boolean {
        val links = q.linksForAsset(assetId).executeAsList()
        // A missing share stands for an even split, which always totals FULL, so such assets, and
        // assets with no links, pass.
        if (links.isEmpty() || links.any { it.share_bp == null }) return true
        // The !! cannot fail here, because any null share has already returned true above.
        return links.sumOf { it.share_bp!! } == FULL
    }

    /**
     * Replace an asset's owners wholesale. Pass percentages, two decimals
     * allowed. Shares that do not add up to 100 are rejected.
     */
    fun setOwners(assetId: String, shares: List<OwnerShare>) {
        store.assets.get(assetId) ?: throw IllegalArgumentException("Asset $assetId not found")
        require(shares.map { it.personId }.toSet().size == shares.size) { "Each person once" }
        val wanted = shares.associate { share ->
            get(share.personId) ?: throw IllegalArgumentException("Person ${share.personId} not found")
            // Converts a percent to basis points: 33.33 becomes 3333, while 33.333 also rounds to
            // 3333 but is off by 0.3 and fails the next check.
            val bp = kotlin.math.round(share.percent * 100.0).toLong()
            require(kotlin.math.abs(bp - share.percent * 100.0) < 1e-6) { "Shares go to two decimal places" }
            require(bp > 0) { "Each owner needs a share above 0%" }
            share.personId to bp
        }
        // An empty list passes this check, and the loop below then unlinks every current owner.
        require(wanted.isEmpty() || wanted.values.sum() == FULL) { "Shares must add up to 100%" }
        val now = store.nowText()
        store.writer.write {
            val current = q.linksForAsset(assetId).executeAsList().associateBy { it.person_id }
            current.forEach { (personId, link) ->
                if (personId !in wanted) unlink(this, link.id, now)
            }
            wanted.forEach { (personId, bp) ->
                if (current[personId]?.share_bp != bp) link(this, assetId, personId, bp, now)
            }
        }
    }

    /** Gives the listed people an even split. */
    fun setOwners(assetId: String, personIds: Collection<String>) {
        // For three people this passes 33.34, 33.33 and 33.33, which totals exactly 100 and passes
        // the basis-point checks.
        val shares = evenSplit(personIds.size)
        setOwners(assetId, personIds.mapIndexed { index, id -> OwnerShare(id, shares[index] / 100.0) })
    }

    /** What each person holds, assets sorted by name, then the unowned assets. */
    fun holdings(includeArchived: Boolean = false): List<Holding> {
        val assets = store.assets.list(includeArchived)
        val assetsById = assets.associateBy { it.id }
        // Links to assets that are not in the list, such as archived ones when includeArchived is
        // false, are ignored.
        val links = q.currentLinks().executeAsList().filter { it.asset_id in assetsById }
        val shares = links.groupBy { it.asset_id }.flatMap { (assetId, rows) ->
            val even = evenSplit(rows.size)
            rows.mapIndexed { index, row ->
                Triple(row.person_id, assetId, (row.share_bp ?: even[index]) / 100.0)
            }
        }
        // Groups by person id, turning each asset id into its Asset through the map, which holds
        // every id kept by the filter above.
        val byPerson = shares.groupBy({ it.first }, { OwnedAsset(assetsById.getValue(it.second), it.third) })
        val unowned = assets.filter { asset -> links.none { it.asset_id == asset.id } }
        // People with no holdings are left out, and the order follows list().
        val holdings = list().mapNotNull { person ->
            byPerson[person.id]?.let { Holding(person, it.sortedBy { a -> a.asset.name.lowercase() }) }
        }
        // Unowned assets are added as one final Holding with no person and 100% each, but only
        // when there are any.
        return holdings + unowned.takeIf { it.isNotEmpty() }
            ?.let { listOf(Holding(null, it.map { a -> OwnedAsset(a, 100.0) }.sortedBy { a -> a.asset.name.lowercase() })) }
            .orEmpty()
    }

    private fun link(scope: ChangeWriter.Scope, assetId: String, personId: String, shareBp: Long, now: String) {
        val id = "$assetId/$personId"
        // Any existing row with this id, removed or not, is updated in place: removed_at is
        // cleared and the share is replaced.
        if (q.ownerLink(id).executeAsOneOrNull() == null) {
            val hlc = scope.change(OWNERS, id, ChangeOp.INSERT, mapOf(
                "asset_id" to assetId, "person_id" to personId, "share_bp" to shareBp,
                "created_at" to now, "updated_at" to now,
            ))
            q.insertOwner(id, assetId, personId, shareBp, now, now, hlc)
        } else {
            val hlc = scope.change(OWNERS, id, ChangeOp.UPDATE, mapOf(
                "removed_at" to null, "share_bp" to shareBp, "updated_at" to now,
            ))
            q.setOwnerShare(shareBp, now, hlc, id)
        }
    }

    private fun unlink(scope: ChangeWriter.Scope, id: String, now: String) {
        // The row is kept, with removed_at stamped, so that a later link() on the same pair
        // revives it.
        q.setOwnerRemoved(now, now, scope.change(OWNERS, id, ChangeOp.UPDATE, mapOf(
            "removed_at" to now, "updated_at" to now,
        )), id)
    }

    /**
     * Trim and collapse internal whitespace. Case is kept as entered.
     */
    private fun PersonInput.validated(): PersonInput {
        val cleanName = name.trim().replace(Regex("\\s+"), " ")
        require(cleanName.isNotEmpty()) { "Name is required" }
        return copy(
            name = cleanName,
            phone = phone.clean(),
            email = email.clean(),
            notes = notes.clean(),
            memberId = memberId.clean(),
        )
    }

    private fun PersonInput.fields(): Map<String, Any?> = mapOf(
        "name" to name, "phone" to phone, "email" to email,
        "notes" to notes, "member_id" to memberId,
    )

    // Applies the same cleanup as validated and then lowercases, so stored names and search input
    // compare alike.
    private fun normalize(name: String) = name.trim().replace(Regex("\\s+"), " ").lowercase()

    private companion object {
        const val PEOPLE = "people"

        const val OWNERS = "asset_owners"

        // 10 000 basis points is 100%, and every complete set of shares must sum to this.
        const val FULL = 10_000L

        /** Split 100% in basis points among [count] owners, handing the remainder to the first ones. */
        fun evenSplit(count: Int): List<Long> {
            if (count == 0) return emptyList()
            // For count 7: base is 1428 and extra is 4, giving four 1429s and three 1428s, which
            // total 10 000.
            val base = FULL / count
            val extra = (FULL % count).toInt()
            return List(count) { if (it < extra) base + 1 else base }
        }
    }
}
