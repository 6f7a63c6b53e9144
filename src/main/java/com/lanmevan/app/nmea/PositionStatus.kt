package com.lanmevan.app.nmea

/**
 * The UI-facing state of the current position data:
 *
 *  - [freshness] — is fresh position data still arriving?
 *  - [fix] — the last decoded position fix, if any.
 */
data class PositionStatus(
    val freshness: PositionFreshness,
    val fix: GgaFix?,
    val ageMs: Long?,
    val streamAgeMs: Long?,
) {
    /**
     * Reflects freshness only, so "Live" can still belong to an imprecise fix.
     */
    val label: String
        get() = when (freshness) {
            PositionFreshness.NO_DATA -> "NO DATA"
            PositionFreshness.LIVE -> "Live"
            PositionFreshness.AGING -> "Aging"
            PositionFreshness.LOST -> "Data lost"
        }
}
