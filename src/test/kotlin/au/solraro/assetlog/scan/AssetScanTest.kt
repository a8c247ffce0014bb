/*
 * Tests how a scan result is applied to an owned asset. Each operation returns an AssetInput, and
 * the tests compare it with input(owned), which copies the asset's editable fields, changed only
 * where the scan should change them. Empty fields get filled, the summary is added to notes only
 * once, and accepted mismatches replace values only when the seen value parses.
 */
package au.solraro.assetlog.scan

import au.solraro.assetlog.data.AssetInput
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Test

class AssetScanTest {
    /**
     * The owned asset already has make, year and notes, so only the fields it lacks are open to
     * the scan.
     */
    private val owned = asset(make = "Honda", year = 2010, notes = "Bought used.")
    private val found = scan(
        make = "Honda", model = "HRU19", summary = " Ride-on mower. ", category = "Mower", serialNumber = "S1", year = 2012,
        mismatches = listOf(ScanMismatch(ScanField.YEAR, "2010", " 2012 "), ScanMismatch(ScanField.MAKE, "Honda", "Honda Motor")),
    )
    private fun input(asset: au.solraro.assetlog.data.Asset) = AssetInput(
        name = asset.name, category = asset.category, locationLabel = asset.locationLabel, make = asset.make, model = asset.model,
        serialNumber = asset.serialNumber, year = asset.year, notes = asset.notes, purchasePrice = asset.purchasePrice,
    )

    @Test
    fun scanFillsOnlyEmptyFields() {
        // Make and year are already set, so they are not offered even though the scan read them
        // differently.
        assertEquals(listOf(ScanField.CATEGORY, ScanField.MODEL, ScanField.SERIAL_NUMBER), found.fieldsToFill(owned))
        assertEquals(input(owned).copy(category = "Mower", model = "HRU19", serialNumber = "S1"), found.fillEmptyFields(owned))
        val noNotes = owned.copy(notes = null)
        // Empty notes take the summary trimmed.
        assertEquals("Ride-on mower.", found.fillEmptyFields(noNotes).notes)
        assertTrue(ScanField.NOTES in found.fieldsToFill(noNotes))
        // A blank summary is not something to fill with.
        assertFalse(ScanField.NOTES in found.copy(summary = "  ").fieldsToFill(noNotes))
    }

    @Test
    fun summaryIsAppendedToExistingNotesOnce() {
        assertTrue(found.canAddSummaryToNotes(owned))
        val added = found.addSummaryToNotes(owned)
        // The summary is added after a blank line.
        assertEquals(input(owned).copy(notes = "Bought used.\n\nRide-on mower."), added)
        // No second append once the notes hold the summary, and none when notes are empty, since
        // filling covers that case.
        assertFalse(found.canAddSummaryToNotes(owned.copy(notes = added.notes)))
        assertFalse(found.canAddSummaryToNotes(owned.copy(notes = null)))
        assertFalse(found.copy(summary = null).canAddSummaryToNotes(owned))
    }

    @Test
    fun acceptedMismatchesTakeTheSeenValues() {
        // " 2012 " is trimmed and taken as the year, and the make takes the seen text.
        assertEquals(input(owned).copy(make = "Honda Motor", year = 2012), found.acceptMismatches(owned))
        val vague = found.copy(mismatches = listOf(ScanMismatch(ScanField.YEAR, "2010", "about 2012")))
        // "about 2012" is not a plain year, so the year mismatch changes nothing.
        assertEquals(input(owned), vague.acceptMismatches(owned))
    }
}
