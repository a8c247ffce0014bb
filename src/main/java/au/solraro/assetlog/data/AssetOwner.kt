package au.solraro.assetlog.data

/** An asset's ownership split: [person] and their [percent] share. */
data class AssetOwner(
    val person: Person,
    val percent: Double,
)
