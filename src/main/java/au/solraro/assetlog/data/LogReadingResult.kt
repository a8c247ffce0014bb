package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.ReadingCheck

/** Outcome of logging a meter reading. */
sealed interface LogReadingResult {
    data class Logged(val reading: MeterReading) : LogReadingResult

    /** The reading's increase is well above the expected one and should be confirmed. */
    data class NeedsConfirmation(val increase: Double, val expectedIncrease: Double) :
        LogReadingResult

    /**
     * The value is refused for the given reason; conflicting stays null when no particular reading
     * clashes with it.
     */
    data class Rejected(
        val reason: ReadingCheck.Reason,
        /** The reading the new value conflicts with, if any. */
        val conflicting: MeterReading?,
    ) : LogReadingResult
}
