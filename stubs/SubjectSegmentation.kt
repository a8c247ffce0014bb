// Stand-in for ML Kit's subject segmentation (play-services-mlkit-subject-segmentation), which no registry
// here serves: just what android/SubjectLift.kt uses. It takes the colour that most of the picture's edge
// has as the background and keeps every pixel that differs from it: the foreground bitmap has the
// background transparent. A picture with no such background (or nothing else) has no foreground.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs

class SubjectSegmenterOptions private constructor(internal val foreground: Boolean) {
    class Builder {
        private var foreground = false
        fun enableForegroundBitmap() = apply { foreground = true }
        fun build() = SubjectSegmenterOptions(foreground)
    }
}

class SubjectSegmentationResult internal constructor(val foregroundBitmap: Bitmap?)

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) : AutoCloseable {
    fun process(image: InputImage): Task<SubjectSegmentationResult> {
        return Tasks.forResult(SubjectSegmentationResult(if (options.foreground) foreground(image.bitmapInternal) else null))
    }

    private fun foreground(picture: Bitmap): Bitmap? {
        val w = picture.width
        val h = picture.height
        val pixels = IntArray(w * h)
        picture.getPixels(pixels, 0, w, 0, 0, w, h)
        val edge = (0 until w).flatMap { listOf(pixels[it], pixels[(h - 1) * w + it]) } +
            (0 until h).flatMap { listOf(pixels[it * w], pixels[it * w + w - 1]) }
        val background = edge.groupingBy { it }.eachCount().maxBy { it.value }.key
        var kept = 0
        for (i in pixels.indices) {
            if (near(pixels[i], background)) pixels[i] = Color.TRANSPARENT else kept++
        }
        if (kept == 0) return null
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun near(a: Int, b: Int) = abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) +
        abs(Color.blue(a) - Color.blue(b)) <= TOLERANCE

    override fun close() {}

    private companion object {
        /** Summed over red, green and blue: what still counts as the background's colour. */
        const val TOLERANCE = 48
    }
}

object SubjectSegmentation {
    fun getClient(options: SubjectSegmenterOptions) = SubjectSegmenter(options)
}
