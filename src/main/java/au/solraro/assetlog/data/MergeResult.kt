package au.solraro.assetlog.data

/** Result of merging sync changes. */
data class MergeResult(
    val applied: Int,
    val duplicates: Int,
    /** Changes held back instead of applied. */
    val held: List<SyncChange>,
    /** Number of clashes found. */
    val clashes: Int,
)
