package au.solraro.assetlog.scan

/** A successful scan carrying the read [AssetScan]. */
data class ScanSucceeded(val scan: AssetScan) : ScanOutcome()
