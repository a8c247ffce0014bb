/*
 * Holds a named key pair as raw bytes; data-class equality compares these arrays by reference.
 */
package au.solraro.assetlog.db

data class Device_keys(
    val name: String,
    val private_key: ByteArray,
    val public_key: ByteArray,
)
