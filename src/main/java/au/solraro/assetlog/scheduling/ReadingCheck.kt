package au.solraro.assetlog.scheduling

/** Verdict on a meter reading about to be saved, measured against the neighbours. */
sealed interface ReadingCheck {
    /** The reading fits its neighbours. */
    data class Accepted(val offset: Double) : ReadingCheck

    /** The reading needs the user's confirmation before it is saved. */
    data class NeedsConfirmation(
        val offset: Double,
        val increase: Double,
        val expectedIncrease: Double,
    ) : ReadingCheck

    /**
     * conflicting defaults to null when no stored reading is tied to the rejection, so callers
     * must handle its absence.
     */
    data class Rejected(
        val reason: Reason,
        val conflicting: StoredReading? = null,
    ) : ReadingCheck

    enum class Reason { NEGATIVE_VALUE, LOWER_THAN_PREVIOUS, HIGHER_THAN_NEXT, REPLACEMENT_NOT_LATEST }
}
