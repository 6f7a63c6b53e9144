package com.lanmevan.app.domain.stakeout

import kotlin.math.max

/**
 * Maps distance-to-target onto a coarse guidance level and the beep plan for it — pure
 * functions, no I/O.
 */
object ProximityStateMachine {

    /** [ProximityLevel] for a distance, or null when the distance is missing, NaN or infinite. */
    fun level(
        distanceM: Double?,
        reached: Boolean,
        settings: ProximitySettings,
        previous: ProximityLevel?,
    ): ProximityLevel? {
        // A missing, NaN or infinite distance yields null rather than a level, so callers can tell
        // "no usable fix" apart from FAR.
        if (distanceM == null || distanceM.isNaN() || distanceM.isInfinite()) return null
        if (reached) return ProximityLevel.REACHED
        // The nominal (inward) level for the distance, ignoring hysteresis.
        val t = settings.thresholdsM
        // Thresholds must run from largest to smallest. Because the tests are strict >, a distance
        // exactly on a threshold falls into the closer level.
        val nominal = when {
            distanceM > t[0] -> ProximityLevel.FAR
            distanceM > t[1] -> ProximityLevel.APPROACHING
            distanceM > t[2] -> ProximityLevel.NEAR
            distanceM > t[3] -> ProximityLevel.CLOSE
            distanceM > t[4] -> ProximityLevel.VERY_NEAR
            else -> ProximityLevel.PRECISE
        }
        if (previous == null) return nominal
        // Escalate immediately on approach; de-escalate only once the distance passes the
        // crossed threshold by a margin of at least 0.15 m or 5 % of that threshold.
        if (previous == ProximityLevel.REACHED) return nominal
        // Relies on closer levels having higher ordinals, so an equal or closer level is taken at
        // once.
        if (nominal.ordinal >= previous.ordinal) return nominal
        val crossed = when (previous) {
            ProximityLevel.APPROACHING -> t[0]
            ProximityLevel.NEAR -> t[1]
            ProximityLevel.CLOSE -> t[2]
            ProximityLevel.VERY_NEAR -> t[3]
            ProximityLevel.PRECISE -> t[4]
            ProximityLevel.FAR, ProximityLevel.REACHED -> return nominal
        }
        // For example, crossed 10 m gives a margin of max(0.15, 0.5) = 0.5, so the level is left
        // only beyond 10.5 m. Crossed 2 m gives 0.15, so beyond 2.15 m.
        val margin = max(0.15, 0.05 * crossed)
        return if (distanceM > crossed + margin) nominal else previous
    }

    /** The default beep plan for a level; null means no beeps. */
    fun defaultPlan(level: ProximityLevel): BeepPlan? = when (level) {
        ProximityLevel.FAR -> null                       // silence
        ProximityLevel.APPROACHING -> BeepPlan(2000)
        ProximityLevel.NEAR -> BeepPlan(1000)
        ProximityLevel.CLOSE -> BeepPlan(500)
        ProximityLevel.VERY_NEAR -> BeepPlan(250)
        ProximityLevel.PRECISE -> BeepPlan(125)
        ProximityLevel.REACHED -> null
    }
}
