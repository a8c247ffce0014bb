package au.solraro.assetlog.android

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag-down-to-dismiss for the full-screen photo: releasing past
 * [closeDistance] closes it, otherwise the offset springs back to zero. The
 * offset never goes below zero.
 */
internal class FullScreenPhotoDrag(
    private val closeDistance: Float,
    private val onClose: () -> Unit,
    private val dragOffset: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * Downward drag is positive, so clamping at zero ignores upward movement past the start.
     */
    override suspend fun PointerInputScope.invoke() = detectVerticalDragGestures(
        onDragEnd = {
            if (dragOffset.floatValue > closeDistance) {
                // The offset is left as is when closing; only spring-back resets it.
                onClose()
            } else {
                // A cancelled drag also snaps back and never closes.
                dragOffset.floatValue = 0f
            }
        },
        onDragCancel = { dragOffset.floatValue = 0f },
    ) { _, dragAmount ->
        dragOffset.floatValue = (dragOffset.floatValue + dragAmount).coerceAtLeast(0f)
    }
}
