/*
 * Holds one metadata entry, a string key paired with its string value.
 */
package au.solraro.assetlog.db

data class App_meta(
    val key: String,
    val value_: String
)
