/*
 * Stores and reads the JPEG pages of service records, logging each insert and delete as a change
 * inside a writer scope. add checks that the record exists and that the whole batch is valid
 * before it opens one write, and remove tombstones a single page. insertAll, removeAll and check
 * are internal, so other code in the module can run them inside its own write scope.
 */
package au.solraro.assetlog.data

import au.solraro.assetlog.core.Ids
import au.solraro.assetlog.db.RecordsQueries

class RecordPageRepository(private val store: AssetlogStore) {

    private val q: RecordsQueries = store.database.recordsQueries

    // Checks the whole batch against the page cap first, then writes it in
    // a single change write.
    fun add(recordId: String, pages: List<PageScan>) {
        require(q.recordById(recordId).executeAsOneOrNull() != null) { "Record $recordId not found" }
        // Counts the current pages so the cap covers old and new pages together: 18 existing plus
        // 3 new gives 21, which is over 20, so nothing is written.
        check(pages, existing = pages(recordId).size)
        // Taken once, so every page in the batch gets the same created and updated time.
        val now = store.nowText()
        store.writer.write { insertAll(recordId, pages, now) }
    }

    fun remove(pageId: String) {
        val now = store.nowText()
        store.writer.write { tombstone(pageId, now) }
    }

    fun pages(recordId: String): List<RecordPage> =
        q.pagesForRecord(recordId).executeAsList().map {
            RecordPage(it.id, it.record_id, it.page_no.toInt())
        }

    fun image(pageId: String): ByteArray? = q.pageImage(pageId).executeAsOneOrNull()

    fun thumbnail(pageId: String): ByteArray? = q.pageThumbnail(pageId).executeAsOneOrNull()

    internal fun countsForAsset(assetId: String): Map<String, Int> =
        q.pageCountsForAsset(assetId).executeAsList().associate {
            it.record_id to it.pages.toInt()
        }

    // Enforces the page cap, the JPEG format, and the size limits
    // (2 MiB per page, 256 KiB per thumbnail).
    internal fun check(pages: List<PageScan>, existing: Int = 0) {
        // The cap is inclusive, so exactly 20 pages passes.
        require(existing + pages.size <= MAX_PAGES) {
            "A service record can have up to $MAX_PAGES pages."
        }
        for (page in pages) {
            require(page.jpeg.isJpeg()) { "Page must be a JPEG image" }
            require(page.jpeg.size <= PhotoRepository.MAX_BYTES) { "Page is too large" }
            // A thumbnail is optional and is only checked when present.
            page.thumbnail?.let {
                require(it.isJpeg()) { "Thumbnail must be a JPEG image" }
                require(it.size <= PhotoRepository.MAX_THUMBNAIL_BYTES) { "Thumbnail is too large" }
            }
        }
    }

    internal fun ChangeWriter.Scope.insertAll(recordId: String, pages: List<PageScan>, now: String) {
        // New pages are numbered after the value lastPageNo returns: if it returns 3, a two-page
        // batch becomes pages 4 and 5.
        var pageNo = q.lastPageNo(recordId).executeAsOne()
        for (page in pages) {
            pageNo += 1
            val id = Ids.newId()
            // The change entry holds the image size, not the bytes, and its returned hlc is stored
            // with the row.
            val hlc = change(
                TABLE, id, ChangeOp.INSERT,
                mapOf(
                    "record_id" to recordId,
                    "page_no" to pageNo,
                    "mime_type" to PhotoRepository.JPEG,
                    "size" to page.jpeg.size.toLong(),
                    "created_at" to now,
                    "updated_at" to now,
                ),
            )
            q.insertPage(id, recordId, pageNo, PhotoRepository.JPEG, page.jpeg, page.thumbnail, now, now, hlc)
        }
    }

    internal fun ChangeWriter.Scope.removeAll(recordId: String, now: String) {
        for (page in q.pagesForRecord(recordId).executeAsList()) tombstone(page.id, now)
    }

    /**
     * A deleted row is kept, with its image replaced by an empty array and the delete change's hlc
     * recorded.
     */
    private fun ChangeWriter.Scope.tombstone(id: String, now: String) {
        val hlc = change(TABLE, id, ChangeOp.DELETE, emptyMap())
        q.tombstonePage(ByteArray(0), now, now, hlc, id)
    }

    companion object {
        const val MAX_PAGES = 20
        private const val TABLE = "record_pages"
    }
}
