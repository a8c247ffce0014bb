package au.solraro.assetlog.scan

/**
 * Decides whether, and how long, to wait before retrying a failed scan.
 */
object ScanRetry {

    const val MAX_ATTEMPTS = 5

    /** A server-requested wait longer than this gives up instead of waiting. */
    const val MAX_WAIT_SECONDS = 300

    /** Wait per attempt; attempts past the list's end reuse its last value. */
    private val BACKOFF_SECONDS = listOf(10, 30, 60, 120)

    /**
     * How long to wait before attempt [attempt]+1 after attempt [attempt]
     * failed, or null to give up.
     *
     * Only [ScanFailure.SERVICE] and [ScanFailure.RATE_LIMITED] are retried.
     * The wait is the longer of the backoff step and the server's
     * [ScanFailed.retryAfterSeconds]; a requested wait above
     * [MAX_WAIT_SECONDS] gives up.
     */
    fun delaySeconds(
        failure: ScanFailed,
        attempt: Int,
    ): Int? {
        // Counting attempts from 1, at most five attempts are made.
        if (attempt >= MAX_ATTEMPTS) return null

        val retryable = failure.reason == ScanFailure.SERVICE ||
            failure.reason == ScanFailure.RATE_LIMITED
        if (!retryable) return null

        val asked = failure.retryAfterSeconds ?: 0
        // Checked before the backoff, so an oversized request gives up on any attempt.
        if (asked > MAX_WAIT_SECONDS) return null

        // Example: attempt 3 asking 45s waits max(60, 45) = 60s; attempt 0 or below uses 10s.
        return maxOf(BACKOFF_SECONDS[(attempt - 1).coerceIn(0, BACKOFF_SECONDS.lastIndex)], asked)
    }
}
