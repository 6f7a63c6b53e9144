package com.lanmevan.app.debug

/** Phase of the in-app RTK operator test. */
enum class RtkTestPhase(val label: String) {
    IDLE("Idle"),
    /**
     * The letter prefixes B to E follow the declaration order.
     */
    BASELINE("B - Baseline (no corrections)"),
    STARTING_NTRIP("C - Starting NTRIP"),
    MONITORING("D/E - Forwarding RTCM and monitoring receiver"),
    FINISHED("Finished"),
    ABORTED("Aborted"),
}
