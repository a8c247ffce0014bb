package au.solraro.assetlog.android

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.PhotoKind
import au.solraro.assetlog.data.PhotoRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The asset's photos: the asset and spec-plate slots, then the extras and a tile to add one more.
 * An empty slot asks for a camera or library photo; a filled one opens full screen, where it can
 * be replaced or removed. Every new photo passes through the crop editor before it is stored.
 */
@Composable
fun AssetPhotos(store: AssetlogStore, assetId: String, refreshToken: Int, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tiles by produceState<List<PhotoTile>?>(null, assetId, refreshToken) {
        value = withContext(Dispatchers.IO) { loadTiles(store, assetId) }
    }
    // The slot a source is being chosen for, the slot the next photo goes to, the photo waiting in
    // the crop editor and the photo shown full screen.
    var choosing by remember { mutableStateOf<PhotoTile?>(null) }
    var target by remember { mutableStateOf<PhotoTile?>(null) }
    var pending by remember { mutableStateOf<Bitmap?>(null) }
    var viewing by remember { mutableStateOf<PhotoTile?>(null) }
    var failed by remember { mutableStateOf(false) }

    fun write(action: () -> Unit) {
        scope.launch {
            if (withContext(Dispatchers.IO) { writePhoto(action) }) onChanged() else failed = true
        }
    }

    fun readPicked(uri: android.net.Uri) {
        scope.launch {
            val photo = withContext(Dispatchers.IO) { readUprightPhoto(context, uri) }
            if (photo == null) failed = true else pending = photo
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) readPicked(uri)
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) readPicked(PhotoProcessing.captureUri(context))
    }
    val camera = rememberAppCamera(
        onPhoto = { pending = it },
        onSystemCamera = {
            try {
                takePicture.launch(PhotoProcessing.captureUri(context))
            } catch (e: ActivityNotFoundException) {
                Log.e("assetlog", "No camera app", e)
                failed = true
            }
        },
    )

    val list = tiles ?: return
    val extras = list.count { it.kind == PhotoKind.EXTRA }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            list.forEach { tile ->
                PhotoTileBox(tile.thumbnail, kindLabel(tile.kind), emptyLabel(tile.kind)) {
                    if (tile.photoId == null) choosing = tile else viewing = tile
                }
            }
            if (extras < PhotoRepository.MAX_EXTRAS) {
                PhotoTileBox(null, stringResource(R.string.photo_more), stringResource(R.string.photo_more_add)) {
                    choosing = PhotoTile(slotKey(PhotoKind.EXTRA, null), PhotoKind.EXTRA, null, null)
                }
            }
        }
        Text(
            stringResource(if (failed) R.string.photo_failed else R.string.photo_tap_hint),
            color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    choosing?.let { tile ->
        AlertDialog(
            onDismissRequest = { choosing = null },
            title = { Text(kindLabel(tile.kind)) },
            confirmButton = {
                TextButton(onClick = {
                    choosing = null
                    target = tile
                    failed = false
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text(stringResource(R.string.photo_choose_photo)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    choosing = null
                    target = tile
                    failed = false
                    camera()
                }) { Text(stringResource(R.string.photo_take)) }
            },
        )
    }

    pending?.let { photo ->
        PhotoCropDialog(photo) { cropped ->
            pending = null
            val tile = target
            if (cropped != null && tile != null) {
                write {
                    val jpeg = PhotoProcessing.toJpeg(cropped)
                    val thumbnail = PhotoProcessing.thumbnail(cropped)
                    when {
                        // A replaced photo keeps its place (and its id).
                        tile.photoId != null -> store.photos.replacePhoto(tile.photoId, jpeg, thumbnail)
                        tile.kind == PhotoKind.EXTRA -> store.photos.addPhoto(assetId, jpeg, thumbnail)
                        else -> store.photos.setPhoto(assetId, tile.kind, jpeg, thumbnail)
                    }
                }
            }
        }
    }

    viewing?.let { tile ->
        FullScreenPhoto(
            store = store,
            tile = tile,
            label = kindLabel(tile.kind),
            onClose = { viewing = null },
            onReplace = { viewing = null; choosing = tile },
            onRemove = {
                viewing = null
                tile.photoId?.let { id -> write { store.photos.remove(id) } }
            },
        )
    }
}

@Composable
private fun kindLabel(kind: PhotoKind): String = stringResource(
    when (kind) {
        PhotoKind.ASSET -> R.string.photo_asset
        PhotoKind.SPEC_PLATE -> R.string.photo_spec_plate
        PhotoKind.EXTRA -> R.string.photo_extra
    },
)

@Composable
private fun emptyLabel(kind: PhotoKind): String = stringResource(
    when (kind) {
        PhotoKind.ASSET -> R.string.photo_add
        PhotoKind.SPEC_PLATE -> R.string.photo_spec_plate_add
        PhotoKind.EXTRA -> R.string.photo_more_add
    },
)

/** A square tile: the thumbnail when there is one, else a plain box with [emptyText]. */
@Composable
private fun PhotoTileBox(thumbnail: ImageBitmap?, label: String, emptyText: String, onClick: () -> Unit) {
    val action = stringResource(if (thumbnail == null) R.string.photo_add_action else R.string.photo_view_action)
    Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClickLabel = action, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (thumbnail != null) {
                Image(thumbnail, contentDescription = label, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            } else {
                Text(
                    emptyText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(4.dp),
                )
            }
        }
        Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** The stored photo full screen; a drag down closes it. */
@Composable
private fun FullScreenPhoto(
    store: AssetlogStore,
    tile: PhotoTile,
    label: String,
    onClose: () -> Unit,
    onReplace: () -> Unit,
    onRemove: () -> Unit,
) {
    val image by produceState<ImageBitmap?>(tile.thumbnail, tile.photoId) {
        tile.photoId?.let { id -> withContext(Dispatchers.IO) { openPhoto(store, id) } }?.let { value = it }
    }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val closeDistance = with(LocalDensity.current) { 120.dp.toPx() }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .pointerInput(Unit, FullScreenPhotoDrag(closeDistance, onClose, dragOffset)),
                ) {
                    image?.let {
                        Image(
                            it,
                            contentDescription = label,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize().offset { IntOffset(0, dragOffset.floatValue.roundToInt()) },
                        )
                    }
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = onRemove) { Text(stringResource(R.string.photo_remove)) }
                    TextButton(onClick = onReplace) { Text(stringResource(R.string.photo_change_action)) }
                    TextButton(onClick = onClose) { Text(stringResource(R.string.back)) }
                }
            }
        }
    }
}
