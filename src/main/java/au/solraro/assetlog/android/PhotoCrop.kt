package au.solraro.assetlog.android

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import au.solraro.assetlog.photo.CropHandle
import au.solraro.assetlog.photo.CropQuad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Full-screen crop editor for a photo. The crop is a free perspective quad
 * over the whole image. "Lift background" appears only when [liftsSubject]
 * is set; one tap swaps the photo in place, with Undo restoring the original.
 * [onDone] receives the resulting photo, or null when the edit is cancelled.
 * A notice is shown when no subject could be found.
 */
@Composable
fun CropDialog(photo: Bitmap, liftsSubject: Boolean = false, onDone: (Bitmap?) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on photo so a new photo resets the image, the crop and the undo copy; busy and
    // noSubjectFound are not keyed and carry over.
    var bitmap by remember(photo) { mutableStateOf(photo) }
    var quad by remember(photo) { mutableStateOf(CropQuad.WHOLE) }
    var busy by remember { mutableStateOf(false) }
    /** The un-lifted photo while a lifted version is showing; null until lifting. */
    var unliftedPreview by remember(photo) { mutableStateOf<Bitmap?>(null) }
    var noSubjectFound by remember { mutableStateOf(false) }
    val bitmapImage = remember(bitmap) { bitmap.asImageBitmap() }

    // Busy is set before launching so every busy-gated button disables at once and only one action
    // runs at a time.
    fun runBusy(action: suspend () -> Unit) {
        busy = true
        scope.launch {
            action()
            busy = false
        }
    }

    Dialog(
        onDismissRequest = { onDone(null) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
            Column(
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                ) {
                    DraggableCropArea(bitmapImage, quad) { quad = it }
                }
                // Toggle between the original and the background-removed image.
                if (liftsSubject) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // Read once into a local so the Undo click restores the bitmap seen when
                        // this row was composed.
                        val original = unliftedPreview
                        if (original != null) {
                            TextButton(
                                onClick = {
                                    bitmap = original
                                    unliftedPreview = null
                                    quad = CropQuad.WHOLE
                                },
                                enabled = !busy,
                            ) { Text("Undo background") }
                        } else {
                            TextButton(
                                onClick = {
                                    runBusy {
                                        val lifted = removeBackground(bitmap)
                                        if (lifted != null) {
                                            // The shown bitmap is kept before swapping so Undo can
                                            // put it back.
                                            unliftedPreview = bitmap
                                            bitmap = lifted
                                            // The quad is reset because the image changed under
                                            // it.
                                            quad = CropQuad.WHOLE
                                        } else {
                                            // No swap happens here; the alert below reports it.
                                            noSubjectFound = true
                                        }
                                    }
                                },
                                enabled = !busy,
                            ) { Text("Lift background") }
                        }
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    TextButton(onClick = { onDone(null) }) { Text("Cancel") }
                    TextButton(
                        onClick = {
                            runBusy {
                                bitmap = filterColours(bitmap)
                                // The kept original is filtered too, so Undo still takes the
                                // background back.
                                unliftedPreview?.let { unliftedPreview = filterColours(it) }
                                // The image was replaced, so the crop starts over from the whole
                                // frame.
                                quad = CropQuad.WHOLE
                            }
                        },
                        enabled = !busy,
                    ) { Text("Filter") }
                    TextButton(
                        onClick = { quad = CropQuad.WHOLE },
                        enabled = !busy && !quad.isWhole,
                    ) { Text("Reset") }
                    TextButton(
                        onClick = {
                            runBusy {
                                // An untouched crop returns the current bitmap directly, which may
                                // be the lifted or filtered one, instead of warping it.
                                onDone(if (quad.isWhole) bitmap else warpPerspective(bitmap, quad))
                            }
                        },
                        enabled = !busy,
                    ) { Text("Done") }
                }
            }
        }
    }
    // Shown outside the crop Dialog, and only while the flag stays true; both dismiss paths clear
    // it.
    if (noSubjectFound) {
        AlertDialog(
            onDismissRequest = { noSubjectFound = false },
            confirmButton = { TextButton(onClick = { noSubjectFound = false }) { Text("OK") } },
            text = { Text("Couldn't detect a subject in the photo.") },
        )
    }
}

/**
 * Crop editor for an asset photo: turn it, lift the subject off its background (and keep the
 * background again), reset the frame, then use the straightened crop. [onDone] receives the
 * photo, or null when the edit is cancelled.
 */
