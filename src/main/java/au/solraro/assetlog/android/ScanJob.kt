package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.scan.ScanFailed
import au.solraro.assetlog.scan.ScanOutcome

/** The state of one asset's valuation scan in [ScanQueue]. */
sealed interface ScanJob {
    /**
     * Try [attempt] of the scan. [waiting]: queued behind another scan's send; [retryAt]: the
     * wall-clock time of the next try after [lastFailure].
     */
    data class Running(
        val attempt: Int,
        val waiting: Boolean = false,
        val retryAt: Long? = null,
        val lastFailure: ScanFailed? = null,
    ) : ScanJob

    /** The scan ended with [outcome]; [asset] is the asset as stored then, when it could be read. */
    data class Finished(val outcome: ScanOutcome, val asset: Asset?) : ScanJob
}
