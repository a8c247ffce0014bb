package au.solraro.assetlog.core

import kotlin.math.max

/** A hybrid logical clock for ordering events within and across devices. */
class HlcClock(
    private val deviceId: String,
    private val wallClockMs: () -> Long,
    last: Hlc? = null,
    private val maxDriftMs: Long = MAX_DRIFT_MS,
) {
    /** The most recent timestamp this clock has produced or observed. */
    var last: Hlc = last ?: Hlc(0, 0, deviceId)
        private set

    /** Issues a timestamp for a new local event. */
    fun tick(): Hlc {
        val now = wallClockMs()
        last = if (now > last.wallMs) Hlc(now, 0, deviceId) else Hlc(last.wallMs, last.counter + 1, deviceId)
        return last
    }

    /** Whether a remote timestamp is further ahead of the local wall clock than [maxDriftMs]. */
    fun isTooFarAhead(remote: Hlc): Boolean = remote.wallMs - wallClockMs() > maxDriftMs

    /**
     * Merges a received remote timestamp into this clock.
     *
     * A remote timestamp further ahead of the local wall clock than [maxDriftMs] is capped to that limit
     * (with a zero counter) before merging, so a single event stamped far in the future cannot ratchet
     * this clock forward permanently. Callers should also reject over-drifted events outright (see
     * [isTooFarAhead]).
     */
    fun receive(remote: Hlc): Hlc {
        val limit = wallClockMs() + maxDriftMs
        val bounded = if (remote.wallMs > limit) {
            Hlc(limit, 0, remote.deviceId)
        } else {
            remote
        }
        return advancePast(bounded)
    }

    /** Moves the clock past [hlc] unconditionally, without the drift cap that [receive] applies. */
    fun advancePast(hlc: Hlc): Hlc {
        val now = wallClockMs()
        val wall = max(now, max(last.wallMs, hlc.wallMs))
        val counter = when {
            wall == last.wallMs && wall == hlc.wallMs -> max(last.counter, hlc.counter) + 1
            wall == last.wallMs -> last.counter + 1
            wall == hlc.wallMs -> hlc.counter + 1
            else -> 0
        }
        last = Hlc(wall, counter, deviceId)
        return last
    }

    companion object {
        /** Five minutes. */
        const val MAX_DRIFT_MS = 5 * 60 * 1000L
    }
}
