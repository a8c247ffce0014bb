// Stand-in for the phone's camera, which no build or test machine has. What is in front of it is what the
// stand-ins of CameraX, ML Kit's code scanner and document scanner see when they take a picture; a test
// puts a picture there. It also holds the QR reading (zxing) that the stand-ins of ML Kit's code scanner
// and text recognition share.
package au.solraro.assetlog.stubs

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

object StandInCamera {
    /** The scene in front of the camera, or null when it sees nothing. */
    @Volatile
    var view: Bitmap? = null

    /** The QR codes in [picture], in the order zxing finds them; empty when there is none. */
    fun qrCodes(picture: Bitmap): List<Result> {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        return try {
            QRCodeMultiReader().decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true)).toList()
        } catch (_: NotFoundException) {
            emptyList()
        }
    }
}
