/*
 * A Double reading value paired with the text of its unit.
 */
package au.solraro.assetlog.db

data class ReadingWithUnit(
    val value_: Double,
    val unit: String,
)
