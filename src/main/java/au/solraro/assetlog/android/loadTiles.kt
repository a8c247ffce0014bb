package au.solraro.assetlog.android

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.data.PhotoKind
import au.solraro.assetlog.data.PhotoRef

/** Loads photo tiles for an asset: one per fixed slot (filled or not), then one per extra. */
suspend fun loadTiles(store: AssetlogStore, assetId: String): List<PhotoTile>? = runCatching {
    val photos = store.photos.photos(assetId)
    // Both fixed slots always appear, in this order, even when empty; only the first photo of each
    // kind fills a slot.
    val fixed = listOf(PhotoKind.ASSET, PhotoKind.SPEC_PLATE)
        .map { kind ->
            val ref = photos.firstOrNull { it.kind == kind }
            PhotoTile(
                slotKey(kind, null),
                kind,
                ref?.id,
                loadThumbnail(store, ref),
            )
        }
    // Extras keep store order and are keyed with their own id.
    val extras = photos.filter { it.kind == PhotoKind.EXTRA }.map { ref ->
        PhotoTile(
            slotKey(ref.kind, ref.id),
            ref.kind,
            ref.id,
            loadThumbnail(store, ref),
        )
    }
    // One failing thumbnail load discards every tile, returning null.
    fixed + extras
}.onFailure { Log.e("assetlog", "Could not load photos", it) }.getOrNull()

private fun loadThumbnail(store: AssetlogStore, ref: PhotoRef?): ImageBitmap? =
    ref?.let { store.photos.thumbnail(it.id) }?.let { decode(it) }

/** One photo slot of an asset: a fixed slot (filled or empty) or an extra photo. */
data class PhotoTile(val key: String, val kind: PhotoKind, val photoId: String?, val thumbnail: ImageBitmap?)

/** A fixed slot is keyed by its kind alone; an extra by its own id. */
fun slotKey(kind: PhotoKind, id: String?): String = if (id == null) kind.name else "${kind.name}/$id"

/** JPEG bytes as an image; null when they don't decode. */
fun decode(bytes: ByteArray): ImageBitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
