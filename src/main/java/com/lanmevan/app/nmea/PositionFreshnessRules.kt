package com.lanmevan.app.nmea

/**
 * Stateless freshness evaluation from injected timestamps. A fix up to [LIVE_MS] old is live,
 * one younger than [LOST_MS] is aging, anything older is lost.
 */
object PositionFreshnessRules {
    const val LIVE_MS = 2_500L
    const val LOST_MS = 12_000L

    fun evaluate(
        fix: GgaFix?,
        lastFixAt: Long?,
        lastStreamAt: Long?,
        now: Long,
    ): PositionStatus {
        val ageMs = lastFixAt?.let { now - it }
        // Stream age is only reported; it never affects freshness.
        val streamAgeMs = lastStreamAt?.let { now - it }
        val freshness = when {
            // A fix without a timestamp, or a timestamp without a fix, both give NO_DATA.
            fix == null || ageMs == null -> PositionFreshness.NO_DATA
            // Inclusive bound: exactly 2,500 ms is LIVE, 5,000 ms is AGING, 12,000 ms is LOST.
            ageMs <= LIVE_MS -> PositionFreshness.LIVE
            ageMs < LOST_MS -> PositionFreshness.AGING
            else -> PositionFreshness.LOST
        }
        return PositionStatus(
            freshness = freshness,
            fix = fix,
            ageMs = ageMs,
            streamAgeMs = streamAgeMs,
        )
    }
}
