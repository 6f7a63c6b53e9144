package com.lanmevan.app.domain.stakeout

/**
 * Beep cadence: the interval between beeps, the number of beeps per occurrence and
 * the gap between beeps within a burst.
 */
data class BeepPlan(
    /** ms between beeps. */
    val intervalMs: Long,
    /** back-to-back repeats per occurrence. */
    val burst: Int = 1,
    val burstGapMs: Long = 120,
)
