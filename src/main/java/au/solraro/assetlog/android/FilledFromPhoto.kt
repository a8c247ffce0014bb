package au.solraro.assetlog.android

import au.solraro.assetlog.scan.AssetScan

/**
 * The photo an asset was filled from, its thumbnail and the scan read from it, if any.
 */
class FilledFromPhoto(val jpeg: ByteArray, val thumbnail: ByteArray, val scan: AssetScan?)
