// Stand-in for ML Kit's on-device text recognition (play-services-mlkit-text-recognition), which needs
// Google Play services at run time: just what android/PhotoText.kt uses. It reads the text that a picture
// carries as QR codes (zxing): each code is one line in its own block, boxed where the code stands, so a
// test gives a label's lines by drawing each as a QR code.
package com.google.mlkit.vision.text

import android.graphics.Rect
import au.solraro.assetlog.stubs.StandInCamera
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> {
        val lines = StandInCamera.qrCodes(image.bitmapInternal).map { code ->
            val xs = code.resultPoints.map { it.x.toInt() }
            val ys = code.resultPoints.map { it.y.toInt() }
            Text.Line(code.text, Rect(xs.min(), ys.min(), xs.max(), ys.max()))
        }
        return Tasks.forResult(Text(lines.map { Text.TextBlock(listOf(it)) }))
    }
}

object TextRecognition {
    fun getClient(@Suppress("UNUSED_PARAMETER") options: TextRecognizerOptions) = TextRecognizer()
}
