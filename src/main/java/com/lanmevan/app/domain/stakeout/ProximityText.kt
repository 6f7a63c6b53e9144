package com.lanmevan.app.domain.stakeout

/** Pure guidance text for the proximity screens. */
object ProximityText {
    /**
     * The one-line guidance caption, or null when nothing useful can be said (FAR with
     * no reach, no fix).
     *
     * @param level the computed proximity level, or null with no fix.
     * @param engineReached the engine's own reach flag.
     * @param confirmed the confirmer's result.
     */
    fun guidance(
        level: ProximityLevel?,
        engineReached: Boolean,
        confirmed: Boolean,
    ): String? = when {
        // Order matters: confirmation outranks the engine flag, and both are shown even with no
        // level or at FAR.
        confirmed -> "POINT REACHED"
        engineReached -> "On the point - confirming"
        level == null || level == ProximityLevel.FAR -> null
        level == ProximityLevel.APPROACHING ||
            level == ProximityLevel.NEAR -> "Approaching target"
        else -> "Very close"
    }
}
