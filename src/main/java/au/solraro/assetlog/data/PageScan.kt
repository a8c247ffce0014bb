package au.solraro.assetlog.data

/** A scanned page: the JPEG image and an optional thumbnail. */
class PageScan(val jpeg: ByteArray, val thumbnail: ByteArray? = null)
