package au.solraro.assetlog.data

import au.solraro.assetlog.core.GeoPoint
import au.solraro.assetlog.db.Locations
import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.core.LocationPath
import au.solraro.assetlog.core.ShortCode

internal fun Locations.toModel(path: String, parentId: String?, parentPath: String?): Location {
    // Copied to locals so the null checks below smart-cast them.
    val lat = latitude
    val lon = longitude
    return Location(
        id = id,
        shortCode = short_code,
        name = name,
        path = path,
        parentId = parentId,
        parentPath = parentPath,
        notes = notes,
        address = address,
        coordinates = if (lat == null || lon == null) {
            null
        } else {
            // A stored pair that GeoPoint rejects leaves coordinates null instead of failing the
            // whole row.
            runCatching { GeoPoint(lat, lon) }.getOrNull()
        },
        accessNotes = access_notes,
        contactName = contact_name,
        contactPhone = contact_phone,
    )
}

/**
 * Location logic, working from the table's flat form: parents are stored as `parent_id` and
 * shown as paths.
 *
 * Rules that hold wherever locations change, because the repository enforces them:
 * - a missing parent, or a row that names itself as parent, is skipped, so a stale relationship
 *   can never hide a location from the tree;
 * - two siblings with one name is a duplicate, not a move: fold one into the other;
 * - every change to a location or to an asset's location is stamped through the change writer.
 */
class LocationRepository internal constructor(private val store: AssetlogStore) {

    private val q = store.database.locationsQueries
    private val assetQ = store.database.assetsQueries

    /** Every location, sorted case-insensitively by full path. */
    fun list(): List<Location> = tree().all()

    /** The location at a path, matched case-insensitively. */
    fun get(path: String): Location? = tree().find(path)

    /** The location with that id, or null. */
    fun byId(id: String): Location? = tree().byId(id)

    /** The location with this short code, or null if the code is malformed or unknown. */
    fun findByShortCode(code: String): Location? {
        val canonical = ShortCode.normalize(code) ?: return null
        val id = q.locationByShortCode(canonical)
            .executeAsOneOrNull()?.id
        return id?.let { byId(it) }
    }

    /** The locations directly under a parent (by path: null for the top of the tree). */
    fun children(parentPath: String?): List<Location> {
        val tree = tree()
        // An unknown parent path yields no children, not the top of the tree, which is what a null
        // path means.
        val parentId = parentPath?.let { tree.find(it)?.id ?: return emptyList() }
        return tree.childrenOf(parentId)
    }

    /** The location at a path, creating whatever part of the path is missing. */
    fun ensure(path: String): Location =
        store.writer.write { ensurePath(path, store.nowText()).id }
            .let { requireNotNull(byId(it)) }

    /**
     * Apply an edit: the name, the notes, the place it sits. Identity rides along unchanged,
     * and a rename that leaves a sibling's name taken becomes a merge, exactly like a move
     * onto one.
     */
    fun save(path: String, input: LocationInput): Location {
        val input = validated(input)
        val now = store.nowText()
        val id = store.writer.write {
            val current = ensurePath(path, now)
            val name = input.name ?: current.name
            val newParent = input.parentPath?.let {
                // A location can't be moved under itself.
                require(!LocationPath.isWithin(it, current.path)) { "$it is inside ${current.path}" }
                ensurePath(it, now)
            }
            // The tree is re-read because ensurePath may just have inserted the new parent. The
            // location itself is excluded, so saving without a move never clashes with itself.
            val clash = tree().childrenOf(newParent?.id)
                .firstOrNull { it.id != current.id && it.name.equals(name, ignoreCase = true) }
            if (clash != null) {
                // A place can't have two of these, so arriving under a parent that already has
                // one is arriving as that one: its assets and sub-places follow, and this one
                // goes.
                mergeInto(current, clash, now)
                // The caller reads back the surviving location, so it gets the sibling this one
                // merged into.
                return@write clash.id
            }
            // The change is stamped first so its hlc can be written into the same row update.
            val hlc = change(TABLE, current.id, ChangeOp.UPDATE, fields(input, newParent?.id) + mapOf("name" to name, "updated_at" to now))
            q.updateLocation(
                name, newParent?.id, input.notes, input.address,
                input.coordinates?.latitude, input.coordinates?.longitude,
                input.accessNotes, input.contactName, input.contactPhone, now, hlc, current.id,
            )
            current.id
        }
        return requireNotNull(byId(id))
    }

