/*
 * Compose UI for attaching page images to service logs and to saved records. PageCaptureButtons is
 * the shared capture entry point. A document scan, a camera photo or a picked image is read into
 * PageScan values on the IO dispatcher and handed to an onPages callback. Camera and picked photos
 * pass through a crop dialog first. ServicePagesField keeps pages in caller-owned state for a form
 * that is not yet saved, while RecordPagesDialog loads a saved record's pages and writes adds and
 * removals to the store through writeRecord, then signals onChanged. The background work runs in
 * coroutines from rememberCoroutineScope, which is cancelled when the composable leaves
 * composition.
 */
package au.solraro.assetlog.android

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.HistoryRow
import au.solraro.assetlog.data.PageScan
import au.solraro.assetlog.data.RecordPage
import au.solraro.assetlog.data.RecordPageRepository
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Scan, photograph or pick page images and hand them over as page scans. */
@Composable
fun PageCaptureButtons(
    enabled: Boolean,
    onPages: (List<PageScan>) -> Unit,
    onError: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Launcher and coroutine callbacks run later, so they read the latest onPages and onError
    // through these holders instead of the lambdas captured at first composition.
    val currentOnPages = rememberUpdatedState(onPages)
    val currentOnError = rememberUpdatedState(onError)
    // True while a read or photo load is running; it disables both buttons so a second capture
    // cannot start mid-read.
    val working = remember { mutableStateOf(false) }
    // A loaded photo waiting to be cropped; while it is non-null the crop dialog at the bottom is
    // shown.
    val pendingCrop = remember { mutableStateOf<Bitmap?>(null) }

    // Runs work through readPages on the IO dispatcher. A null result counts as failure and calls
    // onError, a non-empty list goes to onPages, and an empty list calls neither.
    fun startReading(work: () -> List<PageScan>) {
        working.value = true
        scope.launch {
            val pages = withContext(Dispatchers.IO) {
                readPages(work)
            }
            // Cleared whether reading succeeded or not, so the buttons come back either way.
            working.value = false
            when {
                pages == null -> currentOnError.value()
                pages.isNotEmpty() -> currentOnPages.value(pages)
            }
        }
    }

    // Loads the photo at uri off the main thread and queues it for cropping, or reports an error
    // if it cannot be loaded; a null uri from a cancelled capture or pick does nothing.
    val cropPhoto = { uri: Uri? ->
        if (uri != null) {
            working.value = true
            scope.launch {
                val photo = withContext(Dispatchers.IO) { loadPhoto(true, context, uri) as Bitmap? }
                working.value = false
                if (photo == null) currentOnError.value() else pendingCrop.value = photo
            }
        }
    }
    // TakePicture writes into the uri given at launch, so on success the photo is read back from
    // the same PhotoProcessing.captureUri call; on cancel the null uri is ignored by cropPhoto.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = if (saved) PhotoProcessing.captureUri(context) else null
        cropPhoto(uri)
    }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) cropPhoto(uri)
    }
    // The document scanner returns its pages as an IntentSender result; any result code other than
    // RESULT_OK, such as a cancel, is ignored.
    val scan = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing result or page list gives an empty uri list, so there is nothing to read.
            val pages = GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pages
            val uris = pages.orEmpty().map { it.imageUri }
            // Only the uris are taken here; turning them into page scans happens on the IO
            // dispatcher inside startReading.
            startReading { uris.map { PhotoProcessing.pageScan(context, it) } }
        }
    }
    // The first lambda takes a ready photo and queues it for cropping; the second launches the
    // system camera and reports an error when no app can handle the capture intent.
    val startPhotoCapture = rememberAppCamera(
        { pendingCrop.value = it },
        {
            try {
                takePhoto.launch(PhotoProcessing.captureUri(context))
            } catch (throwable: ActivityNotFoundException) {
                Log.e("assetlog", "No camera app", throwable)
                currentOnError.value()
            }
        }
    )
    // Without a hosting Activity the scanner cannot start, so fall back to a plain photo.
    val startDocumentScan: () -> Unit = scan@{
        val activity = findActivity(context)
        if (activity == null) { startPhotoCapture(); return@scan }
        // Gallery import lets the scanner take existing images too, the page limit matches
        // RecordPageRepository.MAX_PAGES, and pages come back as JPEG images.
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(RecordPageRepository.MAX_PAGES)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        // Getting the scan intent is asynchronous; if it fails, capture falls back to a plain
        // photo, as when no Activity is found.
        GmsDocumentScanning.getClient(options).getStartScanIntent(activity)
            .addOnSuccessListener { scan.launch(IntentSenderRequest.Builder(it).build()) }
            .addOnFailureListener { e ->
                Log.w("assetlog", "Document scanner unavailable", e)
                startPhotoCapture()
            }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons use the same gate: the caller's enabled flag and no read in progress. The
        // camera path is reached only as the scan fallback.
        TextButton(
            onClick = startDocumentScan,
            enabled = enabled && !working.value
        ) { Text(stringResource(R.string.photo_scan)) }
        TextButton(
            onClick = {
                pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            enabled = enabled && !working.value
        ) { Text(stringResource(R.string.photo_choose)) }
    }

    // The crop result first clears pendingCrop to close the dialog; a null result discards the
    // photo, otherwise the cropped bitmap becomes one page.
    pendingCrop.value?.let { photo ->
        CropDialog(photo) { cropped ->
            pendingCrop.value = null
            if (cropped != null) startReading { listOf(PhotoProcessing.pageScan(cropped)) }
        }
    }
}

