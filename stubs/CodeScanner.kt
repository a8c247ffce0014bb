// Stand-in for ML Kit's code scanner client (play-services-code-scanner), which needs Google Play services
// at run time: just what android/CameraSearch.kt uses. The scan reads the QR code that StandInCamera has in
// front of it (zxing) and answers with ML Kit's own Barcode; with none in view the scan fails.
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import au.solraro.assetlog.stubs.StandInCamera
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.common.MlKitException

class GmsBarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        fun setBarcodeFormats(format: Int, vararg more: Int) = apply {
            formats = more.fold(format) { all, it -> all or it }
        }

        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        val scene = StandInCamera.view
            ?: return Tasks.forException(MlKitException("Nothing in front of the camera", MlKitException.CANCELLED))
        // The stand-in reads QR codes only, so other formats find nothing.
        val code = StandInCamera.qrCodes(scene).firstOrNull()
            .takeIf { options.formats == Barcode.FORMAT_ALL_FORMATS || options.formats and Barcode.FORMAT_QR_CODE != 0 }
            ?: return Tasks.forException(MlKitException("No code found", MlKitException.CANCELLED))
        return Tasks.forResult(Barcode(QrSource(code.text, code.resultPoints.map { Point(it.x.toInt(), it.y.toInt()) })))
    }

    private class QrSource(private val text: String, private val corners: List<Point>) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getBoundingBox() = Rect(
            corners.minOf { it.x }, corners.minOf { it.y }, corners.maxOf { it.x }, corners.maxOf { it.y },
        )
        override fun getCalendarEvent() = null
        override fun getContactInfo() = null
        override fun getDriverLicense() = null
        override fun getEmail() = null
        override fun getGeoPoint() = null
        override fun getPhone() = null
        override fun getSms() = null
        override fun getUrl() = null
        override fun getWifi() = null
        override fun getDisplayValue() = text
        override fun getRawValue() = text
        override fun getRawBytes() = text.toByteArray()
        override fun getCornerPoints() = corners.toTypedArray()
    }
}

object GmsBarcodeScanning {
    fun getClient(@Suppress("UNUSED_PARAMETER") context: Context, options: GmsBarcodeScannerOptions) =
        GmsBarcodeScanner(options)
}
