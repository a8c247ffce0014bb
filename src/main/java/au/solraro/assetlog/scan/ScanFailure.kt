/*
 * Lists the reasons a scan can fail, carried in ScanFailed.reason.
 */
package au.solraro.assetlog.scan

/**
 * ScanRetry retries only SERVICE and RATE_LIMITED; it gives up at once on any other reason.
 */
enum class ScanFailure { INVALID_KEY, RATE_LIMITED, UNREADABLE, SERVICE, FREE_LIMIT }
