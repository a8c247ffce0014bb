/*
 * Reads and writes photo rows in asset_photos. Each read is a private inner Query subclass that
 * keeps its arguments, binds them when run, skips rows whose deleted_at is set, and registers
 * listeners on the "asset_photos" table name. Each write runs one statement and then calls
 * notifyQueries with that name, so any read a caller is observing re-runs after an insert, an
 * image replacement or a tombstone. The list read carries only ids and kinds, and image bytes come
 * from the by-id, by-kind or thumbnail reads. Timestamps and hlc values are passed in by callers
 * and stored as given.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, so callers can wrap several of these writes in transaction { }, and the
 * table notifications are then held until the transaction ends.
 */
public class PhotosQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Ids and kinds only, oldest first; the image bytes are read one photo at a time.
   */
  public fun <T : Any> photosForAsset(asset_id: String, mapper: (
    id: String,
    asset_id: String,
    kind: String,
  ) -> T): Query<T> = PhotosForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Builds PhotosForAsset from the same three columns; a NULL in any of them makes the !! in the
   * generic mapper throw.
   */
  public fun photosForAsset(asset_id: String): Query<PhotosForAsset> = photosForAsset(asset_id) { id, asset_id_, kind ->
    PhotosForAsset(
      id,
      asset_id_,
      kind
    )
  }

  /**
   * The newest live photo of the kind, so a kind with several photos (extras) still gives one.
   */
  public fun photoImage(asset_id: String, kind: String): Query<ByteArray> = PhotoImageQuery(asset_id, kind) { cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * Gives no row for an unknown or tombstoned id, so executeAsOneOrNull returns null in both
   * cases.
   */
  public fun imageById(id: String): Query<ByteArray> = ImageByIdQuery(id) { cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * When a photo has no thumbnail (stored without one, or from before step 6), the full image is
   * returned in its place.
   */
  public fun thumbnailById(id: String): Query<ByteArray> = ThumbnailByIdQuery(id) { cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * Adds a live row; deleted_at is not in the column list. A null thumbnail is stored as NULL, and
   * thumbnailById then returns the full image for this photo.
   */
  public fun insertPhoto(
    id: String,
    asset_id: String,
    kind: String,
    mime_type: String,
    image: ByteArray,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    thumbnail: ByteArray?,
  ): QueryResult<Long> {
    // The driver's result is the count of rows changed, and it is returned to the caller
    // unchanged. The same identifier is given to notifyQueries below.
    val result = driver.execute(836365514, """
        |INSERT INTO asset_photos(id, asset_id, kind, mime_type, image, created_at, updated_at, updated_hlc, thumbnail)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Binds are positional from 0 and must follow the placeholder order in the INSERT: nine
          // placeholders, nine binds.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, asset_id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, mime_type)
          bindBytes(parameterIndex++, image)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindBytes(parameterIndex++, thumbnail)
        }
    // Every read here listens on "asset_photos", so this wakes all of them, whatever asset the new
    // photo belongs to.
    notifyQueries(836365514) { emit ->
      emit("asset_photos")
    }
    return result
  }

  /**
   * Sets image and thumbnail together. A null thumbnail clears the stored one, and thumbnailById
   * then falls back to the new image. A result of 0 means no row had the id.
   */
  public fun replaceImage(
    image: ByteArray,
    thumbnail: ByteArray?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-58934442, """UPDATE asset_photos SET image = ?, thumbnail = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 5) {
          var parameterIndex = 0
          bindBytes(parameterIndex++, image)
          bindBytes(parameterIndex++, thumbnail)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-58934442) { emit ->
      emit("asset_photos")
    }
    return result
  }

  /**
   * The caller passes blank image bytes: image is NOT NULL, and a tombstone keeps no picture.
   */
  public fun tombstonePhoto(
    image: ByteArray,
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // thumbnail is cleared as a literal NULL in the SQL, so only five values are bound. deleted_at
    // is stored as passed, and the reads hide the row only when it is non-null.
    val result = driver.execute(-1471996244, """UPDATE asset_photos SET image = ?, thumbnail = NULL, deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 5) {
          var parameterIndex = 0
          bindBytes(parameterIndex++, image)
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1471996244) { emit ->
      emit("asset_photos")
    }
    return result
  }

  /**
   * Holds asset_id so each re-run after a notification binds the same value.
   */
  private inner class PhotosForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_photos", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_photos", listener = listener)
    }

    /**
     * id comes after created_at so photos with the same created_at text keep a fixed order between
     * runs; both are compared as text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1685793751, """SELECT id, asset_id, kind FROM asset_photos WHERE asset_id = ? AND deleted_at IS NULL ORDER BY created_at, id""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, asset_id)
    }

    override fun toString(): String = "Photos.sq:photosForAsset"
  }

  private inner class PhotoImageQuery<out T : Any>(
    public val asset_id: String,
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_photos", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_photos", listener = listener)
    }

    /**
     * For two live photos of one kind created at different times, DESC with LIMIT 1 returns the
     * later one. A tombstoned newer photo is skipped first by the deleted_at filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1605732776, """SELECT image FROM asset_photos WHERE asset_id = ? AND kind = ? AND deleted_at IS NULL ORDER BY created_at DESC LIMIT 1""", mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, asset_id)
      bindString(parameterIndex++, kind)
    }

    override fun toString(): String = "Photos.sq:photoImage"
  }

  private inner class ImageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_photos", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_photos", listener = listener)
    }

    /**
     * Only live rows are read, so a tombstoned photo gives no row here even though tombstonePhoto
     * leaves bytes in image.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-359257634, """SELECT image FROM asset_photos WHERE id = ? AND deleted_at IS NULL""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Photos.sq:imageById"
  }

  private inner class ThumbnailByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_photos", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_photos", listener = listener)
    }

    /**
     * COALESCE yields thumbnail when it is non-null and image otherwise, aliased back to thumbnail
     * so the column keeps one name whichever source it came from.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-775016337, """SELECT COALESCE(thumbnail, image) AS thumbnail FROM asset_photos WHERE id = ? AND deleted_at IS NULL""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Photos.sq:thumbnailById"
  }
}
