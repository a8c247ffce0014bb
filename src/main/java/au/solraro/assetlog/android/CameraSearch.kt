/*
 * A toolbar button that finds an asset either by scanning its QR tag or by matching a photo
 * against the assets' photos. One CameraSearchState value decides which dialog is showing: null
 * shows none, Matching shows a wait dialog, Message shows a note, Matches shows a list of
 * candidates, and Odometer offers a reading. Tag text is checked with TagUrl.codeIn and then
 * looked up in the store on the IO dispatcher. Photos from the app camera go to
 * matchCameraSearchPhoto, while system camera and library photos are passed with the same state
 * holder to their own helpers. Choosing a match goes through pick, which may show the Odometer
 * state before the asset opens.
 */
package au.solraro.assetlog.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import au.solraro.assetlog.core.ShortCode
import au.solraro.assetlog.core.TagUrl
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.photo.OdometerText
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

/**
 * Search button: scan an asset tag's QR code, or match a photo (taken with the
 * camera or picked from the library) against the assets' photos.
 *
 * @param onOpen call with the chosen asset's id to open it.
 * @param onLocation call with a scanned Location's path to open it.
 */
@Composable
fun CameraSearchButton(
    store: AssetlogStore,
    assets: List<Asset>,
    onOpen: (String) -> Unit,
    onLocation: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Whether the source menu is open.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    // The state is kept as a MutableState object, not only a delegated var, so that helpers
    // outside this composable can be handed the holder and write to it directly. The state var
    // below reads and writes the same holder.
    val stateHolder = remember { mutableStateOf<CameraSearchState?>(null) }
    var state by stateHolder

    // The strings are resolved here during composition because stringResource is composable and
    // cannot be called from the scanner listeners or coroutines that use these messages.
    val notOurs = stringResource(R.string.tag_scan_not_ours, "LogKeeper")
    val scanFailed = stringResource(R.string.tag_scan_failed)
    val noPhotos = stringResource(R.string.photo_match_no_photos)
    val matchFailed = stringResource(R.string.photo_match_failed)
    val unknownTag = stringResource(R.string.tag_scan_unknown)

    fun onTagText(text: String?) {
        // A null rawValue, or text that TagUrl.codeIn finds no code in, ends with the not-ours
        // message and starts no coroutine.
        val code = text?.let { TagUrl.codeIn(it) }
        if (code == null) {
            state = CameraSearchState.Message(notOurs)
            return
        }
        scope.launch {
            // The lookup runs on the IO dispatcher and returns a pair that is split into an asset
            // and a location.
            val (asset, location) = withContext(Dispatchers.IO) { findTagTarget(store, code) }
            when {
                // If both are found, the asset wins and the location is ignored. If neither is
                // found, the message is the unknownTag template with ShortCode.display(code)
                // filled in.
                asset != null -> onOpen(asset.id)
                location != null -> onLocation(location.path)
                else -> state = CameraSearchState.Message(String.format(unknownTag, ShortCode.display(code)))
            }
        }
    }

    fun scanTag() {
        // The scanner only accepts QR codes. Its Task reports the result through the success or
        // failure listener.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(context, options).startScan()
            .addOnSuccessListener { barcode -> onTagText(barcode.rawValue) }
            .addOnFailureListener { error ->
                Log.e("assetlog", "QR scanner failed", error)
                // A scanner failure is logged and then shown as the generic scan-failed message.
                state = CameraSearchState.Message(scanFailed)
            }
    }

    // This is a short form so that the camera callback below only has to pass the bitmap.
    fun match(photo: Bitmap) =
        matchCameraSearchPhoto(scope, stateHolder, context, store, assets, noPhotos, matchFailed, photo)

    // TakePicture reports false when no picture was saved, and that case leaves the state
    // unchanged.
    val systemCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (!saved) return@rememberLauncherForActivityResult   // cancelled
        // Loads the picture from the same PhotoProcessing.captureUri that was used to launch the
        // camera; an image that cannot be loaded is reported as a failed match.
        scope.launch { captureAndMatch(matchFailed, context, scope, stateHolder, store, assets, noPhotos) }
    }
    val library = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { matchLibraryPhoto(matchFailed, context, uri, scope, stateHolder, store, assets, noPhotos) }
    }
    // The app's own camera hands back a Bitmap that is matched directly. The onSystemCamera path
    // starts the system camera, which writes to PhotoProcessing.captureUri.
    val takePhoto = rememberAppCamera(
        onPhoto = { bitmap -> match(bitmap) },
        onSystemCamera = {
            try {
                systemCamera.launch(PhotoProcessing.captureUri(context))
            } catch (error: ActivityNotFoundException) {
                Log.e("assetlog", "No camera app", error)
                state = CameraSearchState.Message(matchFailed)
            }
        },
    )

    Box {
        // The icon opens a menu of the three ways to search.
        val searchLabel = stringResource(R.string.camera_search)
        // The label goes on the button, and the glyph's semantics are cleared, so a screen reader
        // announces the button only once.
        IconButton(onClick = { menuOpen = true }, modifier = Modifier.semantics { contentDescription = searchLabel }) {
            BrandGlyph(BrandGlyph.ClipSearch, size = 16.dp,
                modifier = Modifier.clearAndSetSemantics { })
        }
        // Each menu item closes the menu before it starts its action, so the menu is not left open
        // behind the scanner, camera or picker.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                onClick = { menuOpen = false; scanTag() },
                text = {
                    BrandedMenuRow(stringResource(R.string.camera_search_tag), BrandGlyph.Tag, glyphSize = 16.dp)
                },
            )
            DropdownMenuItem(
                onClick = { menuOpen = false; takePhoto() },
                text = {
                    BrandedMenuRow(stringResource(R.string.camera_search_photo), BrandGlyph.Shoot, glyphSize = 16.dp)
                },
            )
            DropdownMenuItem(
                onClick = {
                    menuOpen = false
                    library.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                },
                text = {
                    BrandedMenuRow(stringResource(R.string.camera_search_library), BrandGlyph.Library, glyphSize = 16.dp)
                },
            )
        }
    }

    when (val current = state) {
        null -> Unit
        // The no-op dismiss and the empty confirm button leave no way out. The dialog goes away
        // only when the matching coroutine replaces the state.
        CameraSearchState.Matching -> AlertDialog(
            onDismissRequest = {},   // not cancellable while it's working
            text = { Text(stringResource(R.string.photo_match_working)) },
            confirmButton = {},
        )
        is CameraSearchState.Message -> AlertDialog(
            onDismissRequest = { state = null },
            text = { Text(current.text) },
            confirmButton = { TextButton(onClick = { state = null }) { Text(stringResource(android.R.string.ok)) } },
        )
        is CameraSearchState.Matches -> {
            AlertDialog(
                onDismissRequest = { state = null },
                title = { MotifTitle(Motif.Search, text = stringResource(R.string.photo_match_title)) },
                text = {
                    if (current.assets.isEmpty()) {
                        // This case means matching succeeded but no score pointed to an asset in
                        // the list.
                        Text(stringResource(R.string.photo_match_none))
                    } else {
                        Column {
                            for (asset in current.assets) {
                                // Category and location label are joined with a dot, skipping
                                // nulls. When both are null the string is empty and the row has no
                                // second line.
                                val sub = listOfNotNull(asset.category, asset.locationLabel).joinToString(" · ")
                                ListItem(
                                    headlineContent = { Text(asset.name) },
                                    supportingContent = if (sub.isEmpty()) null else { { Text(sub) } },
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // pick gets a setter lambda instead of the holder. It also
                                        // gets the photo's kept reading lines, so that picking an
                                        // asset can offer a reading first.
                                        pick(onOpen, scope, { state = it }, store, asset, current.lines)
                                    },
                                )
                            }
                            Text(
                                stringResource(
                                    when {
                                        // The note depends on whether any reading lines survived
                                        // the odometer check in matchCameraSearchPhoto.
                                        current.lines.isEmpty() -> R.string.photo_match_no_reading
                                        else -> R.string.photo_match_odometer_note
                                    },
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                            Text(
                                stringResource(R.string.photo_match_note),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { state = null }) { Text(stringResource(android.R.string.cancel)) } },
            )
        }
        is CameraSearchState.Odometer -> PhotoReadingDialog(
            store = store,
            assetName = current.asset.name,
            meter = current.meter,
            suggested = current.readings,
            onSaved = { saved ->
                state = null
                if (saved) {
                    // A save that reports false closes the dialog without opening the asset, while
                    // dismissing the dialog still opens it.
                    onOpen(current.asset.id)
                }
            },
            onDismiss = {
                state = null
                onOpen(current.asset.id)
            },
        )
    }
}

/**
 * Opens the chosen asset, or, when the photo had reading lines and the asset
 * has a meter to record them against, offers that reading first.
 */
private fun pick(
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    setState: (CameraSearchState?) -> Unit,
    store: AssetlogStore,
    asset: Asset,
    lines: List<String>,
) {
    // With no reading lines there is nothing to offer, so the dialog closes and the asset opens at
    // once.
    if (lines.isEmpty()) {
        setState(null)
        onOpen(asset.id)
        return
    }
    scope.launch {
        // Only the asset's odometer is offered. An asset without one opens directly.
        val offer = withContext(Dispatchers.IO) { odometerOffer(store, asset, lines) }
        if (offer == null) {
            setState(null)
            onOpen(asset.id)
        } else {
            // The state changes from Matches to Odometer, which replaces the list dialog with
            // PhotoReadingDialog.
            setState(CameraSearchState.Odometer(asset, offer.first, offer.second))
        }
    }
}

/**
 * Scores the assets' photos against [photo] and reads its text, then shows the matches in [state]
 * (or [noPhotos] when no asset has a photo, or [matchFailed] when scoring failed).
 */
internal fun matchCameraSearchPhoto(
    scope: CoroutineScope,
    state: MutableState<CameraSearchState?>,
    context: Context,
    store: AssetlogStore,
    assets: List<Asset>,
    noPhotos: String,
    matchFailed: String,
    photo: Bitmap,
) {
    // Matching is set before the coroutine starts, so the wait dialog appears in the same frame as
    // the photo arrives.
    state.value = CameraSearchState.Matching
    scope.launch {
        // Score the assets' photos against this one, then read the photo's
        // text; the lines are only kept when they look like a meter reading.
        val result = withContext(Dispatchers.Default) {
            // matchPhoto returns a Result. A success holding null means no asset has a photo, and
            // a failure becomes the matchFailed message.
            matchPhoto(context, store, assets, photo)
        }
        // The text is read after scoring finishes and is read even when scoring failed, though
        // that result is then discarded.
        val lines = withContext(Dispatchers.Default) { readPhotoLines(photo) }
        // The lines are kept whole only when OdometerText.candidates finds at least one candidate
        // in them. For example, three recognised lines with no candidates give an empty cue list,
        // so no reading is offered.
        val cues = if (OdometerText.candidates(lines, null).isEmpty()) emptyList() else lines
        state.value = result.fold(
            onSuccess = { scores ->
                if (scores == null) CameraSearchState.Message(noPhotos)
                else {
                    // Scores keep their order. A score whose assetId matches no asset in the list
                    // is dropped, which can leave the list empty.
                    CameraSearchState.Matches(
                        scores.mapNotNull { score -> assets.firstOrNull { it.id == score.assetId } },
                        cues,
                    )
                }
            },
            onFailure = { CameraSearchState.Message(matchFailed) },
        )
    }
}
