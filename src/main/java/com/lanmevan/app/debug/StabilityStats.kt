package com.lanmevan.app.debug

/**
 * 10-minute stability-test readout: stream drops, RTCM/GGA gaps and
 * position jumps seen while monitoring. The test passes once
 * [stableForMs] reaches [targetMs].
 */
data class StabilityStats(
    val monitoring: Boolean = false,
    val monitoredMs: Long = 0L,
    val stableForMs: Long = 0L,
    val targetMs: Long = 10 * 60_000L,
    val btDrops: Int = 0,
    val ntripDrops: Int = 0,
    val rtcmGaps: Int = 0,
    val maxRtcmGapMs: Long = 0L,
    val ggaGaps: Int = 0,
    val maxGgaGapMs: Long = 0L,
    val positionJumps: Int = 0,
    val maxPositionStepM: Double = 0.0,
    val lastDisruption: String? = null,
    val lastDisruptionAt: Long? = null
) {
    /**
     * The boundary counts as a pass: with the default 600,000 ms target, a stableForMs of exactly
     * 600,000 already passes.
     */
    val passed get() = stableForMs >= targetMs
}
