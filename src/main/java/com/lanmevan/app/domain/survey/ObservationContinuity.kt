package com.lanmevan.app.domain.survey

/**
 * Pure, timing-only core of the averaged recording.
 *
 * A streak breaks on any drop of connection or valid solution, on a generation change, and on a
 * gap in the epoch stream.
 */
internal object ObservationContinuity {
    /**
     * Whether a streak is intact at [now]: the last epoch must be at most 2500 ms old. A negative
     * gap (clock stepped backward) also counts as a break.
     */
    fun current(
        connected: Boolean,
        validSolution: Boolean,
        lastAt: Long?,
        now: Long,
        generation: Long,
        startedGeneration: Long,
    ): Boolean {
        // With no epoch yet received, there is no streak to keep.
        val last = lastAt ?: return false
        // The gap bound is inclusive: a 2,500 ms gap still counts as intact, while 2,501 ms breaks
        // the streak.
        return connected &&
            validSolution &&
            generation == startedGeneration &&
            now - last in 0L..2_500L
    }
}
