package au.solraro.assetlog.data

import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Asset_components

/**
 * The parts of an asset (air filter, drive belt, battery, tyres): a name, a part number, an
 * installed date and notes.
 *
 * Removing a component is a tombstone written through the store's writer, so it syncs as a
 * delete; the component's tasks are tombstoned in the same write.
 */
class ComponentRepository(
    private val store: AssetlogStore,
) {
    private val q = store.database.componentsQueries

    fun add(assetId: String, input: ComponentInput): Component {
        // The asset must exist before a component can point at it.
        require(store.assets.get(assetId) != null) { "Asset $assetId not found" }
        val input = input.validated()
        val id = Ids.newId()
        val now = store.nowText()
        store.writer.write {
            // The change is logged first, and the hlc it returns is stored on the row, so the log
            // entry and the row carry the same stamp.
            val hlc = change(TABLE, id, ChangeOp.INSERT, input.fields() + mapOf(
                "asset_id" to assetId,
                "created_at" to now,
                "updated_at" to now,
            ))
            q.insertComponent(
                id,
                assetId,
                input.name,
                input.partNumber,
                input.installedOn?.let(Timestamps::formatDate),
                input.notes,
                now,
                now,
                hlc,
            )
        }
        // Reads the row back so the caller gets the stored form, with the name trimmed and the
        // other fields cleaned.
        return requireNotNull(get(id))
    }

    fun update(id: String, input: ComponentInput): Component {
        require(get(id) != null) { "Component $id not found" }
        val input = input.validated()
        val now = store.nowText()
        store.writer.write {
            // Only updated_at is refreshed; created_at keeps its insert value.
            val hlc = change(TABLE, id, ChangeOp.UPDATE, input.fields() + ("updated_at" to now))
            q.updateComponent(
                input.name,
                input.partNumber,
                input.installedOn?.let(Timestamps::formatDate),
                input.notes,
                now,
                hlc,
                id,
            )
        }
        return requireNotNull(get(id))
    }

    fun remove(id: String) {
        require(get(id) != null) { "Component $id not found" }
        // The component's tasks are tombstoned together with it, in the same write.
        val orphaned = store.database.tasksQueries.tasksForComponent(id).executeAsList()
        // The tasks are listed before the write opens; each task tombstone gets the same timestamp
        // as the component's.
        val now = store.nowText()
        store.writer.write {
            for (task in orphaned) with(store.tasks) { tombstoneTask(task.id, now) }
            q.tombstoneComponent(
                now,
                now,
                change(TABLE, id, ChangeOp.DELETE, emptyMap()),
                id,
            )
        }
    }

    fun get(id: String): Component? =
        q.componentById(id).executeAsOneOrNull()?.toModel()

    fun components(assetId: String): List<Component> =
        q.componentsForAsset(assetId).executeAsList().map(Asset_components::toModel)

    /** Component id -> name, for one asset. */
    internal fun namesForAsset(assetId: String): Map<String, String> =
        q.componentNamesForAsset(assetId).executeAsList().associate { it.id to it.name }

    /**
     * Tombstones every component of one asset. Runs inside an open write of the store's writer.
     */
    internal fun ChangeWriter.Scope.removeAll(assetId: String, now: String) {
        for (component in q.componentsForAsset(assetId).executeAsList()) {
            q.tombstoneComponent(
                now,
                now,
                change(TABLE, component.id, ChangeOp.DELETE, emptyMap()),
                component.id,
            )
        }
    }

    /**
     * The name is trimmed before the check, so a whitespace-only name is rejected as empty.
     */
    private fun ComponentInput.validated(): ComponentInput {
        val name = name.trim()
        require(name.isNotEmpty()) { "Name is required" }
        return copy(
            name = name,
            partNumber = partNumber.clean(),
            notes = notes.clean(),
        )
    }

    /**
     * installed_on is formatted the same way as the column value, so the logged change matches the
     * stored row.
     */
    private fun ComponentInput.fields(): Map<String, Any?> = mapOf(
        "name" to name,
        "part_number" to partNumber,
        "installed_on" to installedOn?.let(Timestamps::formatDate),
        "notes" to notes,
    )

    private companion object {
        const val TABLE = "asset_components"
    }
}

/**
 * A null installed_on stays null; otherwise the stored date text is parsed back.
 */
fun Asset_components.toModel() = Component(
    id = id,
    assetId = asset_id,
    name = name,
    partNumber = part_number,
    installedOn = installed_on?.let(Timestamps::parseDate),
    notes = notes,
)
