package au.solraro.assetlog.scan

/** The result of a scan: [ScanSucceeded] or [ScanFailed]. */
sealed class ScanOutcome
