// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): the input of the stand-ins of text
// recognition and subject segmentation beside it. The real class starts ML Kit's logging, which needs
// ML Kit initialised by Google Play services' setup of the app; this one only holds the picture.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(
    /** The picture, as the real class hands it to its detectors. */
    val bitmapInternal: Bitmap,
) {
    companion object {
        /** The app hands in upright pictures only (rotation 0). */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, @Suppress("UNUSED_PARAMETER") rotationDegrees: Int) = InputImage(bitmap)
    }
}
