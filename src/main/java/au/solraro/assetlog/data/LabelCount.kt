package au.solraro.assetlog.data

/** A label and how many items carry it. */
data class LabelCount(val name: String, val count: Int)
