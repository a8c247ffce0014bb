/*
 * Pairs a device id with one hlc string, both non-null; equality compares both.
 */
package au.solraro.assetlog.db

data class NewestPerDevice(
    val device_id: String,
    val hlc: String
)
