package au.solraro.assetlog.android

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.scan.FillField
import au.solraro.assetlog.scan.FormFields
import au.solraro.assetlog.scan.GeminiScan
import au.solraro.assetlog.scan.PhotoFill
import au.solraro.assetlog.scan.ScanFailed
import au.solraro.assetlog.scan.ScanFailure
import au.solraro.assetlog.scan.ScanRetry
import au.solraro.assetlog.scan.ScanSucceeded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Attach a photo: take one with the camera, or pick an existing one from the
 * library. Either way the image is attached to the asset (shown in its gallery)
 * **and** read on the phone for a few prefills.
 *
 * The camera button uses the app's own viewfinder ([rememberAppCamera], with the
 * system camera kept as a fallback path); the library button uses the system
 * picker. Reading the photo's text and sending it to the model each run off the
 * main thread, and the status line says what stage is underway.
 *
 * Whatever the read returns is dropped into [FormFields] as drafts via
 * [PhotoFill].
 */
@Composable
fun PhotoFillButton(
    store: AssetlogStore,
    keys: GeminiKeyStore,
    current: FormFields,
    onFill: (FormFields) -> Unit,
    onPhoto: (FilledFromPhoto) -> Unit,
) {
    val context = LocalContext.current

    // Scope for reading and identifying the photo.
    val scope = rememberCoroutineScope()
    // Read through this state inside the coroutine so each fill starts from the form as it is
    // then. Edits made while the scan runs are kept instead of being overwritten by the snapshot
    // taken at launch.
    val fields = rememberUpdatedState(current)
    var status by remember { mutableStateOf<FillStatus?>(null) }
    // Free scans work without a key, so a missing key alone does not mean
    // "text only".
    val aiAvailable = remember {
        // Remembered with no key, so this is worked out once while the button stays composed. A
        // key saved later does not change the hint until then.
        keys.get() != null || GeminiScan.freeScansAvailable
    }
    val busy = status is FillStatus.Reading || status is FillStatus.Identifying

    var failedCamera by remember { mutableStateOf(false) }

    /** Read whatever came back. Everything slow runs off the main thread, on
     *  the IO dispatcher; the send reports each backoff second so the
     *  status line visibly counts down. The text pass is best-effort — if it
     *  fails, the identify alone still runs. */
    fun use(photo: Bitmap) {
        // Set before launching so the buttons disable at once, not after the coroutine first
        // suspends.
        status = FillStatus.Reading
        scope.launch {
            val read = withContext(Dispatchers.IO) {
                try {
                    // A text-read failure gives an empty strip and reading carries on. A failure
                    // in the JPEG or thumbnail step lands in the outer catch and marks the whole
                    // read failed.
                    val strip = runCatching { PhotoText.readInOrder(photo) }
                        .getOrElse { e ->
                            Log.e("assetlog", "Reading the photo's text failed", e)
                            emptyList()
                        }
                    Triple(strip, PhotoProcessing.toJpeg(photo),
                        PhotoProcessing.thumbnail(photo))
                } catch (e: Throwable) {
                    Log.e("assetlog", "Could not read the photo", e)
                    null
                }
            }
            if (read == null) { status = FillStatus.Failed; return@launch }
            val (strip, jpeg, thumb) = read
            // The photo is attached before the model is asked, so it stays on the asset even if
            // identify fails. It is reported again with the scan once one succeeds.
            onPhoto(FilledFromPhoto(jpeg, thumb, null))

            // Text first: the label lines are prefilled before the model answers.
            val label = PhotoFill.readLabel(strip)
            var drafts = PhotoFill.fill(fields.value, label, null)
            onFill(drafts.fields)

            var attempt = 1
            while (true) {
                status = FillStatus.Identifying(attempt = attempt, retryInSeconds = null)
                val result = withContext(Dispatchers.IO) {
                    // A crash in here must be reported, not left with the
                    // status stuck on "identifying".
                    try {
                        GeminiScanner.identify(store, keys, jpeg)
                    } catch (e: Throwable) {
                        Log.e("assetlog", "Identify crashed", e)
                        // A null message still yields some detail text.
                        ScanFailed(ScanFailure.SERVICE, e.message ?: "Scan failed")
                    }
                }
                // Only a ScanFailed that ScanRetry gives a delay for is retried. Success, or a
                // failure with no delay, falls through to the final status. The loop has no cap of
                // its own, so ScanRetry decides when retries stop.
                val failure = result as? ScanFailed
                val pause = failure?.let { ScanRetry.delaySeconds(it, attempt) }
                if (pause != null) {
                    var left = pause
                    while (left > 0) {
                        // The wait shows the attempt about to run, so attempt 1 failing with a
                        // pause of 3 shows "attempt 2" at 3, 2, then 1 second, and attempt 2 then
                        // runs.
                        status = FillStatus.Identifying(attempt + 1, left)
                        delay(1_000)
                        left--
                    }
                    attempt++
                    continue
                }
                val scan = result as? ScanSucceeded
                if (scan != null) {
                    // The earlier drafts are passed back in, so the second fill builds on the
                    // label-only result.
                    drafts = PhotoFill.fill(fields.value, label, scan.scan, drafts)
                    onFill(drafts.fields)
                    onPhoto(FilledFromPhoto(jpeg, thumb, scan.scan))
                }
                // A null result from identify marks the outcome as text-only, which shows the
                // "text only" hint below.
                status = FillStatus.Done(drafts.filled, result as? ScanFailed, result != null)
                // Leaves both the retry loop and the coroutine.
                return@launch
            }
        }
    }

    /** Decodes the photo off the main thread, then reads it. */
    fun load(decode: () -> Bitmap?) {
        status = FillStatus.Reading
        scope.launch {
            val photo = withContext(Dispatchers.IO) {
                try { decode() } catch (e: Throwable) {
                    Log.e("assetlog", "Could not read the photo", e)
                    null
                }
            }
            if (photo != null) use(photo) else status = FillStatus.Failed
        }
    }

    // Fallback path: the system camera app takes the photo into the capture
    // URI, and it is decoded upright.
    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        if (saved) load { PhotoProcessing.decodeUpright(context, PhotoProcessing.captureUri(context), 2048) }
    }

    // Library path — the system picker.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // A corrupt or undecodable image would otherwise throw out of the
            // decoder onto the main thread and crash — report it instead.
            load { PhotoProcessing.decodeUpright(context, uri, 2048) }
        }
    }

    // The app's own camera; its photo comes back as a Bitmap and runs the
    // same attach and read path.
    val takePhotoApp = rememberAppCamera(
        ::use,
        onSystemCamera = {
            try {
                // The decode in takePhoto's callback reads back from captureUri, so both calls
                // must name the same file.
                takePhoto.launch(PhotoProcessing.captureUri(context))
            } catch (e: ActivityNotFoundException) {
                // A device with no camera app gets a message instead of a crash.
                Log.e("assetlog", "No camera app", e)
                // Shown below the status line until the camera button is pressed again.
                failedCamera = true
            }
        },
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Clears an earlier camera failure before trying again.
            Button(
                onClick = {
                    failedCamera = false
                    takePhotoApp()
                },
                modifier = Modifier.weight(1f),
                // Re-entry while one of these is running would just decode and
                // send the same photo twice.
                enabled = !busy,
            ) {
                Text(stringResource(R.string.photo_take))
            }
            OutlinedButton(
                onClick = {
                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                enabled = !busy,
            ) {
                Text(stringResource(R.string.photo_choose))
            }
        }
        // Binding status to a local val lets the is-checks smart-cast. The delegated state
        // property itself cannot be smart-cast.
        when (val current = status) {
            null -> Hint(
                stringResource(
                    if (aiAvailable) R.string.photo_fill_hint else R.string.photo_fill_hint_no_ai
                )
            )
            FillStatus.Reading -> Working(stringResource(R.string.photo_fill_reading))
            is FillStatus.Identifying -> Working(
                when {
                    current.retryInSeconds != null -> stringResource(
                        R.string.scan_retry_wait, current.retryInSeconds, current.attempt, ScanRetry.MAX_ATTEMPTS,
                    )
                    current.attempt > 1 -> stringResource(R.string.scan_retrying, current.attempt, ScanRetry.MAX_ATTEMPTS)
                    else -> stringResource(R.string.photo_fill_identifying)
                }
            )
            is FillStatus.Done -> {
                // An attached photo with nothing prefilled is still shown as an error.
                if (current.filled.isEmpty()) {
                    Text(
                        stringResource(R.string.photo_fill_nothing),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    val names = current.filled.map { stringResource(fillLabel(it)) }
                    Text(stringResource(R.string.photo_fill_filled, names.joinToString(", ")))
                }
                // Why the model could not read the photo.
                current.failure?.let { failure ->
                    Text(
                        stringResource(scanFailureMessage(failure.reason)),
                        color = MaterialTheme.colorScheme.error,
                    )
                    // A blank detail adds nothing to the reason above, so it is left out.
                    failure.detail.takeIf { it.isNotBlank() }?.let { Hint(it) }
                }
                // When no model answered, say the result came from the text only.
                if (!current.aiAvailable) Hint(stringResource(R.string.photo_fill_text_only))
            }
            FillStatus.Failed -> {
                Text(
                    stringResource(R.string.photo_fill_unreadable),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        if (failedCamera) {
            Text(
                stringResource(R.string.photo_failed),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** The progress line shown while the photo is being read or the model called. */
@Composable
internal fun Working(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp))
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/** Name for a prefilled field, for the "Filled: ..." line. */
private fun fillLabel(field: FillField): Int = when (field) {
    // The when has no else, so a new FillField will not compile until it gets a label here.
    FillField.NAME -> R.string.photo_fill_field_name
    FillField.CATEGORY -> R.string.field_category
    FillField.MAKE -> R.string.field_make
    FillField.MODEL -> R.string.field_model
    FillField.SERIAL_NUMBER -> R.string.field_serial
    FillField.YEAR -> R.string.field_year
    FillField.NOTES -> R.string.field_notes
}
