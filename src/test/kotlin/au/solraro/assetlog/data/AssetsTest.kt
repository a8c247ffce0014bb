/*
 * Exercises the asset and location repositories and the AssetFilter helpers against one store from
 * StoreRig. The raw driver is kept beside the store so a test can read tables the repositories
 * don't expose. Each test writes through store.assets or store.locations and reads back through
 * lookups, lists and the merge outbox. Place paths use "›" between levels, and a typed ">" is read
 * as the same separator. Names, categories and paths match whatever their case, and the stored
 * spelling wins.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.core.GeoPoint
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AssetsTest {
    /**
     * Held on its own so StoreRig.rows can query retired_codes directly on the same database the
     * store writes to.
     */
    private val driver = StoreRig.newDriver()
    private val store = StoreRig.store(driver = driver)

    @Test
    fun addEditArchiveRestoreAndDeleteAnAsset() {
        // No currency is given, yet AUD comes back, so create fills a default. The short code from
        // create finds an equal asset.
        val mower = store.assets.create(AssetInput("Mower", category = "Garden", locationLabel = "Shed", purchasePrice = 450.0))
        assertEquals("Shed", mower.locationLabel)
        assertEquals("AUD", mower.purchaseCurrency)
        assertEquals(mower, store.assets.findByShortCode(mower.shortCode))

        // update takes a whole AssetInput, so the omitted category comes back null. The serial is
        // trimmed, and "Shed > Bay 2" is stored with the "›" separator.
        val edited = store.assets.update(mower.id, AssetInput("Ride-on mower", serialNumber = " SN1 ", locationLabel = "Shed > Bay 2"))
        assertEquals("SN1", edited.serialNumber)
        assertEquals("Shed › Bay 2", edited.locationLabel)
        assertNull(edited.category)

        // An archived asset drops out of the default list but still shows, flagged, when
        // includeArchived is set. Clearing the flag brings it back.
        store.assets.setArchived(mower.id, true)
        assertTrue(store.assets.list().isEmpty())
        assertTrue(store.assets.list(includeArchived = true).single().isArchived)
        store.assets.setArchived(mower.id, false)
        assertEquals(listOf(mower.id), store.assets.list().map { it.id })

        // After delete, lookups by id and by short code both come back null.
        store.assets.delete(mower.id)
        assertNull(store.assets[mower.id])
        assertNull(store.assets.findByShortCode(mower.shortCode))
        // The retired code stays taken, so no later asset or place can print the same tag.
        assertEquals(listOf(mower.shortCode), StoreRig.rows(driver, "SELECT short_code FROM retired_codes") { it.getString(0) })
    }

    @Test
    fun renamingACategoryOrALocationReachesEveryAssetThere() {
        // The two categories differ only in case.
        val a = store.assets.create(AssetInput("Drill", category = "tools", locationLabel = "Garage"))
        val b = store.assets.create(AssetInput("Saw", category = "Tools", locationLabel = "Garage"))
        // The second asset took the first one's spelling, so only one category exists.
        assertEquals("tools", store.assets[b.id]?.category)
        // "TOOLS" matches the stored "tools" and renames both assets, so the count is 2. The
        // second call finds nothing left named "tools" and returns 0.
        assertEquals(2, store.assets.renameCategory("TOOLS", "Workshop tools"))
        assertEquals(0, store.assets.renameCategory("tools", "Workshop tools"))
        // Location renames match case-insensitively too: "garage" reaches both assets at "Garage".
        assertEquals(2, store.assets.renameLocation("garage", "Carport"))
        assertEquals(listOf("Carport", "Carport"), store.assets.list().map { it.locationLabel })
        assertEquals("Workshop tools", store.assets[a.id]?.category)
    }

    @Test
    fun badAssetInputIsRefusedBeforeAnythingIsWritten() {
        // Each bad input throws: a blank name, a negative price, a stale window of 0 days and an
        // unknown locationId. Archiving or deleting an unknown id throws as well.
        assertFailsWith<IllegalArgumentException> { store.assets.create(AssetInput("  ")) }
        assertFailsWith<IllegalArgumentException> { store.assets.create(AssetInput("X", purchasePrice = -1.0)) }
        assertFailsWith<IllegalArgumentException> { store.assets.create(AssetInput("X", staleReadingDays = 0)) }
        assertFailsWith<IllegalArgumentException> { store.assets.create(AssetInput("X", locationId = "nowhere")) }
        assertFailsWith<IllegalArgumentException> { store.assets.setArchived("nothing", true) }
        assertFailsWith<IllegalArgumentException> { store.assets.delete("nothing") }
        // An empty outgoing change set and a zero active count show the refused calls wrote
        // nothing.
        assertTrue(store.merge.outgoing("").changes.isEmpty())
        assertEquals(0L, store.assets.activeCount())
    }

    @Test
    fun filtersAndPickersFollowTheLocationTree() {
        store.assets.create(AssetInput("Drill", category = "Tools", locationLabel = "Shed › Bench"))
        store.assets.create(AssetInput("Rake", category = "garden", locationLabel = "Shed"))
        store.assets.create(AssetInput("Kettle"))
        val assets = store.assets.list()
        val saved = store.locations.list()
        // The location filter "shed" matches "Shed" and every place below it, so Drill at "Shed ›
        // Bench" is kept. With the category filter "tools", only Drill is left.
        assertEquals(listOf("Drill", "Rake"), AssetFilter.apply(assets, null, "shed").map { it.name })
        assertEquals(listOf("Drill"), AssetFilter.apply(assets, "tools", "Shed").map { it.name })
        // A place's count includes assets below it: Shed 2 (Rake plus Drill), Shed › Bench 1.
        // Kettle has no place and is not counted.
        assertEquals(listOf(LabelCount("Shed", 2), LabelCount("Shed › Bench", 1)), AssetFilter.locationCounts(assets, saved))
        // browse lists Shed's children and offers "Shed › Loft" as a new path, because no child
        // has that name.
        val browse = AssetFilter.browse(saved, "Shed", "Loft")
        assertEquals(listOf("Shed › Bench"), browse.level.map { it.path })
        assertEquals("Shed › Loft", browse.newPath)
        // "bench" matches the existing Bench whatever the case, so no new path is offered.
        assertNull(AssetFilter.browse(saved, "Shed", "bench").newPath)
        // The typed "GARDEN" resolves to the stored spelling "garden".
        assertEquals(PickerOptions(listOf("garden"), null), AssetFilter.pick(AssetFilter.categories(assets), "GARDEN"))
    }

    @Test
    fun theLocationTreeKeepsPathsChildrenAndDetails() {
        // ensure creates missing ancestors too, so "Shed" exists afterwards.
        val lab = store.locations.ensure("Shed › Lab")
        // A different case and a bare ">" separator resolve to the same saved place.
        assertEquals(lab, store.locations.ensure("shed>LAB"))
        assertEquals(listOf("Shed", "Shed › Lab"), store.locations.list().map { it.path })
        // children(null) gives the top level. An unknown parent path gives an empty list.
        assertEquals(listOf("Shed"), store.locations.children(null).map { it.name })
        assertEquals(listOf(lab.id), store.locations.children("Shed").map { it.id })
        assertTrue(store.locations.children("Attic").isEmpty())
        assertEquals(lab, store.locations.findByShortCode(lab.shortCode))

        // save looks the place up by its current path. The address is trimmed, and filling
        // address, coordinates and contact sets hasDetails.
        val saved = store.locations.save("Shed › Lab", lab.toInput().copy(address = " 1 Main St ", coordinates = GeoPoint(-33.9, 151.2), contactName = "Sam"))
        assertEquals("1 Main St", saved.address)
        assertEquals(GeoPoint(-33.9, 151.2), store.locations.byId(lab.id)?.coordinates)
        assertEquals("Shed", saved.parentPath)
        assertTrue(saved.hasDetails)

        // An asset linked by locationId takes its label from the place's path, so renaming the
        // place to Studio relabels it.
        val kit = store.assets.create(AssetInput("Kit", locationId = lab.id))
        store.locations.save("Shed › Lab", saved.toInput().copy(name = "Studio"))
        assertEquals("Shed › Studio", store.assets[kit.id]?.locationLabel)

        // Removing a place moves its assets up to its parent.
        store.locations.remove("Shed › Studio")
        assertEquals("Shed", store.assets[kit.id]?.locationLabel)
        assertEquals(listOf("Shed"), store.locations.list().map { it.path })
    }

    @Test
    fun aRenameOrMoveOntoATakenNameMergesAndAPlaceCannotGoUnderItself() {
        val a = store.assets.create(AssetInput("A", locationLabel = "House › Attic"))
        val b = store.assets.create(AssetInput("B", locationLabel = "Loft › Box"))
        // Moving Loft under House as "attic" collides with the existing Attic whatever the case.
        // The two merge, the stored spelling is kept, and Loft's child Box follows as "House ›
        // Attic › Box".
        val merged = store.locations.save("Loft", LocationInput(parentPath = "House", name = "attic"))
        assertEquals("House › Attic", merged.path)
        assertEquals("House › Attic › Box", store.assets[b.id]?.locationLabel)
        assertEquals("House › Attic", store.assets[a.id]?.locationLabel)
        assertEquals(listOf("House", "House › Attic", "House › Attic › Box"), store.locations.list().map { it.path })

        // Moving House under its own descendant is refused.
        assertFailsWith<IllegalArgumentException> { store.locations.save("House", LocationInput(parentPath = "House › Attic")) }
        // A path made only of a separator has no name and is refused.
        assertFailsWith<IllegalArgumentException> { store.locations.ensure(" › ") }
        // Removing a top place leaves its assets with no place and lifts its children to the top.
        store.locations.remove("House")
        // Attic and Box become top-level places, and asset A follows its place.
        assertEquals(listOf("Attic", "Attic › Box"), store.locations.list().map { it.path })
        assertEquals("Attic", store.assets[a.id]?.locationLabel)
    }
}
