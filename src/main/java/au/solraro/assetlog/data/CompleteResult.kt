package au.solraro.assetlog.data

/**
 * Sealed, so a `when` must handle completion, missing readings and a rejected reading.
 */
sealed interface CompleteResult {
    data class Completed(val record: ServiceRecord) : CompleteResult

    /** Readings are missing for these meters; all of them are listed in one result. */
    data class MissingReading(val meterIds: List<String>) : CompleteResult

    /** A reading for [meterId] was offered and rejected with [result]. */
    data class ReadingRejected(
        val meterId: String,
        val result: LogReadingResult,
    ) : CompleteResult
}
