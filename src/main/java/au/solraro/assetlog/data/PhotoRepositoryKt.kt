@file:JvmName("PhotoRepositoryKt")

package au.solraro.assetlog.data

/**
 * Checks only the first three bytes, FF D8 FF; shorter arrays return false.
 */
fun ByteArray.isJpeg(): Boolean =
    size >= 3 && this[0] == 0xFF.toByte() && this[1] == 0xD8.toByte() && this[2] == 0xFF.toByte()
