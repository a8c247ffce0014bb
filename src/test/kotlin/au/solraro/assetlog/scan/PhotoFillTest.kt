/*
 * Checks the on-device label path that fills the asset form from photo text.
 * PhotoFill.readingOrder sorts recognised text pieces into lines. readLabel takes make, model,
 * serial and year from labelled lines. fill writes those values, and the scan's category, into
 * empty form fields and records which fields it filled. A later fill given that result as previous
 * can then replace only values the owner has not edited.
 */
package au.solraro.assetlog.scan

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Test

class PhotoFillTest {
    /**
     * The seven fields are, in order, name, category, make, model, serial number, year and notes.
     */
    private val empty = FormFields("", "", "", "", "", "", "")

    @Test
    fun labelTextFillsTheEmptyFormFields() {
        // The pieces are shuffled: "Model" at top 10 and "DHP484" at top 12 overlap in height and
        // join one line ordered by left, while "Brand" at top -20 comes first.
        val pieces = listOf(
            TextPiece("DHP484", left = 60f, top = 12f, height = 20f),
            TextPiece("Model", left = 0f, top = 10f, height = 20f),
            TextPiece("Brand: Makita", left = 0f, top = -20f, height = 20f),
            TextPiece("No: AB-1234 Made in China", left = 70f, top = 42f, height = 20f),
            TextPiece("Serial", left = 0f, top = 40f, height = 20f),
            TextPiece("Year of manufacture 2019", left = 0f, top = 70f, height = 20f),
        )
        val lines = PhotoFill.readingOrder(pieces)
        assertEquals(listOf("Brand: Makita", "Model DHP484", "Serial No: AB-1234 Made in China", "Year of manufacture 2019"), lines)
        val label = PhotoFill.readLabel(lines)
        // Only "AB-1234", the first token after "No:", is taken as serial, not "Made in China".
        assertEquals(LabelText("Makita", "DHP484", "AB-1234", 2019), label)
        // The label's make wins over the scan's "Makita Corp", the scan supplies only the empty
        // category, and the name is make plus model; notes already hold "Mine", so the scan
        // summary does not replace them.
        val filled = PhotoFill.fill(empty.copy(notes = "Mine"), label, scan(make = "Makita Corp", category = "Tool", summary = "A drill."))
        assertEquals(FormFields("Makita DHP484", "Tool", "Makita", "DHP484", "AB-1234", "2019", "Mine"), filled.fields)
        assertFalse(FillField.NOTES in filled.filled)
    }

    @Test
    fun labelsAreReadOnlyWhereTheyStartALine() {
        // A bare "S/N" takes the next non-empty line as its value, the year comes out as 2021 from
        // the Built in text, and the mid-line "Model Year" is not read as a model.
        assertEquals(LabelText(null, null, "XY98765", 2021),
            PhotoFill.readLabel(listOf("S/N", "", "XY98765", "Built in 2021, Model Year 2020", "Serial number: none")))
        // "Model Year" is a year, not a model; a serial without digits is refused.
        assertEquals(LabelText(null, null, null, 2020), PhotoFill.readLabel(listOf("Model Year 2020", "Serial: ABCDEF")))
        assertTrue(PhotoFill.readLabel(listOf("Made in Japan", "Power 1200 W")).isEmpty)
        // A label with nothing after it does not take the next label's line as its value.
        assertEquals(LabelText(null, "X200", null, null), PhotoFill.readLabel(listOf("Make:", "Model: X200")))
    }

    @Test
    fun laterPhotosReplaceOnlyUntouchedPhotoValues() {
        // With no scan, the name is still built from the label's make and model.
        val first = PhotoFill.fill(empty, LabelText("Honda", "HRU19", null, null), null)
        assertEquals("Honda HRU19", first.fields.name)
        val edited = first.fields.copy(make = "Honda Motor")
        assertTrue(first.stillFromPhoto(FillField.MODEL, edited))
        assertFalse(first.stillFromPhoto(FillField.MAKE, edited))
        // The owner's edited make is kept, while model and name, still as the photo left them, are
        // replaced, and the empty serial is filled; MAKE leaves the filled list.
        val second = PhotoFill.fill(edited, LabelText("Kubota", "G23", "SN12345", null), null, previous = first)
        assertEquals(FormFields("Kubota G23", "", "Honda Motor", "G23", "SN12345", "", ""), second.fields)
        assertEquals(listOf(FillField.NAME, FillField.MODEL, FillField.SERIAL_NUMBER), second.filled)
        // A field no new photo suggests keeps its photo mark.
        val third = PhotoFill.fill(second.fields, LabelText(null, null, null, 2001), null, previous = second)
        // YEAR is added after the earlier marks, which no new value replaced.
        assertEquals(listOf(FillField.NAME, FillField.MODEL, FillField.SERIAL_NUMBER, FillField.YEAR), third.filled)
    }
}
