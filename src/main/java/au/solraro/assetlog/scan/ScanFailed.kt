package au.solraro.assetlog.scan

/** A scan that failed for [reason]; [detail] describes the failure. */
data class ScanFailed @JvmOverloads constructor(
    val reason: ScanFailure,
    val detail: String,
    /**
     * How long the server asked us to wait before retrying, when it told us.
     * Only meaningful for transient failures — see [ScanRetry].
     */
    val retryAfterSeconds: Int? = null,
) : ScanOutcome()
