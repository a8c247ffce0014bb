package au.solraro.assetlog.photo

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.Test

class PhotoTest {
    private val inset = CropQuad(CropPoint(0.2, 0.2), CropPoint(0.8, 0.2), CropPoint(0.8, 0.8), CropPoint(0.2, 0.8))

    @Test
    fun cropHandlesAreFoundByTouch() {
        // On a 1000x500 view the top-right corner sits at (800, 100).
        assertEquals(CropHandle.TOP_RIGHT, inset.handleAt(790.0, 110.0, 1000.0, 500.0, 36.0))
        assertEquals(CropHandle.MOVE, inset.handleAt(500.0, 250.0, 1000.0, 500.0, 36.0))
        assertNull(inset.handleAt(50.0, 50.0, 1000.0, 500.0, 36.0))
        // Two corners in reach: the nearer wins.
        val tiny = CropQuad(CropPoint(0.0, 0.0), CropPoint(0.05, 0.0), CropPoint(0.05, 0.05), CropPoint(0.0, 0.05))
        assertEquals(CropHandle.TOP_RIGHT, tiny.handleAt(40.0, 5.0, 1000.0, 1000.0, 100.0))
    }

    @Test
    fun cropOutputTakesTheLongerOppositeSides() {
        assertEquals(listOf(1000, 500), CropQuad.WHOLE.outputSize(1000, 500))
        val skewed = CropQuad(CropPoint(0.1, 0.0), CropPoint(0.9, 0.1), CropPoint(1.0, 1.0), CropPoint(0.0, 0.9))
        assertEquals(listOf(1005, 906), skewed.outputSize(1000, 1000))
        val sliver = CropQuad(CropPoint(0.5, 0.5), CropPoint(0.5, 0.5), CropPoint(0.5, 0.5), CropPoint(0.5, 0.5))
        assertEquals(listOf(1, 1), sliver.outputSize(1000, 1000))
    }

    @Test
    fun cropDragsKeepTheQuadUsable() {
        assertEquals(CropPoint(0.1, 0.0), inset.dragged(CropHandle.TOP_LEFT, -0.1, -0.5).topLeft)
        // Crossing the opposite side, or collapsing a side below the minimum, is refused.
        assertSame(inset, inset.dragged(CropHandle.TOP_LEFT, 0.7, 0.7))
        assertSame(inset, inset.dragged(CropHandle.TOP_LEFT, 0.55, 0.0))
        // A move clamps so the whole quad stays on the canvas.
        val moved = inset.dragged(CropHandle.MOVE, 0.3, -0.1)
        assertEquals(listOf(0.4, 0.1, 1.0, 0.7), listOf(moved.topLeft.x, moved.topLeft.y, moved.bottomRight.x, moved.bottomRight.y).map { Math.round(it * 1e9) / 1e9 })
        assertTrue(CropQuad.WHOLE.isWhole)
    }

    @Test
    fun odometerReadingsComeFromMeterLikeNumbers() {
        val dashboard = listOf("ODO 45,231 km", "TRIP A 123.4", "12:45  21°C")
        assertEquals(listOf(45231.0, 123.4), OdometerText.candidates(dashboard, null))
        // With a previous reading, lower numbers drop out and the nearest comes first.
        assertEquals(listOf(45231.0), OdometerText.candidates(dashboard, 45_000.0))
        assertEquals(listOf(100.5, 120.0), OdometerText.candidates(listOf("0120 h", "0100.5"), 100.0))
        assertEquals(emptyList(), OdometerText.candidates(listOf("12:45", "21°C", "Model DHP484"), null))
        assertEquals(emptyList(), OdometerText.candidates(null, null))
    }
}
