package au.solraro.assetlog.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions

/**
 * Lifts a photograph's main subject out of its background with ML Kit subject segmentation, then
 * crops it to the subject's bounding box and composites it over white.
 */
internal object SubjectLift {

  /** Returns the subject lifted from [photo] and composited on white, or null if there is no subject or
   *  the lift failed. Blocks while segmentation runs, so call it off the main thread. */
  fun lifted(photo: Bitmap): Bitmap? {
    val options =
        SubjectSegmenterOptions.Builder().enableForegroundBitmap().build()
    val segmenter = SubjectSegmentation.getClient(options)
    return try {
      // Rotation 0 means the bitmap is taken as already upright.
      val foreground =
          Tasks.await(segmenter.process(InputImage.fromBitmap(photo, 0))).foregroundBitmap
      // Returns null for a missing foreground bitmap or one with no opaque pixel.
      foreground?.onWhite()
    } catch (e: Exception) {
      Log.w("assetlog", "Subject lift failed", e)
      null
    } finally {
      // Closed on every path, including failure, so each call creates and releases its own
      // segmenter.
      segmenter.close()
    }
  }

  /**
   * Crops to the bounding box of the non-transparent pixels and draws them over a white background.
   */
  private fun Bitmap.onWhite(): Bitmap? {
    val width = width
    val height = height
    val row = IntArray(width)
    var left = width
    var top = -1
    var right = -1
    var bottom = -1
    for (y in 0 until height) {
      getPixels(row, 0, width, 0, y, width, 1)
      for (x in 0 until width) {
        // Alpha is the top byte, and any nonzero alpha counts as subject.
        if (row[x] ushr 24 != 0) {
          if (x < left) left = x
          if (x > right) right = x
          if (top < 0) top = y
          bottom = y
        }
      }
    }
    // No visible pixel at all.
    if (right < 0) return null
    // Bounds are inclusive, so left 2 and right 5 give width 4.
    val out = Bitmap.createBitmap(right - left + 1, bottom - top + 1, Bitmap.Config.ARGB_8888)
    Canvas(out).apply {
      drawColor(Color.WHITE)
      // The negative offset moves the box's corner to the origin, and partly transparent pixels
      // blend onto the white.
      drawBitmap(this@onWhite, -left.toFloat(), -top.toFloat(), null)
    }
    return out
  }
}