    /** Delete a location, moving its assets and children up to its parent; a no-op if absent. */
    fun remove(path: String) {
        val loc = get(path) ?: return
        val now = store.nowText()
        store.writer.write {
            val parent = loc.parentId?.let { tree().byId(it) }
            // Assets move before children and the location is tombstoned last. With no parent,
            // assets end up with a null label and location id.
            for (asset in assetQ.assetsAtLocation(loc.id).executeAsList()) {
                moveAsset(asset.id, parent, now)
            }
            // Children move to the hole the parent leaves; if they bring a duplicate name
            // with them, they merge into the sibling that was already there, same as a move.
            for (child in tree().childrenOf(loc.id)) {
                moveInto(child, parent, now)
            }
            tombstone(loc, now)
        }
    }

    /** Give every labelled-but-unlinked asset a location id for its label. */
    internal fun adoptLabels() {
        // Returning early here avoids opening a write when no asset needs linking.
        val unlinked = assetQ.assetsWithoutLocationId().executeAsList()
        if (unlinked.isEmpty()) return
        val now = store.nowText()
        store.writer.write {
            for (asset in unlinked) {
                val label = asset.location_label ?: continue
                val segments = LocationPath.split(label)
                if (segments.isEmpty()) continue
                // A single-name label links to an existing place of that name anywhere in the
                // tree rather than growing a duplicate at the top.
                val match = segments.singleOrNull()
                    ?.let { name -> tree().all().firstOrNull { it.name.equals(name, ignoreCase = true) } }
                // A label with several segments is always resolved by path, creating the missing
                // places.
                val target = match ?: ensurePath(label, now)
                val hlc = change("assets", asset.id, ChangeOp.UPDATE, mapOf("location_label" to target.path, "location_id" to target.id, "updated_at" to now))
                // The label is rewritten to the target's full path, so "lab" can become "Shed ›
                // Lab".
                assetQ.setLocation(target.path, target.id, now, hlc, asset.id)
            }
        }
    }

    /** id → full path for every location. */
    internal fun pathsById(): Map<String, String> = tree().all().associate { it.id to it.path }

    /** Walk a path, creating what isn't there, matching names case-insensitively. */
    internal fun ChangeWriter.Scope.ensurePath(path: String, now: String): Location {
        val names = LocationPath.split(path)
        require(names.isNotEmpty()) { "Name is required" }
        var parent: Location? = null
        for (name in names) {
            require(LocationPath.isValidName(name)) { "A location name can't contain › or >" }
            // The tree is re-read for each segment, because the previous segment may just have
            // been inserted.
            val existing = tree().childrenOf(parent?.id).firstOrNull { it.name.equals(name, ignoreCase = true) }
            parent = existing ?: insert(name, parent, now)
        }
        // The names list is non-empty, so the loop has run and parent is set.
        return parent!!
    }

    private fun ChangeWriter.Scope.insert(name: String, parent: Location?, now: String): Location {
        // Lowercasing makes "Shed" and "shed" under the same parent derive the same id and short
        // code.
        val key = name.lowercase()
        // Prefer an id derived from the parent and name; if it's already taken, use a fresh one.
        val derived = Ids.fromParts("location", parent?.id ?: "", key)
        val id = if (q.locationIdTaken(derived).executeAsOne() == 0L) derived else Ids.newId()
        // The short code is derived the same way, unless the id wasn't or the code is in use.
        val derivedCode = ShortCode.fromBits(Ids.fnv((parent?.id ?: "") + "\u0000" + key, Ids.SEED_B))
        val shortCode =
            if (id == derived && store.database.metaQueries.codeInUse(derivedCode).executeAsOne() == 0L)
                derivedCode
            else store.assets.newShortCode()
        val hlc = change(TABLE, id, ChangeOp.INSERT, mapOf("name" to name, "short_code" to shortCode, "parent_id" to parent?.id, "created_at" to now, "updated_at" to now))
        q.insertLocation(id, shortCode, name, parent?.id, null, null, null, null, null, null, null, now, now, hlc)
        // The row is re-read through the tree so the returned model carries its full path.
        return requireNotNull(tree().byId(id))
    }

    /** Move a location under a new parent, merging it into a same-named sibling there if any. */
    private fun ChangeWriter.Scope.moveInto(location: Location, parent: Location?, now: String) {
        // The location itself is excluded, so moving it under its current parent is a plain
        // update.
        val clash = tree().childrenOf(parent?.id)
            .firstOrNull { it.id != location.id && it.name.equals(location.name, ignoreCase = true) }
        if (clash != null) mergeInto(location, clash, now)
        else {
            val hlc = change(TABLE, location.id, ChangeOp.UPDATE, mapOf("parent_id" to parent?.id, "updated_at" to now))
            q.setLocationParent(parent?.id, now, hlc, location.id)
        }
    }

