// Stand-in for CameraX's core classes (androidx.camera:camera-core), which no registry here serves: just
// what android/AppCamera.kt uses. A picture is what StandInCamera has in front of it.
package androidx.camera.core

import android.graphics.Bitmap

class ImageCaptureException(message: String) : Exception(message)

/** A captured image. */
interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
}

interface ImageInfo {
    /** How far the image must turn clockwise to stand upright. */
    val rotationDegrees: Int
}

object ImageCapture {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()
        open fun onError(exception: ImageCaptureException) {}
    }
}
