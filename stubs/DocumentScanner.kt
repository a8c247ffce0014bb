// Stand-in for ML Kit's document scanner (play-services-mlkit-document-scanner), which no registry here
// serves: just what android/ServicePages.kt and the valuation paperwork scan use. Starting a scan takes the
// page that StandInCamera has in front of it, saves it as a JPEG in the app's cache and answers with the
// IntentSender of the scanner's result: an Intent holding the pages, which the activity gets back as its
// result (under Robolectric a test hands it back with ShadowActivity.callOnActivityResult). With nothing
// in view, or no activity to answer, the scanner is unavailable and the task fails.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.net.Uri
import au.solraro.assetlog.stubs.StandInCamera
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

/** The stand-in scans one page a time, from the camera, so only the result format matters. */
class GmsDocumentScannerOptions private constructor(internal val jpeg: Boolean) {
    class Builder {
        private var formats = intArrayOf(RESULT_FORMAT_JPEG)

        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun setPageLimit(limit: Int) = this
        fun setResultFormats(format: Int, vararg more: Int) = apply { formats = intArrayOf(format, *more) }
        fun setScannerMode(mode: Int) = this
        fun build() = GmsDocumentScannerOptions(RESULT_FORMAT_JPEG in formats)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val page = StandInCamera.view
        if (page == null || !options.jpeg) {
            return Tasks.forException(IllegalStateException("No document in front of the camera"))
        }
        val file = File(activity.cacheDir, "scans/page-${System.nanoTime()}.jpg")
        file.parentFile!!.mkdirs()
        file.outputStream().use { page.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val result = Intent(RESULT_ACTION).putExtra(EXTRA_PAGES, arrayListOf(Uri.fromFile(file)))
        val sender = PendingIntent.getActivity(
            activity, file.hashCode(), result, PendingIntent.FLAG_IMMUTABLE,
        ).intentSender
        return Tasks.forResult(sender)
    }

    internal companion object {
        const val RESULT_ACTION = "com.google.mlkit.vision.documentscanner.RESULT"
        const val EXTRA_PAGES = "pages"
    }
}

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        /** The pages of a scanner result, or null when [data] is not one. */
        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
            if (data?.action != GmsDocumentScanner.RESULT_ACTION) return null
            @Suppress("DEPRECATION")
            val uris = data.getParcelableArrayListExtra<Uri>(GmsDocumentScanner.EXTRA_PAGES)
            return GmsDocumentScanningResult(uris?.map(::Page))
        }
    }
}
