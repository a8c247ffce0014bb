package au.solraro.assetlog.android

import au.solraro.assetlog.scan.FillField
import au.solraro.assetlog.scan.ScanFailed

/**
 * Being sealed, a when over these states must cover all four.
 */
internal sealed interface FillStatus {
    data object Reading : FillStatus

    /**
     * [attempt] is the identification attempt in progress and [retryInSeconds] the wait before
     * the next retry, when there is one.
     */
    data class Identifying(
        val attempt: Int,
        val retryInSeconds: Int?,
    ) : FillStatus

    /**
     * [filled] are the fields that were filled, [failure] is why the scan fell short, if it did,
     * and [aiAvailable] tells whether AI identification can be used.
     */
    data class Done(val filled: List<FillField>, val failure: ScanFailed?, val aiAvailable: Boolean) : FillStatus

    /**
     * Unlike Done with a failure, this carries no filled fields or AI availability.
     */
    data object Failed : FillStatus
}
