package au.solraro.assetlog.data

/** A co-owner and their percentage share. */
data class OwnerShare(val personId: String, val percent: Double)
