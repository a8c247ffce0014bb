package au.solraro.assetlog.scheduling

/**
 * Tunable cut-offs for the estimator and usage-rate model.
 */
data class Thresholds(
    /** A date-based rule becomes due soon within this many days of its due date. */
    val dueSoonDays: Int = 14,
    /** A usage-based rule becomes due soon when this fraction (or less) of the interval is left. */
    val dueSoonFraction: Double = 0.10,
    /** Usage rate is computed over the most recent readings within this window when possible. */
    val rateWindowDays: Int = 90,
    /** Minimum time span a set of readings must cover to yield a rate. */
    val minRateSpanDays: Int = 7,
    /** Readings older than this many days count as stale. */
    val staleReadingDays: Int = 30,
)