/** Form field for pages waiting to be saved together with a service log. */
@Composable
fun ServicePagesField(
    pages: List<PageScan>,
    enabled: Boolean,
    onPages: (List<PageScan>) -> Unit,
    onError: () -> Unit
) {
    Text(
        stringResource(R.string.pages_title),
        style = MaterialTheme.typography.labelMedium
    )
    if (pages.isEmpty()) {
        Hint(stringResource(R.string.pages_hint))
    } else {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            pages.forEach { page ->
                // Fall back to the full JPEG when a page has no thumbnail.
                val image = remember(page) {
                    // Decoding is remembered per page so thumbnails are not decoded on every
                    // recomposition; a decode failure gives null and PageThumb shows an ellipsis.
                    val bytes = page.thumbnail ?: page.jpeg
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }
                val removeLabel = stringResource(R.string.value_remove)
                // Tapping a thumbnail removes it; List minus drops only the first element equal to
                // page, so of two equal scans one stays.
                PageThumb(
                    image,
                    modifier = Modifier.clickable(
                        onClickLabel = removeLabel,
                        onClick = { onPages(pages - page) }
                    )
                )
            }
        }
        // The count is passed twice: once to pick the plural form and once to fill the number into
        // the text.
        Hint(pluralStringResource(R.plurals.pages_count_remove, pages.size, pages.size))
    }
    // New captures are appended after the existing pages; the caller owns the list and must pass
    // the new one back in through pages.
    PageCaptureButtons(enabled, { onPages(pages + it) }, onError)
}

/** Browse, add and remove the pages of a saved record. */
@Composable
fun RecordPagesDialog(
    store: AssetlogStore,
    row: HistoryRow,
    revision: Int,
    onChanged: () -> Unit,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // String resource id of a failed write, page open or capture, shown in error colour above the
    // list.
    val actionError = remember { mutableStateOf<Int?>(null) }
    // Full-size image of the page being viewed; while it is non-null the second dialog is shown.
    val opened = remember { mutableStateOf<ImageBitmap?>(null) }
    // Pages reload whenever the record or the revision changes.
    val pages by produceState(emptyList<Pair<RecordPage, ImageBitmap?>>(), row.record.id, revision) {
        // Until the first load finishes the list is empty, so the no-pages hint shows briefly.
        // Each entry pairs a page with a thumbnail that may be null.
        value = withContext(Dispatchers.IO) { loadRecordPages(store, row) }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(row.record.title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                actionError.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                if (pages.isEmpty()) Hint(stringResource(R.string.pages_none))
                pages.forEach { (page, image) ->
                    // Tapping a row opens the full page.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { openPage(scope, store, actionError, opened, page) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PageThumb(image)
                        Text(
                            stringResource(R.string.pages_page, page.pageNo),
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 12.dp)
                        )
                        // Removal goes to the store by page id. The list here reloads only when
                        // revision or the record id changes, so onChanged is how the caller gets
                        // it refreshed.
                        TextButton(onClick = {
                            writeRecord(scope, onChanged, actionError) { store.recordPages.remove(page.id) }
                        }) { Text(stringResource(R.string.value_remove)) }
                    }
                }
                Hint(stringResource(R.string.pages_add_hint))
                // Captured pages are added to this record at once instead of being held for a
                // form.
                PageCaptureButtons(
                    enabled = true,
                    onPages = { pages ->
                        writeRecord(scope, onChanged, actionError) { store.recordPages.add(row.record.id, pages) }
                    },
                    onError = { actionError.value = R.string.photo_failed }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.scan_close)) }
        }
    )

    // Full-size view of the opened page.
    opened.value?.let { image ->
        AlertDialog(
            onDismissRequest = { opened.value = null },
            confirmButton = {
                TextButton(onClick = { opened.value = null }) {
                    Text(stringResource(R.string.scan_close))
                }
            },
            text = {
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
            }
        )
    }
}

/** Run a store change off the main thread, then report success or show an error. */
private fun writeRecord(
    scope: CoroutineScope,
    onChanged: () -> Unit,
    actionError: MutableState<Int?>,
    action: () -> Unit
) {
    // On false the shared error text is set, and onChanged runs only after a successful save.
    scope.launch {
        val saved = withContext(Dispatchers.IO) { savePages(action) }
        if (saved) onChanged() else actionError.value = R.string.photo_failed
    }
}

/** Load a page's full image off the main thread; a missing image shows a message instead. */
private fun openPage(
    scope: CoroutineScope,
    store: AssetlogStore,
    actionError: MutableState<Int?>,
    opened: MutableState<ImageBitmap?>,
    page: RecordPage
) {
    // A null image is shown as the pages_not_here message; the full-page dialog opens only on
    // success.
    scope.launch {
        val image = withContext(Dispatchers.IO) { loadPageImage(store, page) }
        if (image != null) opened.value = image else actionError.value = R.string.pages_not_here
    }
}

/** Fixed-size page thumbnail; shows an ellipsis when no image could be loaded. */
@Composable
private fun PageThumb(image: ImageBitmap?, modifier: Modifier = Modifier) {
    // The box is clipped to rounded corners and the image is cropped to fill 48 by 64 dp, so pages
    // of any aspect ratio line up in a row.
    Box(
        modifier = modifier
            .size(48.dp, 64.dp)
            .clip(RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center
    ) {
        if (image != null) {
            Image(
                image,
                null,
                modifier = Modifier.size(48.dp, 64.dp),
                contentScale = ContentScale.Crop
            )
        } else {
            Text("…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The Activity behind [context], unwrapping context wrappers; null when there is none. */
fun findActivity(context: Context): Activity? {
    var current: Context? = context
    // Activity is itself a ContextWrapper, so it is tested inside the loop. The walk ends at the
    // first context that is not a wrapper and then returns null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
