package au.solraro.assetlog.android

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.core.TagUrl
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Renders the tag's QR code: a plain black-on-white QR drawn with no interpolation,
 * so the modules stay crisp. */
@Composable
fun TagQr(code: String, assetName: String) {
    // Rebuild the bitmap only when the tag changes, not on every recomposition.
    val bitmap = remember(code) { qrBitmap(TagUrl.format(code)) }
    // The bitmap is one pixel per module and Image stretches it to 180dp; FilterQuality.None keeps
    // the stretch nearest-neighbour so module edges stay sharp.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = stringResource(R.string.tag_qr, assetName),
        modifier = Modifier.size(180.dp),
        filterQuality = FilterQuality.None,
    )
}

/** Encodes [text] as a QR symbol into an ARGB_8888 bitmap: black modules on white, with
 * error correction Q and a four-module quiet zone around them. */
private fun qrBitmap(text: String): Bitmap {
    // Level Q lets a reader recover roughly a quarter of damaged codewords, at the cost of a
    // larger symbol than levels L or M.
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q,
        EncodeHintType.MARGIN to 4,
    )
    // width/height 0 = the writer's smallest matrix; the bitmap is scaled by Image instead,
    // so the source stays one pixel per module and crisp at any size.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
    // Size includes the margin: a 21-module version 1 symbol plus 4 modules each side gives a
    // 29×29 bitmap.
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (y in 0 until matrix.height) {
        for (x in 0 until matrix.width) {
            // A set matrix bit is a dark module.
            bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
    }
    return bitmap
}
