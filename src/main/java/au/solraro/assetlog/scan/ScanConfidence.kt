package au.solraro.assetlog.scan

/** Confidence level of a scan. */
enum class ScanConfidence { HIGH, MEDIUM, LOW }