@Composable
fun PhotoCropDialog(photo: Bitmap, onDone: (Bitmap?) -> Unit) {
    val scope = rememberCoroutineScope()
    val image = remember(photo) { mutableStateOf(photo) }
    val beforeLift = remember(photo) { mutableStateOf<Bitmap?>(null) }
    val quad = remember(photo) { mutableStateOf(CropQuad.WHOLE) }
    val noSubject = remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val shown = remember(image.value) { image.value.asImageBitmap() }

    fun runBusy(action: suspend () -> Unit) {
        busy = true
        scope.launch {
            action()
            busy = false
        }
    }

    Dialog(
        onDismissRequest = { onDone(null) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp)) {
                    DraggableCropArea(shown, quad.value) { quad.value = it }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    TextButton(onClick = { runBusy { rotateCropped(image, beforeLift, quad) } }, enabled = !busy) {
                        Text(stringResource(R.string.crop_rotate))
                    }
                    val original = beforeLift.value
                    if (original == null) {
                        TextButton(onClick = { runBusy { liftCroppedSubject(image, noSubject, beforeLift, quad) } }, enabled = !busy) {
                            Text(stringResource(R.string.crop_lift))
                        }
                    } else {
                        TextButton(
                            onClick = {
                                image.value = original
                                beforeLift.value = null
                                quad.value = CropQuad.WHOLE
                            },
                            enabled = !busy,
                        ) { Text(stringResource(R.string.crop_keep_background)) }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = { onDone(null) }) { Text(stringResource(R.string.cancel)) }
                    TextButton(onClick = { quad.value = CropQuad.WHOLE }, enabled = !busy && !quad.value.isWhole) {
                        Text(stringResource(R.string.crop_reset))
                    }
                    TextButton(onClick = { runBusy { straightenCropped(onDone, image, quad) } }, enabled = !busy) {
                        Text(stringResource(R.string.crop_use))
                    }
                }
            }
        }
    }
    if (noSubject.value) {
        AlertDialog(
            onDismissRequest = { noSubject.value = false },
            confirmButton = { TextButton(onClick = { noSubject.value = false }) { Text(stringResource(R.string.ok)) } },
            text = { Text(stringResource(R.string.crop_no_subject)) },
        )
    }
}

/** The photo's subject on white, or null when none is found. */
private suspend fun removeBackground(photo: Bitmap): Bitmap? =
    withContext(Dispatchers.Default) { SubjectLift.lifted(photo) }

/** The part of [photo] inside [quad], straightened to a rectangle. */
private suspend fun warpPerspective(photo: Bitmap, quad: CropQuad): Bitmap =
    withContext(Dispatchers.Default) { PhotoProcessing.straightened(photo, quad) }

/**
 * Cleans up a page or photo: its brightness range is stretched so that the darkest and the
 * lightest hundredth of the pixels become black and white, which whitens paper and deepens ink.
 */
private suspend fun filterColours(photo: Bitmap): Bitmap = withContext(Dispatchers.Default) {
    val pixels = IntArray(photo.width * photo.height)
    photo.getPixels(pixels, 0, photo.width, 0, 0, photo.width, photo.height)
    val histogram = IntArray(256)
    for (p in pixels) histogram[luminance(p)]++
    val cut = pixels.size / 100
    var low = 0
    var seen = 0
    while (low < 255 && seen + histogram[low] <= cut) seen += histogram[low++]
    var high = 255
    seen = 0
    while (high > low && seen + histogram[high] <= cut) seen += histogram[high--]
    if (high - low < 1) return@withContext photo
    val scale = 255f / (high - low)
    fun level(c: Int) = ((c - low) * scale).roundToInt().coerceIn(0, 255)
    for (i in pixels.indices) {
        val p = pixels[i]
        pixels[i] = (p and -0x1000000) or (level(p shr 16 and 0xFF) shl 16) or
            (level(p shr 8 and 0xFF) shl 8) or level(p and 0xFF)
    }
    Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, photo.width, 0, 0, photo.width, photo.height)
    }
}

private fun luminance(p: Int): Int = ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000

/**
 * Draws [bitmap] fit-to-area and lets the user drag any handle to reshape the
 * crop quad. The drag start decides which handle is held, and each drag's
 * screen-px delta converts to normalised bitmap fractions via the fitted rect
 * it was measured against.
 */
