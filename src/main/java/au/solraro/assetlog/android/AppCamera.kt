/*
 * Shows a full-screen CameraX capture dialog from Compose and returns the result as an upright
 * Bitmap. rememberAppCamera returns a launcher lambda. If camera permission is already granted,
 * the lambda sets a saved open flag; otherwise it requests the permission, and a refusal calls
 * onSystemCamera instead. While open is true, CameraDialog binds a LifecycleCameraController to
 * the current lifecycle and shows its preview. A shutter tap captures an image, converts and
 * rotates it off the main thread, and reports the bitmap or null through onDone, which closes the
 * dialog.
 */
package au.solraro.assetlog.android

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The in-app camera; falls back to the system camera when the permission is refused. */
@Composable
fun rememberAppCamera(
    onPhoto: (Bitmap) -> Unit,
    onSystemCamera: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // rememberSaveable keeps the dialog open across configuration changes such as rotation, so it
    // is composed again afterwards; the camera session itself is rebuilt, not saved.
    var open by rememberSaveable { mutableStateOf(false) }
    // The permission callback and the dialog's onDone outlive a single recomposition, so going
    // through updated state makes them call the onPhoto and onSystemCamera from the caller's
    // latest composition.
    val onPhotoState = rememberUpdatedState(onPhoto)
    val onSystemCameraState = rememberUpdatedState(onSystemCamera)

    // This runs after the system permission prompt: a grant opens the in-app dialog, and a refusal
    // hands off to the system camera path.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) open = true else onSystemCameraState.value()
    }

    if (open) {
        // A null result (cancel or dismiss) only closes the dialog; a bitmap closes it and is then
        // delivered to onPhoto.
        CameraDialog(onDone = { photo ->
            open = false
            photo?.let { onPhotoState.value(it) }
        })
    }

    // Permission is checked on every call rather than cached, so a grant or revocation made since
    // the last call is honoured.
    return {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            open = true
        } else {
            permission.launch(Manifest.permission.CAMERA)
        }
    }
}

@Composable
private fun CameraDialog(onDone: (Bitmap?) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // The capture callback finishes asynchronously, possibly after a recomposition, so it reads
    // onDone through this state to reach the current lambda.
    val doneState = rememberUpdatedState(onDone)
    // One controller drives both the preview and the capture.
    val controller = remember {
        LifecycleCameraController(context).apply {
            // Of the controller's optional use cases only image capture is enabled; preview is not
            // among them and runs once the PreviewView below is attached.
            setEnabledUseCases(CameraController.IMAGE_CAPTURE)
        }
    }
    // capturing greys out and disables the shutter while a picture is in flight, so a second tap
    // cannot start an overlapping capture.
    var capturing by remember { mutableStateOf(false) }
    // error shows the failure text until the next shutter tap clears it.
    var error by remember { mutableStateOf(false) }

    // Keyed on the lifecycle owner: if it changes, onDispose unbinds the old binding before the
    // new one is made, and leaving the dialog also unbinds, releasing the camera.
    DisposableEffect(lifecycleOwner) {
        controller.bindToLifecycle(lifecycleOwner)
        onDispose { controller.unbind() }
    }

    // Back press or an outside tap counts as a cancel and reports null; usePlatformDefaultWidth =
    // false lets the surface fill the screen.
    Dialog(
        onDismissRequest = { doneState.value(null) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
            Box(
                modifier = Modifier.fillMaxSize().systemBarsPadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { viewContext ->
                        PreviewView(viewContext).apply {
                            // TextureView-based preview.
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            // Shows the whole preview frame letterboxed on the black surface
                            // instead of cropping it to fill the view.
                            scaleType = PreviewView.ScaleType.FIT_CENTER
                            // this.controller is the view's property; the right-hand side is the
                            // remembered controller captured from the enclosing composable.
                            this.controller = controller
                        }
                    },
                )

                if (error) {
                    Text(
                        text = stringResource(R.string.photo_failed),
                        modifier = Modifier.align(Alignment.TopCenter).padding(16.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                // Shutter centred, cancel off to the side.
                Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp)) {
                    // Cancel reports null, exactly like dismissing the dialog.
                    TextButton(
                        onClick = { doneState.value(null) },
                        modifier = Modifier.align(Alignment.CenterStart),
                    ) {
                        Text(stringResource(R.string.cancel), color = Color.White)
                    }
                    // stringResource is composable, so the description is read here and not inside
                    // the semantics block.
                    val shutterDescription = stringResource(R.string.photo_take)
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(if (capturing) Color.Gray else Color.White)
                            .border(2.dp, Color.Black.copy(alpha = 0.4f), CircleShape)
                            .clickable(enabled = !capturing) {
                                capturing = true
                                error = false
                                // The main executor makes both callbacks run on the main thread,
                                // which lets them set Compose state directly.
                                controller.takePicture(
                                    ContextCompat.getMainExecutor(context),
                                    object : ImageCapture.OnImageCapturedCallback() {
                                        override fun onCaptureSuccess(image: ImageProxy) {
                                            scope.launch {
                                                // Conversion and rotation run on
                                                // Dispatchers.Default. image.use closes the
                                                // ImageProxy whether conversion succeeds or throws,
                                                // and runCatching logs any failure and turns it into
                                                // null.
                                                val photo = withContext(Dispatchers.Default) {
                                                    runCatching {
                                                        image.use {
                                                            PhotoProcessing.upright(
                                                                it.toBitmap(),
                                                                it.imageInfo.rotationDegrees,
                                                            )
                                                        }
                                                    }.onFailure { Log.e("assetlog", "Could not read the photo", it) }.getOrNull()
                                                }
                                                // capturing is reset on both outcomes; a null photo
                                                // shows the error and keeps the dialog open, while a
                                                // bitmap goes to onDone, which closes it.
                                                capturing = false
                                                if (photo != null) doneState.value(photo) else error = true
                                            }
                                        }

                                        // The capture failed before any image arrived; the shutter
                                        // is re-enabled and the error shown, leaving the dialog
                                        // open for a retry or cancel.
                                        override fun onError(exception: ImageCaptureException) {
                                            Log.e("assetlog", "Could not take the photo", exception)
                                            capturing = false
                                            error = true
                                        }
                                    },
                                )
                            }
                            .semantics { contentDescription = shutterDescription },
                    )
                }
            }
        }
    }
}
