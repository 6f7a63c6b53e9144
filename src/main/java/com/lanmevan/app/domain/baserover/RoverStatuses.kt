package com.lanmevan.app.domain.baserover

import com.lanmevan.app.domain.survey.Solution

/**
 * Pure: derives the Rover Mode status from measured data alone.
 */
object RoverStatuses {

    /**
     * How long a correction message can be old and still count as "receiving".
     */
    const val MAX_AGE_SEC = 30.0

    /**
     * @param connected        a device is connected.
     * @param configured       the rover has been configured.
     * @param solution         what the receiver itself reports.
     * @param ageSec           seconds since a correction message was seen, or
     *                         null if never.
     * @param correctionsSeen  corrections have been seen.
     */
    fun of(
        connected: Boolean,
        configured: Boolean,
        solution: Solution?,
        ageSec: Double?,
        correctionsSeen: Boolean,
    ): RoverStatus = when {
        // Order matters: the first true branch wins, so connection and configuration outrank
        // everything below.
        !connected -> RoverStatus.DISCONNECTED
        !configured -> RoverStatus.NOT_CONFIGURED
        // Corrections have stopped arriving; checked before the receiver's solution.
        ageSec != null && ageSec > MAX_AGE_SEC ->
            RoverStatus.NO_CORRECTIONS
        // An RTK solution is shown only when corrections are fresh or their age is unknown.
        solution == Solution.RTK_FIXED -> RoverStatus.RTK_FIXED
        solution == Solution.RTK_FLOAT -> RoverStatus.RTK_FLOAT
        // The comparison is strict, so an age of exactly 30.0 s still counts as receiving.
        ageSec != null -> RoverStatus.RECEIVING
        // Corrections were seen but no age is known, so they count as stopped rather than
        // searching.
        correctionsSeen -> RoverStatus.NO_CORRECTIONS
        else -> RoverStatus.SEARCHING
    }
}
