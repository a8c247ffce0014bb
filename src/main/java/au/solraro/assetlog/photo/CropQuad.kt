package au.solraro.assetlog.photo

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Four corners in normalized image coordinates (0..1 of width/height), in
 *  reading order: top-left, top-right, bottom-right, bottom-left. Not
 *  required to be rectangular. */
data class CropQuad(
    val topLeft: CropPoint,
    val topRight: CropPoint,
    val bottomRight: CropPoint,
    val bottomLeft: CropPoint,
) {
    val corners: List<CropPoint>
        get() = listOf(topLeft, topRight, bottomRight, bottomLeft)

    val isWhole: Boolean
        get() = this == WHOLE

    /**
     * Hit-test a point, in pixels, against this quad's corner handles first,
     * then its interior. Corners take precedence over [CropHandle.MOVE]; the
     * nearest corner within [reach] wins. Returns null when the point hits
     * nothing.
     */
    fun handleAt(x: Double, y: Double, width: Double, height: Double, reach: Double): CropHandle? {
        val nearest = HANDLES
            .zip(corners)
            .map { (handle, corner) ->
                val px = corner.x * width
                val py = corner.y * height
                // This is a square reach box (the larger axis distance), not a circle, so a
                // diagonal offset of reach on both axes still hits.
                handle to maxOf(abs(px - x), abs(py - y))
            }
            .filter { it.second <= reach }
            .minByOrNull { it.second }
        if (nearest != null) return nearest.first
        // The interior test includes points on the edges, because contains accepts zero.
        if (contains(CropPoint(x / width, y / height))) return CropHandle.MOVE
        return null
    }

    /**
     * Move a single corner or the whole quad ([CropHandle.MOVE]) by
     * ([dx], [dy]), all in normalized coordinates. Corners clamp to 0..1
     * individually; [CropHandle.MOVE] clamps so the quad stays fully
     * on-canvas. A corner drag whose result is not convex, or has a side
     * shorter than [MIN_SIZE], is rejected (returns the unchanged quad).
     */
    fun dragged(handle: CropHandle, dx: Double, dy: Double): CropQuad {
        if (handle == CropHandle.MOVE) {
            val minX = corners.minOf { it.x }
            val maxX = corners.maxOf { it.x }
            // For dx = 0.3 with corners spanning x 0.2..0.9, the delta clamps to 0.1. The range is
            // only non-empty while the quad is no wider than the canvas.
            val deltaX = dx.coerceIn(-minX, 1.0 - maxX)
            val deltaY = dy.coerceIn(-corners.minOf { it.y }, 1.0 - corners.maxOf { it.y })
            // Translation keeps the shape, so the isUsable check is not needed.
            return map { CropPoint(it.x + deltaX, it.y + deltaY) }
        }
        fun fix(point: CropPoint) = CropPoint(
            (point.x + dx).coerceIn(0.0, 1.0),
            (point.y + dy).coerceIn(0.0, 1.0),
        )
        val next = when (handle) {
            CropHandle.TOP_LEFT -> copy(topLeft = fix(topLeft))
            CropHandle.TOP_RIGHT -> copy(topRight = fix(topRight))
            CropHandle.BOTTOM_RIGHT -> copy(bottomRight = fix(bottomRight))
            CropHandle.BOTTOM_LEFT -> copy(bottomLeft = fix(bottomLeft))
            CropHandle.MOVE -> this // handled above, unreachable
        }
        // A rejected drag returns this same instance.
        return if (next.isUsable()) next else this
    }

    /** Output [w, h] in pixels: the longer of each pair of opposite sides,
     *  floored at 1 each. */
    fun outputSize(width: Int, height: Int): List<Int> {
        fun length(a: CropPoint, b: CropPoint) =
            hypot((a.x - b.x) * width, (a.y - b.y) * height)
        // For WHOLE on a 1000x500 image this gives w = 1000 and h = 500.
        val w = maxOf(
            length(topLeft, topRight),
            length(bottomLeft, bottomRight),
        ).roundToInt().coerceAtLeast(1)
        val h = maxOf(
            length(topLeft, bottomLeft),
            length(topRight, bottomRight),
        ).roundToInt().coerceAtLeast(1)
        return listOf(w, h)
    }

    private fun map(transform: (CropPoint) -> CropPoint): CropQuad =
        CropQuad(transform(topLeft), transform(topRight), transform(bottomRight), transform(bottomLeft))

    // A side shorter than MIN_SIZE (as a fraction of the image) is treated as
    // the quad having collapsed rather than edited.
    private fun isUsable(): Boolean {
        val pts = corners
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            val c = pts[(i + 2) % 4]
            if (hypot(b.x - a.x, b.y - a.y) < MIN_SIZE) return false
            // Convexity: cross product of consecutive edges must be positive
            // at every corner for a properly-ordered, non-crossed quad.
            val crossProduct = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
            // Rejecting zero as well as negative rules out collinear corners. With y pointing
            // down, the reading order gives a positive cross product; for WHOLE at the top-left
            // corner it is 1*1 - 0*0 = 1.
            if (crossProduct <= 0) return false
        }
        return true
    }

    // Whether a point lies inside this quad, via a consistent-winding
    // check against every edge.
    private fun contains(point: CropPoint): Boolean {
        val pts = corners
        return pts.indices.all { i ->
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            (b.x - a.x) * (point.y - a.y) - (b.y - a.y) * (point.x - a.x) >= 0.0
        }
    }

    companion object {
        const val MIN_SIZE = 0.1

        // The whole, upright frame.
        val WHOLE = CropQuad(
            CropPoint(0.0, 0.0),
            CropPoint(1.0, 0.0),
            CropPoint(1.0, 1.0),
            CropPoint(0.0, 1.0),
        )

        /**
         * This must match the order of corners, because handleAt zips the two lists.
         */
        private val HANDLES = listOf(
            CropHandle.TOP_LEFT,
            CropHandle.TOP_RIGHT,
            CropHandle.BOTTOM_RIGHT,
            CropHandle.BOTTOM_LEFT,
        )
    }
}
