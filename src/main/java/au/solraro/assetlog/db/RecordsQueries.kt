/*
 * Reads and writes two tables, service_records and record_pages, through a SqlDriver using
 * SQLDelight's Query and TransacterImpl types. Each read returns a Query built on an inner class
 * that holds the bound argument, runs a fixed SELECT in execute and registers listeners on the
 * tables it reads. The public mapper overloads turn each cursor row into a caller-chosen type, and
 * the overloads without a mapper build Service_records, PagesForRecord or PageCountsForAsset. Each
 * write runs an INSERT or UPDATE through driver.execute and then calls notifyQueries with the
 * table it touched, which makes queries listening on that table re-run. Deletion is soft: rows get
 * deleted_at set, and most reads skip rows where it is not NULL.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Takes the driver once and passes it to TransacterImpl, whose driver is shared by every inner
 * query class, so listeners, reads and writes all go to the same database.
 */
public class RecordsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 13 follow the SELECT list in RecordByIdQuery. The !! calls sit on columns
   * the mapper types as non-null, so a NULL stored there throws NullPointerException. Nullable
   * columns pass through unchanged, and cost_minor at index 6 is read without !!, so a NULL cost
   * reaches the mapper as null.
   */
  public fun <T : Any> recordById(id: String, mapper: (
    id: String,
    asset_id: String,
    task_id: String?,
    title: String,
    completed_on: String,
    meter_reading_id: String?,
    cost_minor: Long?,
    currency_code: String,
    performed_by: String?,
    notes: String?,
    created_at: String,
    updated_hlc: String,
    deleted_at: String?,
    component_id: String?,
  ) -> T): Query<T> = RecordByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Gives an empty result both for an unknown id and for a tombstoned record, because the SELECT
   * requires deleted_at IS NULL.
   */
  public fun recordById(id: String): Query<Service_records> = recordById(id, ::Service_records)

  /**
   * Live record rows, most recently completed first.
   */
  public fun recordsForAsset(asset_id: String):
      Query<Service_records> = recordsForAsset(asset_id, ::Service_records)

  /**
   * Live record rows, most recently completed first.
   */
  public fun <T : Any> recordsForAsset(asset_id: String, mapper: (
    id: String,
    asset_id: String,
    task_id: String?,
    title: String,
    completed_on: String,
    meter_reading_id: String?,
    cost_minor: Long?,
    currency_code: String,
    performed_by: String?,
    notes: String?,
    created_at: String,
    updated_hlc: String,
    deleted_at: String?,
    component_id: String?,
  ) -> T): Query<T> = RecordsForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Rows come back in page_no order, with created_at and then id breaking ties, so two pages that
   * share a page_no still list in a fixed order.
   */
  public fun pagesForRecord(record_id: String):
      Query<PagesForRecord> = pagesForRecord(record_id, ::PagesForRecord)

  /**
   * Maps the three selected columns in SELECT order, reading page_no as a Long at index 2.
   */
  public fun <T : Any> pagesForRecord(record_id: String, mapper: (
    id: String,
    record_id: String,
    page_no: Long,
  ) -> T): Query<T> = PagesForRecordQuery(record_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Reads every page row of the record, tombstoned ones included, because this SELECT has no
   * deleted_at filter. COALESCE turns the no-rows case into 0, which keeps the !! here from
   * throwing. Example: pages 1, 2 and 3 with page 3 tombstoned give 3, and a record with no pages
   * gives 0.
   */
  public fun lastPageNo(record_id: String): Query<Long> = LastPageNoQuery(record_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns no row for a tombstoned page, so the bytes written by tombstonePage are not served
   * through this query.
   */
  public fun pageImage(id: String): Query<ByteArray> = PageImageQuery(id) { cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * Falls back to the full image when thumbnail is NULL, so a page inserted without a thumbnail
   * still yields bytes here.
   */
  public fun pageThumbnail(id: String): Query<ByteArray> = PageThumbnailQuery(id) { cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * Number of live pages per record of the asset.
   */
  public fun pageCountsForAsset(asset_id: String):
      Query<PageCountsForAsset> = pageCountsForAsset(asset_id, ::PageCountsForAsset)

  /**
   * Number of live pages per record of the asset.
   */
  public fun <T : Any> pageCountsForAsset(asset_id: String, mapper: (record_id: String, pages:
      Long) -> T): Query<T> = PageCountsForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Inserts a record without a deleted_at value, since that column is not in the insert list. The
   * thirteen arguments are bound in the same order as the column list, and listeners on
   * service_records are notified only after the statement has run.
   */
  public fun insertRecord(
    id: String,
    asset_id: String,
    task_id: String?,
    title: String,
    completed_on: String,
    meter_reading_id: String?,
    cost_minor: Long?,
    currency_code: String,
    performed_by: String?,
    notes: String?,
    created_at: String,
    updated_hlc: String,
    component_id: String?,
  ): QueryResult<Long> {
    // The trailing 13 is the parameter count and must equal both the number of ? marks and the
    // number of bind calls below. Changing the column list means changing all three together.
    val result = driver.execute(1709469627, """
        |INSERT INTO service_records(id, asset_id, task_id, title, completed_on, meter_reading_id, cost_minor,
        |  currency_code, performed_by, notes, created_at, updated_hlc, component_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Indices start at 0 and advance after each bind. The last bind uses the index without
          // incrementing because nothing follows it.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, asset_id)
          bindString(parameterIndex++, task_id)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, completed_on)
          bindString(parameterIndex++, meter_reading_id)
          bindLong(parameterIndex++, cost_minor)
          bindString(parameterIndex++, currency_code)
          bindString(parameterIndex++, performed_by)
          bindString(parameterIndex++, notes)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex, component_id)
        }
    // Runs after the statement, so queries listening on service_records (RecordByIdQuery,
    // RecordsForAssetQuery and PageCountsForAssetQuery) re-read and see the new row.
    notifyQueries(1709469627) { emit ->
      emit("service_records")
    }
    return result
  }

  /**
   * Marks a record deleted by setting deleted_at and a new updated_hlc rather than removing the
   * row; the record's pages are not touched here. Passing a null deleted_at leaves the row visible
   * to queries that filter on deleted_at IS NULL. An id that matches no row changes nothing, but
   * listeners are still notified.
   */
  public fun tombstoneRecord(
    deleted_at: String?,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1582021419, """
        |UPDATE service_records SET deleted_at = ?, updated_hlc = ? WHERE id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex, id)
        }
    notifyQueries(-1582021419) { emit ->
      emit("service_records")
    }
    return result
  }

  /**
   * Stores page_no exactly as given; lastPageNo is the query that reads the highest number used so
   * far. A null thumbnail is stored as NULL and is later covered by pageThumbnail's fallback to
   * image.
   */
  public fun insertPage(
    id: String,
    record_id: String,
    page_no: Long,
    mime_type: String,
    image: ByteArray,
    thumbnail: ByteArray?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    val result = driver.execute(-42977159, """
        |INSERT INTO record_pages(id, record_id, page_no, mime_type, image, thumbnail, created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, record_id)
          bindLong(parameterIndex++, page_no)
          bindString(parameterIndex++, mime_type)
          bindBytes(parameterIndex++, image)
          bindBytes(parameterIndex++, thumbnail)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex, updated_hlc)
        }
    // Only listeners on record_pages are notified. PageCountsForAssetQuery also listens on that
    // table, so per-asset counts refresh when a page is added.
    notifyQueries(-42977159) { emit ->
      emit("record_pages")
    }
    return result
  }

  /**
   * Soft-deletes a page and, in the same UPDATE, overwrites image with the given bytes and sets
   * thumbnail to NULL, so the earlier picture data does not stay in the row. The five values are
   * bound in the order of the SET list, followed by the id for the WHERE clause.
   */
  public fun tombstonePage(
    image: ByteArray,
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-444167149, """
        |UPDATE record_pages SET image = ?, thumbnail = NULL, deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindBytes(parameterIndex++, image)
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex, id)
        }
    notifyQueries(-444167149) { emit ->
      emit("record_pages")
    }
    return result
  }

  /**
   * Keeps its bound argument as a field, so execute can bind it again each time a listener
   * triggers a re-run.
   */
  private inner class RecordByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on service_records only, which is the table named by the writes that can change
     * this result.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("service_records", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("service_records", listener = listener)
    }

    /**
     * The 1 after mapper is the bound-parameter count and matches the single ? for id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-274641068,
        """SELECT service_records.id, service_records.asset_id, service_records.task_id, service_records.title, service_records.completed_on, service_records.meter_reading_id, service_records.cost_minor, service_records.currency_code, service_records.performed_by, service_records.notes, service_records.created_at, service_records.updated_hlc, service_records.deleted_at, service_records.component_id FROM service_records WHERE id = ? AND deleted_at IS NULL""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex, id)
    }

    override fun toString(): String = "Records.sq:recordById"
  }

  private inner class RecordsForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("service_records", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("service_records", listener = listener)
    }

    /**
     * Returns the most recently completed records first; records that share a completed_on fall
     * back to created_at descending. Both columns sort by their stored values.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1337519336,
        """
        |SELECT service_records.id, service_records.asset_id, service_records.task_id, service_records.title, service_records.completed_on, service_records.meter_reading_id, service_records.cost_minor, service_records.currency_code, service_records.performed_by, service_records.notes, service_records.created_at, service_records.updated_hlc, service_records.deleted_at, service_records.component_id FROM service_records WHERE asset_id = ? AND deleted_at IS NULL
        |ORDER BY completed_on DESC, created_at DESC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex, asset_id)
    }

    override fun toString(): String = "Records.sq:recordsForAsset"
  }

  private inner class PagesForRecordQuery<out T : Any>(
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on record_pages, which insertPage and tombstonePage notify, so the page list
     * refreshes after either call.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("record_pages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("record_pages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-650671577,
        """
        |SELECT id, record_id, page_no FROM record_pages WHERE record_id = ? AND deleted_at IS NULL
        |ORDER BY page_no, created_at, id
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex, record_id)
    }

    override fun toString(): String = "Records.sq:pagesForRecord"
  }

  private inner class LastPageNoQuery<out T : Any>(
    public val record_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("record_pages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("record_pages", listener = listener)
    }

    /**
     * Unlike the other page reads, this SELECT filters only on record_id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(826957431,
        """SELECT COALESCE(MAX(page_no), 0) FROM record_pages WHERE record_id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex, record_id)
    }

    override fun toString(): String = "Records.sq:lastPageNo"
  }

  private inner class PageImageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("record_pages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("record_pages", listener = listener)
    }

    /**
     * The 1 after mapper matches the single ? for the page id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(415153755,
        """SELECT image FROM record_pages WHERE id = ? AND deleted_at IS NULL""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex, id)
    }

    override fun toString(): String = "Records.sq:pageImage"
  }

  private inner class PageThumbnailQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("record_pages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("record_pages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2013272596,
        """SELECT COALESCE(thumbnail, image) AS thumbnail FROM record_pages WHERE id = ? AND deleted_at IS NULL""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex, id)
    }

    override fun toString(): String = "Records.sq:pageThumbnail"
  }

  private inner class PageCountsForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables because the result depends on the page rows and, through the join, on
     * the asset_id stored in service_records.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("record_pages", "service_records", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("record_pages", "service_records", listener = listener)
    }

    /**
     * The inner join drops pages whose record_id has no service_records row. GROUP BY then yields
     * one row per record with at least one live page, so records without live pages are missing
     * from the result rather than counted as 0. Example: a record with pages 1 and 2 live and page
     * 3 tombstoned yields pages = 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2076917771,
        """
        |SELECT p.record_id, COUNT(*) AS pages FROM record_pages p
        |JOIN service_records r ON r.id = p.record_id
        |WHERE r.asset_id = ? AND p.deleted_at IS NULL
        |GROUP BY p.record_id
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex, asset_id)
    }

    override fun toString(): String = "Records.sq:pageCountsForAsset"
  }
}
