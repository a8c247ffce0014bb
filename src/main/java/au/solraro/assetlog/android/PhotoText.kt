package au.solraro.assetlog.android

import android.graphics.Bitmap
import au.solraro.assetlog.scan.PhotoFill
import au.solraro.assetlog.scan.TextPiece
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** On-device text recognition (ML Kit). Blocking: call it off the main thread. */
object PhotoText {

    /** Every line of text in [photo], in the recogniser's block order. */
    fun read(photo: Bitmap): List<String> =
        recognise(photo).textBlocks.flatMap { block -> block.lines.map { it.text } }

    /** The lines of [photo] in reading order: top to bottom, each row left to right. */
    fun readInOrder(photo: Bitmap): List<String> =
        PhotoFill.readingOrder(
            recognise(photo).textBlocks.flatMap { it.lines }.mapNotNull { line ->
                line.boundingBox?.let { box ->
                    TextPiece(line.text, box.left.toFloat(), box.top.toFloat(), box.height().toFloat())
                }
            },
        )

    private val recognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    private fun recognise(photo: Bitmap): Text = Tasks.await(recognizer.process(InputImage.fromBitmap(photo, 0)))
}
