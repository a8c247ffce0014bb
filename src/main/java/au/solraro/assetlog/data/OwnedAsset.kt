package au.solraro.assetlog.data

/** An asset together with an owner's percentage share in it. */
data class OwnedAsset(val asset: Asset, val percent: Double)