    /** Fold `source` into `target`: everything under this name now lives under the other one. */
    private fun ChangeWriter.Scope.mergeInto(source: Location, target: Location, now: String) {
        for (asset in assetQ.assetsAtLocation(source.id).executeAsList()) {
            moveAsset(asset.id, target, now)
        }
        // A child that meets a same-named child in the target merges in turn, so the merge
        // recurses down the tree.
        for (child in tree().childrenOf(source.id)) {
            moveInto(child, target, now)
        }
        tombstone(source, now)
    }

    private fun ChangeWriter.Scope.moveAsset(assetId: String, to: Location?, now: String) {
        // Re-read the target so the label carries its current path.
        val label = to?.let { tree().byId(it.id)?.path }
        val hlc = change("assets", assetId, ChangeOp.UPDATE, mapOf("location_label" to label, "location_id" to to?.id, "updated_at" to now))
        assetQ.setLocation(label, to?.id, now, hlc, assetId)
    }

    private fun ChangeWriter.Scope.tombstone(location: Location, now: String) {
        // Stamped, so the deletion is recorded as a change. The short code is retired, and the
        // retirement is recorded as a change too.
        q.tombstoneLocation(now, now, change(TABLE, location.id, ChangeOp.DELETE, emptyMap()), location.id)
        // The retired code is keyed by the short code itself, not by the location id.
        val codeHlc = change("retired_codes", location.shortCode, ChangeOp.INSERT, mapOf("retired_at" to now))
        store.database.metaQueries.insertRetiredCode(location.shortCode, now, codeHlc)
    }

    private fun tree() = Tree(q.allLocations().executeAsList())

    /** The location tree, indexed for the two things screens ask: paths, and children. */
    private class Tree(rows: List<Locations>) {
        private val rowsById = rows.associateBy { it.id }
        private val paths = HashMap<String, String>()
        private val models: Map<String, Location> = rows.associate { row ->
            // A parent that is missing, or is the row itself, is no parent at all, so a
            // location is never orphaned into invisibility by stale state.
            val parent = row.parentOf(rowsById)?.takeIf { it.id != row.id }
            row.id to row.toModel(row.path(rowsById, paths), parent?.id, parent?.path(rowsById, paths))
        }

        /** The full path ("Shed › Lab"), computed once per id. */
        private fun Locations.path(rows: Map<String, Locations>, paths: HashMap<String, String>): String {
            // Parent paths go through the same cache, so each id's path is built at most once per
            // Tree.
            return paths.getOrPut(id) {
                val seen = HashSet<String>()
                val names = generateSequence(this) { it.parentOf(rows) }
                    .takeWhile { seen.add(it.id) }   // a parent cycle can't hang path-building
                    .map { it.name }.toList().reversed()
                LocationPath.join(names)
            }
        }

        private fun Locations.parentOf(rows: Map<String, Locations>) =
            parent_id?.let { rows[it] }

        fun all(): List<Location> = models.values.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.path })

        fun byId(id: String): Location? = models[id]

        fun find(path: String): Location? {
            var parent: String? = null
            var found: Location? = null
            for (name in LocationPath.split(path)) {
                // Any missing segment gives null. If split yields no names, the loop never runs
                // and the result is null.
                found = childrenOf(parent).firstOrNull { it.name.equals(name, ignoreCase = true) } ?: return null
                parent = found.id
            }
            return found
        }

        fun childrenOf(parentId: String?): List<Location> =
            models.values.filter { it.parentId == parentId }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    private fun validated(input: LocationInput): LocationInput {
        // Trimming happens before the name check, so surrounding spaces never reach a stored name.
        val name = input.name?.trim()?.takeUnless { it.isEmpty() }
        require(name == null || LocationPath.isValidName(name)) { "A location name can't contain › or >" }
        return input.copy(
            name = name,
            notes = input.notes.clean(),
            address = input.address.clean(),
            parentPath = LocationPath.normalize(input.parentPath),
            accessNotes = input.accessNotes.clean(),
            contactName = input.contactName.clean(),
            contactPhone = input.contactPhone.clean(),
        )
    }

    private fun fields(input: LocationInput, parentId: String?): Map<String, Any?> = mapOf(
        "parent_id" to parentId,
        "notes" to input.notes,
        "address" to input.address,
        "latitude" to input.coordinates?.latitude,
        "longitude" to input.coordinates?.longitude,
        "access_notes" to input.accessNotes,
        "contact_name" to input.contactName,
        "contact_phone" to input.contactPhone,
    )

    private companion object {
        const val TABLE = "locations"
    }
}
