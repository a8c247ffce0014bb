/*
 * Covers people and asset ownership on a fixture of three assets and two people, built fresh per
 * test instance. Names are trimmed, inner runs of spaces collapse, and matching ignores case and
 * spacing. Each asset's owner shares are checked to total 100 when set. holdings groups assets by
 * owner, and merge folds one person into another.
 */
package au.solraro.assetlog.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PeopleTest {
    private val store = StoreRig.store()
    private val house = store.assets.create(AssetInput("House"))
    private val boat = store.assets.create(AssetInput("Boat"))
    private val kayak = store.assets.create(AssetInput("Kayak"))
    /**
     * The stored name becomes "Ana Silva".
     */
    private val ana = store.people.add(PersonInput(" Ana  Silva ", email = "ana@example.com"))
    private val ben = store.people.add(PersonInput("Ben"))

    private fun owners(assetId: String) = store.people.owners(assetId).map { it.person.name to it.percent }

    @Test
    fun sharesAddUpHoldingsListThemAndMergingFoldsTwoPeopleIntoOne() {
        store.people.setOwners(house.id, listOf(OwnerShare(ana.id, 62.5), OwnerShare(ben.id, 37.5)))
        // A plain list of ids splits 100 evenly, so Ben owns all of the boat.
        store.people.setOwners(boat.id, listOf(ben.id))
        assertEquals(listOf("Ana Silva" to 62.5, "Ben" to 37.5), owners(house.id))
        assertTrue(store.people.sharesAddUp(house.id))

        // Holdings are ordered by person. Each person's assets are listed with their share, and
        // Kayak, owned by nobody, sits under a null person at 100.
        val holdings = store.people.holdings()
        assertEquals(
            listOf("Ana Silva" to listOf("House" to 62.5), "Ben" to listOf("Boat" to 100.0, "House" to 37.5), null to listOf("Kayak" to 100.0)),
            holdings.map { h -> h.person?.name to h.assets.map { it.asset.name to it.percent } },
        )

        // Merging Ben into Ana adds his share to hers, 62.5 + 37.5 = 100 for the house. It moves
        // his boat to her and deletes Ben.
        store.people.merge(ben.id, ana.id)
        assertEquals(listOf("Ana Silva" to 100.0), owners(house.id))
        assertEquals(listOf("Ana Silva" to 100.0), owners(boat.id))
        assertNull(store.people.get(ben.id))
        assertEquals(listOf("Ana Silva"), store.people.list().map { it.name })
    }

    @Test
    fun sharesThatDoNotAddUpOrRepeatSomeoneAreRefused() {
        fun set(vararg shares: Pair<String, Double>) = store.people.setOwners(house.id, shares.map { OwnerShare(it.first, it.second) })
        // Each set is refused: shares totalling 90, three-decimal shares, the same person twice, a
        // zero share, and an unknown person.
        assertFailsWith<IllegalArgumentException> { set(ana.id to 60.0, ben.id to 30.0) }
        assertFailsWith<IllegalArgumentException> { set(ana.id to 33.333, ben.id to 66.667) }
        assertFailsWith<IllegalArgumentException> { set(ana.id to 50.0, ana.id to 50.0) }
        assertFailsWith<IllegalArgumentException> { set(ana.id to 100.0, ben.id to 0.0) }
        assertFailsWith<IllegalArgumentException> { set("nobody" to 100.0) }
        assertTrue(owners(house.id).isEmpty())

        val cy = store.people.add(PersonInput("Cy"))
        // An even three-way split rounds to cents, and the leftover cent goes to the first owner:
        // 33.34 + 33.33 + 33.33.
        store.people.setOwners(house.id, listOf(ana.id, ben.id, cy.id))
        assertEquals(listOf(33.34, 33.33, 33.33), owners(house.id).map { it.second })
        // Removing Cy leaves 66.67 unbalanced; the others' shares are not topped up.
        store.people.remove(cy.id)
        assertFalse(store.people.sharesAddUp(house.id))
        store.people.setOwners(house.id, emptyList<OwnerShare>())
        assertTrue(owners(house.id).isEmpty())
    }

    @Test
    fun namesMatchWhateverTheCaseOrSpacing() {
        // Extra spaces and a different case still find Ana.
        assertEquals(ana, store.people.findByName("ana   SILVA"))
        // The exception carries the existing person. Passing sameNameIsSomeoneElse adds a second
        // "BEN" anyway.
        assertEquals(ben, assertFailsWith<SameNameException> { store.people.add(PersonInput("BEN")) }.existing)
        assertEquals(1, store.people.list().count { it.name.equals("ben", ignoreCase = true) })
        store.people.add(PersonInput("BEN"), sameNameIsSomeoneElse = true)
        assertEquals(2, store.people.list().count { it.name.equals("ben", ignoreCase = true) })
        assertFailsWith<IllegalArgumentException> { store.people.add(PersonInput("   ")) }
        assertFailsWith<IllegalArgumentException> { store.people.merge(ana.id, ana.id) }
        // update trims the name and phone too.
        assertEquals("Ben", store.people.update(ben.id, PersonInput(" Ben ", phone = " 0400 ")).name)
        assertEquals("0400", store.people.get(ben.id)?.phone)
    }
}
