// Stand-in for Compose UI 1.8's PointerInputEventHandler, which Compose 1.7 lacks (the build keeps 1.7,
// as no Compose 1.8 UI-test libraries are served):
// the handler type and the pointerInput overload that takes it, running the handler as the
// pointer-input block of Compose 1.7.
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier

/** A pointer-input handler as an object, so that it can be kept and compared. */
fun interface PointerInputEventHandler {
    suspend operator fun PointerInputScope.invoke()
}

/** Runs [handler] for pointer input, restarting it when [key1] changes. */
fun Modifier.pointerInput(key1: Any?, handler: PointerInputEventHandler): Modifier =
    pointerInput(key1) { with(handler) { invoke() } }
