/*
 * Adds, updates, tombstones and reads asset specs through the generated SpecsQueries. Each write
 * first checks that its target exists and normalises its input. Then, inside one
 * store.writer.write block, it records a change and stores the HLC returned for that change in the
 * row's hlc_at_write. Reads turn generated rows into AssetSpec through toModel.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.db.Asset_specs
import au.solraro.assetlog.db.SpecsQueries

/**
 * Specs: a table of facts about an asset. Every write records a change through
 * the store's writer, and the HLC of that change is stored with the row.
 */
class SpecRepository(private val store: AssetlogStore) {
    /**
     * Taken once from the database when the repository is built, and shared by every method.
     */
    private val q: SpecsQueries = store.database.specsQueries

    @Throws(Exception::class)
    fun add(assetId: String, input: SpecInput): AssetSpec {
        // Fails with IllegalArgumentException before anything is validated or written.
        require(store.assets.get(assetId) != null) { "Asset $assetId not found" }
        // Validation runs before the id and time are made, so bad input throws before anything is
        // written.
        val v = input.validated()
        val id = Ids.newId()
        val now = store.nowText()
        store.writer.write {
            // The change is recorded first because its HLC is needed for the insert. Its payload
            // adds asset_id and both timestamps to the synced fields.
            val hlc = change(TABLE, id, ChangeOp.INSERT, v.fields() + mapOf(
                "asset_id" to assetId, "created_at" to now, "updated_at" to now))
            q.insertSpec(
                id = id, asset_id = assetId,
                spec_group = v.group, label = v.label, value_text = v.value,
                unit = v.unit, oem_part_no = v.oemPartNo,
                aftermarket_part_no = v.aftermarketPartNo,
                note = v.note, sort_order = v.sortOrder.toLong(),
                created_at = now, updated_at = now, hlc_at_write = hlc,
            )
        }
        // Re-reads the row so the caller gets the values as they were stored.
        return requireNotNull(get(id))
    }

    fun update(id: String, input: SpecInput): AssetSpec {
        // This existence check runs outside the write block.
        require(get(id) != null) { "Spec $id not found" }
        val v = input.validated()
        val now = store.nowText()
        store.writer.write {
            // The UPDATE payload carries every synced field plus updated_at, not only the fields
            // that changed.
            val hlc = change(TABLE, id, ChangeOp.UPDATE, v.fields() +
                ("updated_at" to now))
            q.updateSpec(
                spec_group = v.group, label = v.label, value_text = v.value,
                unit = v.unit, oem_part_no = v.oemPartNo,
                aftermarket_part_no = v.aftermarketPartNo,
                note = v.note, sort_order = v.sortOrder.toLong(),
                updated_at = now, hlc_at_write = hlc, id = id,
            )
        }
        return requireNotNull(get(id))
    }

    /** Tombstones the spec rather than removing its row. */
    fun delete(id: String) {
        require(get(id) != null) { "Spec $id not found" }
        val now = store.nowText()
        store.writer.write {
            // A DELETE change carries no fields; the row keeps its data, and deleted_at is set.
            val hlc = change(TABLE, id, ChangeOp.DELETE, emptyMap())
            q.tombstoneSpec(deleted_at = now, updated_at = now,
                hlc_at_write = hlc, id = id)
        }
    }

    /**
     * executeAsOneOrNull gives null when no row matches.
     */
    fun get(id: String): AssetSpec? = q.specById(id).executeAsOneOrNull()?.toModel()
    fun specsForAsset(assetId: String): List<AssetSpec> =
        q.specsForAsset(assetId).executeAsList().map { it.toModel() }

    private fun SpecInput.validated(): SpecInput {
        // Trimming and uppercasing lets " fluids " match SpecGroups.FLUIDS.
        val g = group.trim().uppercase()
        val l = label.trim()
        val v = value.trim()
        require(g.isNotEmpty()) { "Group is required" }
        require(l.isNotEmpty()) { "Label is required" }
        require(v.isNotEmpty()) { "Value is required" }
        // The optional fields are passed through clean, and sortOrder is kept as given.
        return copy(group = g, label = l, value = v, unit = unit.clean(),
            oemPartNo = oemPartNo.clean(), aftermarketPartNo = aftermarketPartNo.clean(),
            note = note.clean())
    }

    /** The synced columns, without id, asset_id, timestamps and hlc. */
    private fun SpecInput.fields(): Map<String, Any?> = mapOf(
        "spec_group" to group, "label" to label, "value_text" to value,
        "unit" to unit, "oem_part_no" to oemPartNo,
        "aftermarket_part_no" to aftermarketPartNo, "note" to note,
        "sort_order" to sortOrder.toLong(),
    )

    private companion object { const val TABLE = "asset_specs" }
}

/**
 * sort_order is stored as a Long and narrowed back to Int with toInt.
 */
fun Asset_specs.toModel(): AssetSpec = AssetSpec(
    id = id, assetId = asset_id, group = spec_group, label = label, value = value_text,
    unit = unit, oemPartNo = oem_part_no, aftermarketPartNo = aftermarket_part_no,
    note = note, sortOrder = sort_order.toInt(),
)
