package au.solraro.assetlog.scheduling

import kotlin.time.DurationUnit
import kotlin.time.Instant

/**
 * Acceptance rules for proposed meter readings. A rejection names the existing
 * reading it conflicts with, where there is one.
 */
object ReadingRules {

    /**
     * A jump above this multiple of the expected increase needs the user to confirm it.
     */
    const val IMPLAUSIBLE_FACTOR: Double = 5.0

    /** Validates a proposed reading against the meter's history (lifetime values). */
    fun check(
        existing: List<StoredReading>,
        value: Double,
        recordedAt: Instant,
        isReplacement: Boolean,
        confirmed: Boolean,
        now: Instant,
        thresholds: Thresholds = Thresholds(),
    ): ReadingCheck {
        // NaN fails every comparison, so it needs its own check; NaN and infinities also report
        // the negative-value reason.
        if (value < 0 || value.isNaN() || value.isInfinite()) {
            return ReadingCheck.Rejected(ReadingCheck.Reason.NEGATIVE_VALUE)
        }
        val ordered = existing.sortedBy { it.recordedAt }
        // An existing reading at exactly the same instant counts as previous, not next.
        val previous = ordered.lastOrNull { it.recordedAt <= recordedAt }
        val next = ordered.firstOrNull { it.recordedAt > recordedAt }

        if (isReplacement) {
            if (next != null) return ReadingCheck.Rejected(ReadingCheck.Reason.REPLACEMENT_NOT_LATEST, next)
            // Across a replacement the new counter restarts, so the offset carries the
            // previous lifetime value forward and keeps the series monotonic.
            return ReadingCheck.Accepted((previous?.lifetimeValue ?: 0.0) - value)
        }

        // The new reading continues the previous counter: value 150 with previous offset 1000
        // gives lifetime 1150.
        val offset = previous?.offset ?: 0.0
        val lifetime = value + offset
        if (previous != null && lifetime < previous.lifetimeValue) {
            return ReadingCheck.Rejected(ReadingCheck.Reason.LOWER_THAN_PREVIOUS, previous)
        }
        if (next != null && lifetime > next.lifetimeValue) {
            return ReadingCheck.Rejected(ReadingCheck.Reason.HIGHER_THAN_NEXT, next)
        }

        if (!confirmed && previous != null) {
            val rate = UsageRate.perDay(ordered.map { it.toReading() }, now, thresholds)
            if (rate != null && rate > 0) {
                // At least one day, so same-day readings are not judged against a near-zero
                // expectation: 10 per day over 3 days expects 30 and flags an increase above 150.
                val days = maxOf(1.0, (recordedAt - previous.recordedAt).toDouble(DurationUnit.DAYS))
                val expected = rate * days
                val actual = lifetime - previous.lifetimeValue
                if (actual > IMPLAUSIBLE_FACTOR * expected) {
                    return ReadingCheck.NeedsConfirmation(offset, actual, expected)
                }
            }
        }
        return ReadingCheck.Accepted(offset)
    }
}
