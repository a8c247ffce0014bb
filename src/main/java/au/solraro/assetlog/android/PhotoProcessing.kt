package au.solraro.assetlog.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import au.solraro.assetlog.data.PageScan
import au.solraro.assetlog.photo.CropQuad
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Decoding, turning, straightening and encoding of photos. Everything the store keeps is a JPEG
 * under its size ceilings (2 MiB for a photo or page, 256 KiB for a thumbnail).
 */
object PhotoProcessing {
    /** Longest side of a stored photo or page. */
    private const val STORED_SIDE = 2048

    /** Longest side of a thumbnail. */
    private const val THUMBNAIL_SIDE = 320

    private const val MAX_BYTES = 2_097_152
    private const val MAX_THUMBNAIL_BYTES = 262_144

    /**
     * Reads the image at [uri], turned upright by its EXIF orientation and scaled so its longer side
     * is at most [maxSide]. Throws when the image can't be read.
     */
    fun decodeUpright(context: Context, uri: Uri, maxSide: Int): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Not an image: $uri" }
        // Power-of-two subsampling first keeps a large camera photo from filling the memory.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("Could not decode $uri")
        val orientation = runCatching {
            resolver.openInputStream(uri).use { stream ->
                ExifInterface(requireNotNull(stream)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        return scaledDown(oriented(decoded, orientation), maxSide)
    }

    /** The file the system camera writes to, shared through the app's FileProvider (R.xml.photo_paths). */
    fun captureUri(context: Context): Uri {
        val app = context.applicationContext
        val file = File(File(app.cacheDir, "photos").apply { mkdirs() }, "capture.jpg")
        return FileProvider.getUriForFile(app, "${app.packageName}.photos", file)
    }

    /** The image at [uri] as a JPEG ready to store. */
    fun toJpeg(context: Context, uri: Uri): ByteArray = toJpeg(decodeUpright(context, uri, STORED_SIDE))

    /** [bitmap] as a JPEG ready to store. */
    fun toJpeg(bitmap: Bitmap): ByteArray = jpeg(scaledDown(bitmap, STORED_SIDE), MAX_BYTES)

    /** A small JPEG of [bitmap] for lists and tiles. */
    fun thumbnail(bitmap: Bitmap): ByteArray = jpeg(scaledDown(bitmap, THUMBNAIL_SIDE), MAX_THUMBNAIL_BYTES)

    /** [bitmap] turned clockwise by [rotationDegrees] (a camera's reported rotation). */
    fun upright(bitmap: Bitmap, rotationDegrees: Int): Bitmap {
        if (rotationDegrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** [bitmap] turned a quarter-turn clockwise. */
    fun rotatedClockwise(bitmap: Bitmap): Bitmap = upright(bitmap, 90)

    /**
     * The part of [bitmap] inside [quad], warped to a rectangle: each side of the output is the
     * longer of the quad's two opposite sides.
     */
    fun straightened(bitmap: Bitmap, quad: CropQuad): Bitmap {
        if (quad.isWhole) return bitmap
        val (w, h) = quad.outputSize(bitmap.width, bitmap.height)
        val src = quad.corners.flatMap { listOf((it.x * bitmap.width).toFloat(), (it.y * bitmap.height).toFloat()) }
        val dst = floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat())
        val matrix = Matrix().apply { setPolyToPoly(src.toFloatArray(), 0, dst, 0, 4) }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        return out
    }

    /** A scanned page read from [uri]. */
    fun pageScan(context: Context, uri: Uri): PageScan = pageScan(decodeUpright(context, uri, STORED_SIDE))

    /** [bitmap] as a page: the JPEG and its thumbnail. */
    fun pageScan(bitmap: Bitmap): PageScan = PageScan(toJpeg(bitmap), thumbnail(bitmap))

    private fun scaledDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longer = max(bitmap.width, bitmap.height)
        if (longer <= maxSide) return bitmap
        val scale = maxSide.toFloat() / longer
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    /** Lowers the quality until the JPEG fits under [limit]. */
    private fun jpeg(bitmap: Bitmap, limit: Int): ByteArray {
        var quality = 90
        while (true) {
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
            if (bytes.size <= limit || quality <= 30) return bytes
            quality -= 15
        }
    }

    private fun oriented(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
