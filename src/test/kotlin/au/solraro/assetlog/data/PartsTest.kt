/*
 * Tests the parts attached to an asset, on one store with a single Car asset per test instance.
 * The servicing methods take plain values such as ISO date strings and write into the components,
 * tasks and photo repositories. Tests often write through one layer and read through the other.
 * Removing a component, an asset or a record takes its dependent tasks, photos or pages with it.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.CalendarUnit
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate

/** Components, specs, photos and the scanned pages of service records. */
class PartsTest {
    private val store = StoreRig.store()
    private val car = store.assets.create(AssetInput("Car"))
    /**
     * Fills size bytes with fill and sets the three leading bytes the photo and page checks
     * accept. byteArrayOf(1, 2, 3) is refused.
     */
    private fun jpeg(size: Int, fill: Byte = 7) = ByteArray(size) { fill }.also { it[0] = -1; it[1] = -40; it[2] = -1 }

    @Test
    fun componentsCarryTheirTasksAndTakeThemAlongWhenRemoved() {
        // A null component id creates a new component. "2025-11-02" is parsed into installedOn.
        val pump = store.servicing.saveComponent(car.id, null, "Water pump", "WP-1", "2025-11-02", null)
        assertEquals(LocalDate(2025, 11, 2), pump.installedOn)
        // Passing the pump's id updates it in place, so one component remains, now with WP-2 and
        // Gates.
        store.servicing.saveComponent(car.id, pump.id, "Water pump", "WP-2", null, "Gates")
        assertEquals(listOf("WP-2" to "Gates"), store.components.components(car.id).map { it.partNumber to it.notes })

        val task = store.tasks.create(car.id, TaskInput("Check pump", listOf(TriggerInput.Calendar(CalendarUnit.YEAR, 1)), componentId = pump.id))
        // The servicing row counts the component's tasks and picks the linked task as next due.
        val row = store.servicing.components(car.id).single()
        assertEquals(1 to task.id, row.taskCount to row.nextDue?.task?.id)
        assertEquals("Water pump", store.servicing.tasks(car.id).single().componentName)

        val other = store.assets.create(AssetInput("Boat"))
        // A task on the Boat may not use a component that belongs to the Car.
        assertFailsWith<IllegalArgumentException> { store.tasks.create(other.id, TaskInput("X", listOf(TriggerInput.Calendar(CalendarUnit.DAY, 1)), componentId = pump.id)) }
        // Removing the component also deletes the task linked to it.
        store.servicing.removeComponent(pump.id)
        assertTrue(store.components.components(car.id).isEmpty())
        assertNull(store.tasks.get(task.id))
    }

    @Test
    fun specsAreTrimmedGroupedAndEditable() {
        // The group " fluids " is trimmed and matched to SpecGroups.FLUIDS whatever the case.
        val oil = store.specs.add(car.id, SpecInput(" fluids ", "Engine oil", "5W-30", unit = "L"))
        assertEquals(SpecGroups.FLUIDS, oil.group)
        store.specs.add(car.id, SpecInput("TYRES", "Front", "33 psi", sortOrder = 1))
        store.specs.update(oil.id, SpecInput("FLUIDS", "Engine oil", "0W-20"))
        assertEquals(listOf("0W-20", "33 psi"), store.specs.specsForAsset(car.id).map { it.value })
        // A blank value is refused.
        assertFailsWith<IllegalArgumentException> { store.specs.add(car.id, SpecInput("FLUIDS", "Coolant", " ")) }
        store.specs.delete(oil.id)
        assertEquals(listOf("Front"), store.specs.specsForAsset(car.id).map { it.label })
    }

    @Test
    fun photosHoldOnePerKindUpToTenExtrasAndOnlyJpegs() {
        // The ASSET kind holds one photo, so the second setPhoto replaces the first.
        store.photos.setPhoto(car.id, PhotoKind.ASSET, jpeg(10, 1), jpeg(4))
        store.photos.setPhoto(car.id, PhotoKind.ASSET, jpeg(10, 2))
        assertContentEquals(jpeg(10, 2), store.photos.photo(car.id, PhotoKind.ASSET))
        // addPhoto returns the new photo's id. The thumbnail passed in is stored separately from
        // the image.
        val extra = store.photos.addPhoto(car.id, jpeg(5), jpeg(4, 9))
        assertContentEquals(jpeg(4, 9), store.photos.thumbnail(extra))
        store.photos.replacePhoto(extra, jpeg(6))
        assertContentEquals(jpeg(6), store.photos.image(extra))
        assertEquals(listOf(PhotoKind.ASSET, PhotoKind.EXTRA), store.photos.kinds(car.id).sorted())

        // One extra plus nine more makes ten, so the eleventh is refused.
        repeat(9) { store.photos.addPhoto(car.id, jpeg(5)) }
        assertFailsWith<IllegalArgumentException> { store.photos.addPhoto(car.id, jpeg(5)) }
        // Bytes without the leading marker are refused, as is anything over MAX_BYTES. EXTRA
        // photos can't go through setPhoto.
        assertFailsWith<IllegalArgumentException> { store.photos.setPhoto(car.id, PhotoKind.SPEC_PLATE, byteArrayOf(1, 2, 3)) }
        assertFailsWith<IllegalArgumentException> { store.photos.setPhoto(car.id, PhotoKind.SPEC_PLATE, jpeg(PhotoRepository.MAX_BYTES + 1)) }
        assertFailsWith<IllegalArgumentException> { store.photos.setPhoto(car.id, PhotoKind.EXTRA, jpeg(5)) }

        store.photos.remove(extra)
        assertNull(store.photos.image(extra))
        store.photos.removePhoto(car.id, PhotoKind.ASSET)
        // With the extra and the ASSET photo removed, nine extras remain.
        assertEquals(9, store.photos.photos(car.id).size)
        // Deleting the asset takes its photos with it.
        store.assets.delete(car.id)
        assertTrue(store.photos.photos(car.id).isEmpty())
    }

    @Test
    fun recordPagesAreNumberedCappedAndRemovedWithTheirRecord() {
        // The ad hoc record takes its first page here, with a thumbnail.
        val record = store.tasks.addAdHocRecord(car.id, "Rego", pages = listOf(PageScan(jpeg(8, 1), jpeg(4))))
        store.recordPages.add(record.id, listOf(PageScan(jpeg(8, 2))))
        val pages = store.recordPages.pages(record.id)
        // Pages are numbered 1 and 2 in the order they were added.
        assertEquals(listOf(1, 2), pages.map { it.pageNo })
        assertContentEquals(jpeg(4), store.recordPages.thumbnail(pages[0].id))
        // Without a thumbnail the page itself stands in.
        assertContentEquals(jpeg(8, 2), store.recordPages.thumbnail(pages[1].id))

        // Adding 19 pages on top of 2 goes over the cap. A page without the marker bytes and a
        // record id that doesn't exist are refused too.
        assertFailsWith<IllegalArgumentException> { store.recordPages.add(record.id, List(19) { PageScan(jpeg(8)) }) }
        assertFailsWith<IllegalArgumentException> { store.recordPages.add(record.id, listOf(PageScan(byteArrayOf(0)))) }
        assertFailsWith<IllegalArgumentException> { store.recordPages.add("none", listOf(PageScan(jpeg(8)))) }
        store.recordPages.remove(pages[0].id)
        // The remaining page keeps its number 2; pages are not renumbered.
        assertEquals(listOf(2), store.recordPages.pages(record.id).map { it.pageNo })
        // Removing the record leaves its pages unreadable.
        store.tasks.removeRecord(record.id)
        assertNull(store.recordPages.image(pages[1].id))
    }
}
