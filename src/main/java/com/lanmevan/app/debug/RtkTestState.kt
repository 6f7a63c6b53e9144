/*
 * Holds an immutable snapshot of an RTK test run: its phase, timing, logged events and summary
 * lines.
 */
package com.lanmevan.app.debug

data class RtkTestState(
    val phase: RtkTestPhase = RtkTestPhase.IDLE,
    val startedAt: Long? = null,
    val phaseStartedAt: Long? = null,
    val phaseDurationMs: Long = 0,
    val events: List<TestEvent> = emptyList(),
    val summary: List<String> = emptyList(),
) {
    /**
     * Only BASELINE, STARTING_NTRIP and MONITORING count as running; IDLE and every other phase
     * give false.
     */
    val running: Boolean get() = phase == RtkTestPhase.BASELINE ||
        phase == RtkTestPhase.STARTING_NTRIP || phase == RtkTestPhase.MONITORING
}