@Composable
private fun DraggableCropArea(
    bitmap: ImageBitmap,
    quad: CropQuad,
    onQuadChange: (CropQuad) -> Unit,
) {
    // The pointer handler outlives recompositions, so it reads quad and the callback through these
    // states to see the latest values without restarting the gesture.
    val currentQuad = rememberUpdatedState(quad)
    val currentOnQuadChange = rememberUpdatedState(onQuadChange)
    // The held handle is picked at drag start; the fitted rect is recomputed
    // from the current size on every event.
    val pointerInput = remember(bitmap, currentQuad, currentOnQuadChange) {
        PointerInputEventHandler {
            // Stays null when the drag starts away from every handle; such drags are then ignored
            // and not consumed.
            var activeHandle: CropHandle? = null
            detectDragGestures(
                onDragStart = { offset ->
                    val fitted = fittedRect(Size(size.width.toFloat(), size.height.toFloat()), bitmap)
                    val x = (offset.x - fitted.left).toDouble()
                    val y = (offset.y - fitted.top).toDouble()
                    activeHandle = currentQuad.value.handleAt(
                        x,
                        y,
                        (fitted.right - fitted.left).toDouble(),
                        (fitted.bottom - fitted.top).toDouble(),
                        36.dp.toPx().toDouble(),
                    )
                },
                onDragEnd = { activeHandle = null },
                onDragCancel = { activeHandle = null },
                onDrag = { change, dragAmount ->
                    val handle = activeHandle ?: return@detectDragGestures
                    change.consume()
                    val fitted = fittedRect(Size(size.width.toFloat(), size.height.toFloat()), bitmap)
                    currentOnQuadChange.value(
                        currentQuad.value.dragged(
                            handle,
                            (dragAmount.x / (fitted.right - fitted.left)).toDouble(),
                            (dragAmount.y / (fitted.bottom - fitted.top)).toDouble(),
                        ),
                    )
                },
            )
        }
    }
    Canvas(
        Modifier
            .fillMaxSize()
            .pointerInput(bitmap, pointerInput),
    ) {
        // Uses the same fittedRect as the pointer handler so drawn corners and hit-testing line
        // up.
        val imageRect = fittedRect(size, bitmap)
        // Bitmap's native resolution is drawn scaled into the fitted rect,
        // letterboxed/pillarboxed by [fittedRect] rather than squashed to fill.
        drawImage(
            bitmap,
            dstOffset = IntOffset(imageRect.left.roundToInt(), imageRect.top.roundToInt()),
            dstSize = IntSize(imageRect.width.roundToInt(), imageRect.height.roundToInt()),
            // Filter the downscale instead of using point sampling.
            filterQuality = FilterQuality.Medium,
        )
        val imageWidth = imageRect.right - imageRect.left
        val imageHeight = imageRect.bottom - imageRect.top
        // Maps each corner fraction onto the fitted rect, e.g. x 0.5 on a 400 px rect starting at
        // left 20 lands at 220.
        val screenCorners = quad.corners.map { point ->
            Offset(
                x = imageRect.left + (point.x * imageWidth).toFloat(),
                y = imageRect.top + (point.y * imageHeight).toFloat(),
            )
        }
        val quadPath = Path().apply {
            moveTo(screenCorners[0].x, screenCorners[0].y)
            // Corners are joined in list order, so the outline follows the order of quad.corners.
            screenCorners.drop(1).forEach { lineTo(it.x, it.y) }
            close()
        }
        // Punch the quad out of a dim overlay over the image so everything
        // outside the crop reads as excluded.
        val dimPath = Path().apply {
            // With EvenOdd, area covered by both the rect and the quad cancels out, leaving the
            // quad interior undimmed.
            fillType = PathFillType.EvenOdd
            addRect(imageRect)
            addPath(quadPath)
        }
        drawPath(dimPath, Color.Black.copy(alpha = 0.55f))
        drawPath(quadPath, Color.White, style = Stroke(width = 2.dp.toPx()))
        for (corner in screenCorners) {
            drawCircle(Color.White, radius = 10.dp.toPx(), center = corner)
        }
    }
}

/**
 * The largest rect with [bitmap]'s aspect ratio that fits inside [size],
 * centered — i.e. where [DraggableCropArea]'s `drawImage` actually puts
 * the bitmap, since it doesn't stretch to fill the whole canvas.
 */
private fun fittedRect(size: Size, bitmap: ImageBitmap): Rect {
    // The smaller ratio wins so both sides fit, e.g. a 2000x1000 bitmap in a 400x800 area scales
    // by 0.2 to 400x200, leaving left 0 and top 300.
    val scale = min(size.width / bitmap.width, size.height / bitmap.height)
    val width = bitmap.width * scale
    val height = bitmap.height * scale
    val left = (size.width - width) / 2f
    val top = (size.height - height) / 2f
    return Rect(Offset(left, top), Size(width, height))
}
