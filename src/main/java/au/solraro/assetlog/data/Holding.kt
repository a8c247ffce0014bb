/*
 * Groups a list of owned assets under a person, which may be null.
 */
package au.solraro.assetlog.data

data class Holding(
    val person: Person?,
    val assets: List<OwnedAsset>,
)
