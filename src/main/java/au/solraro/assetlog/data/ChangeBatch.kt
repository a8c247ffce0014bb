package au.solraro.assetlog.data

/** A batch of sync changes together with its [seen] map. */
data class ChangeBatch(val changes: List<SyncChange>, val seen: Map<String, String>)
