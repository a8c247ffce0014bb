package au.solraro.assetlog.data

/** The editable fields of one spec. */
data class SpecInput(
    val group: String,
    val label: String,
    val value: String,
    val unit: String? = null,
    val oemPartNo: String? = null,
    val aftermarketPartNo: String? = null,
    val note: String? = null,
    val sortOrder: Int = 0,
)
