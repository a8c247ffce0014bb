// Stand-in for CameraX's view classes (androidx.camera:camera-view), which no registry here serves: just
// what android/AppCamera.kt uses. The controller takes its pictures from StandInCamera, while it is bound
// to a lifecycle; the preview is a plain view.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LifecycleOwner
import au.solraro.assetlog.stubs.StandInCamera
import java.util.concurrent.Executor

abstract class CameraController {
    private var useCases = 0
    protected var bound = false

    fun setEnabledUseCases(useCases: Int) {
        this.useCases = useCases
    }

    /** Takes what the camera sees, upright (rotation 0), and hands it to [callback] on [executor]. */
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val scene = StandInCamera.view
        executor.execute {
            when {
                !bound || useCases and IMAGE_CAPTURE == 0 -> callback.onError(ImageCaptureException("Camera not ready"))
                scene == null -> callback.onError(ImageCaptureException("Nothing in front of the camera"))
                else -> callback.onCaptureSuccess(Picture(scene.copy(Bitmap.Config.ARGB_8888, false)))
            }
        }
    }

    private class Picture(private val bitmap: Bitmap) : ImageProxy, ImageInfo {
        override val imageInfo: ImageInfo get() = this
        override val rotationDegrees = 0
        override fun toBitmap() = bitmap
        override fun close() {}
    }

    companion object {
        const val IMAGE_CAPTURE = 1
    }
}

class LifecycleCameraController(@Suppress("UNUSED_PARAMETER") context: Context) : CameraController() {
    fun bindToLifecycle(owner: LifecycleOwner) {
        bound = true
    }

    fun unbind() {
        bound = false
    }
}

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { COMPATIBLE }
    enum class ScaleType { FIT_CENTER }

    var implementationMode = ImplementationMode.COMPATIBLE
    var scaleType = ScaleType.FIT_CENTER
    var controller: CameraController? = null
}
