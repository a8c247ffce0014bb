package au.solraro.assetlog.data

/** A technical spec of an asset, grouped for display. */
data class AssetSpec(
    val id: String,
    val assetId: String,
    val group: String,
    val label: String,
    val value: String,
    val unit: String?,
    val oemPartNo: String?,
    val aftermarketPartNo: String?,
    val note: String?,
    val sortOrder: Int,
)
