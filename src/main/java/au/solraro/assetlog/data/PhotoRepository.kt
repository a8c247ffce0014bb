package au.solraro.assetlog.data

import au.solraro.assetlog.core.Ids

/**
 * Photos: JPEG bytes stored in SQLite, at most one photo per non-extra [PhotoKind] on an
 * asset plus up to [MAX_EXTRAS] extras. Full images and small thumbnails are read
 * separately. Every change goes through [ChangeWriter]; removal is soft (a tombstone).
 */
class PhotoRepository(private val store: AssetlogStore) {
    private val q = store.database.photosQueries

    /**
     * Sets the asset's photo of [kind]: existing photos of that kind are removed and the
     * new one is inserted in the same write.
     *
     * @throws IllegalArgumentException for [PhotoKind.EXTRA] (use [addPhoto]), non-JPEG
     *   or oversized images, or an unknown asset.
     */
    fun setPhoto(assetId: String, kind: PhotoKind, jpeg: ByteArray, thumbnail: ByteArray? = null) {
        // EXTRA is refused because the removal step below would tombstone every extra and skip the
        // MAX_EXTRAS count.
        require(kind != PhotoKind.EXTRA) { "Use addPhoto for extra photos" }
        // Validation runs before the write, so a rejected image records no change.
        check(jpeg, thumbnail)
        requireNotNull(store.assets.get(assetId)) { "Asset $assetId not found" }
        val now = store.nowText()
        // Removal precedes insert inside one write, so the new row is never tombstoned and the
        // kind ends with exactly one live photo.
        store.writer.write {
            removeExisting(assetId, kind, now)
            insert(assetId, kind, jpeg, thumbnail, now)
        }
    }

    /**
     * Adds an extra photo; returns its id.
     *
     * @throws IllegalArgumentException once an asset already holds [MAX_EXTRAS] extras,
     *   for non-JPEG / oversized images, or an unknown asset.
     */
    fun addPhoto(assetId: String, jpeg: ByteArray, thumbnail: ByteArray? = null): String {
        check(jpeg, thumbnail)
        requireNotNull(store.assets.get(assetId)) { "Asset $assetId not found" }
        // Counts live extras before writing; with 10 already present, the eleventh add throws.
        require(photos(assetId).count { it.kind == PhotoKind.EXTRA } < MAX_EXTRAS) {
            "An asset can have up to $MAX_EXTRAS extra photos. Remove one to add another."
        }
        val now = store.nowText()
        return store.writer.write { insert(assetId, PhotoKind.EXTRA, jpeg, thumbnail, now) }
    }

    /**
     * Replaces one photo's image in place.
     *
     * @throws IllegalArgumentException for unknown ids or non-JPEG / oversized images.
     */
    fun replacePhoto(photoId: String, jpeg: ByteArray, thumbnail: ByteArray? = null) {
        check(jpeg, thumbnail)
        requireNotNull(q.imageById(photoId).executeAsOneOrNull()) { "Photo $photoId not found" }
        val now = store.nowText()
        store.writer.write {
            // The change carries only size and timestamp, never the image bytes; its hlc is stored
            // on the row.
            val hlc = change(TABLE, photoId, ChangeOp.UPDATE, mapOf("size" to jpeg.size.toLong(), "updated_at" to now))
            q.replaceImage(jpeg, thumbnail, now, hlc, photoId)
        }
    }

    /** Removes the asset's photos of [kind], if any. Soft; recorded as a change. */
    fun removePhoto(assetId: String, kind: PhotoKind) {
        val now = store.nowText()
        store.writer.write { removeExisting(assetId, kind, now) }
    }

    /** Removes one specific photo. */
    fun remove(photoId: String) {
        val now = store.nowText()
        store.writer.write { tombstone(photoId, now) }
    }

    /** The JPEG bytes of the asset's photo of [kind], or null. */
    fun photo(assetId: String, kind: PhotoKind): ByteArray? =
        q.photoImage(assetId, kind.name).executeAsOneOrNull()

