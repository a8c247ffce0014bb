package au.solraro.assetlog.db

// One numbered page belonging to a record, with its image and optional thumbnail.
data class Record_pages(
    val id: String,
    val record_id: String,
    val page_no: Long,
    val mime_type: String,
    val image: ByteArray,
    val thumbnail: ByteArray?,
    val created_at: String,
    val updated_at: String,
    val updated_hlc: String,
    val deleted_at: String?
)
