@file:JvmName("ChangeWriterKt")

package au.solraro.assetlog.data

/**
 * Booleans are stored as 1 or 0, which sameStored also accepts.
 */
internal fun Boolean.toLong(): Long = if (this) 1L else 0L