    /** The asset's photos. */
    fun photos(assetId: String): List<PhotoRef> =
        q.photosForAsset(assetId).executeAsList().map {
            // valueOf throws IllegalArgumentException if a stored kind matches no enum name.
            PhotoRef(it.id, it.asset_id, PhotoKind.valueOf(it.kind))
        }

    /** One photo's original JPEG bytes. */
    fun image(photoId: String): ByteArray? = q.imageById(photoId).executeAsOneOrNull()

    /** One photo's small thumbnail, or null. */
    fun thumbnail(photoId: String): ByteArray? = q.thumbnailById(photoId).executeAsOneOrNull()

    /** The distinct kinds the asset has photos of. */
    fun kinds(assetId: String): List<PhotoKind> = photos(assetId).map { it.kind }.distinct()

    /** Tombstones every photo of the asset. */
    internal fun ChangeWriter.Scope.removeAll(assetId: String, now: String) {
        q.photosForAsset(assetId).executeAsList().forEach { tombstone(it.id, now) }
    }

    /**
     * A null thumbnail skips only the thumbnail checks; the full image is always checked.
     */
    private fun check(jpeg: ByteArray, thumbnail: ByteArray?) {
        require(jpeg.isJpeg()) { "Photo must be a JPEG image" }
        require(jpeg.size <= MAX_BYTES) { "Photo is too large" }
        if (thumbnail != null) {
            require(thumbnail.isJpeg()) { "Thumbnail must be a JPEG image" }
            require(thumbnail.size <= MAX_THUMBNAIL_BYTES) { "Thumbnail is too large" }
        }
    }

    private fun ChangeWriter.Scope.insert(
        assetId: String, kind: PhotoKind, jpeg: ByteArray, thumbnail: ByteArray?, now: String,
    ): String {
        val id = Ids.newId()
        // The change is recorded first because insertPhoto needs the hlc it returns.
        val hlc = change(
            TABLE, id, ChangeOp.INSERT,
            mapOf(
                "asset_id" to assetId,
                "kind" to kind.name,
                "mime_type" to JPEG,
                "size" to jpeg.size.toLong(),
                "created_at" to now,
                "updated_at" to now,
            ),
        )
        q.insertPhoto(id, assetId, kind.name, JPEG, jpeg, now, now, hlc, thumbnail)
        return id
    }

    /**
     * Every live row of the kind is tombstoned, including duplicates; no rows means no changes.
     */
    private fun ChangeWriter.Scope.removeExisting(assetId: String, kind: PhotoKind, now: String) {
        q.photosForAsset(assetId).executeAsList()
            .filter { it.kind == kind.name }
            .forEach { tombstone(it.id, now) }
    }

    /** Blanks the photo's bytes in the same statement that tombstones it. */
    private fun ChangeWriter.Scope.tombstone(id: String, now: String) {
        // The DELETE change is evaluated as an argument, before tombstonePhoto runs.
        q.tombstonePhoto(byteArrayOf(), now, now, change(TABLE, id, ChangeOp.DELETE, emptyMap()), id)
    }

    companion object {
        const val JPEG = "image/jpeg"

        /** Ceiling for a full photo. */
        const val MAX_BYTES = 2_097_152 // 2 MiB

        /** Maximum number of extra photos per asset. */
        const val MAX_EXTRAS = 10

        /** Per-thumbnail ceiling. */
        const val MAX_THUMBNAIL_BYTES = 256 * 1024

        private const val TABLE = "asset_photos"
    }
}

/**
 * Checks only the first three bytes, FF D8 FF; shorter arrays return false.
 */
fun ByteArray.isJpeg(): Boolean =
    size >= 3 && this[0] == 0xFF.toByte() && this[1] == 0xD8.toByte() && this[2] == 0xFF.toByte()
