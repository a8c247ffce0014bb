package au.solraro.assetlog.data

// One JPEG page attached to a service record, numbered within that record.

data class RecordPage(
    val id: String,
    val recordId: String,
    val pageNo: Int,
)
