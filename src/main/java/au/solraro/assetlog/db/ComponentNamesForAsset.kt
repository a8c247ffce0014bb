package au.solraro.assetlog.db

/**
 * A live component's id and name, for labelling tasks and records.
 */
data class ComponentNamesForAsset(
    val id: String,
    val name: String,
)
