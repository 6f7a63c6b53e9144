package com.lanmevan.app.domain.stakeout

import kotlin.math.hypot
import kotlin.math.max

/**
 * Pure-Kotlin stakeout "compass window" model. It turns the rover's local offset from the
 * target into screen positions plus scale rings, deciding whether we're showing a zoomed-out
 * view ([Mode.FAR]) or a fixed scale ring view ([Mode.TARGET]) — all in metres, so it's easy to test.
 */
object StakeoutVisual {

    enum class Mode { FAR, TARGET }

    /** A single radius circle, expressed in metres and where to draw it. */
    data class Ring(val radiusPx: Double, val metres: Double, val isTolerance: Boolean)

    /** Everything the canvas needs to draw one frame. All positions are px. */
    data class Frame(
        val mode: Mode,
        val targetX: Double,
        val targetY: Double,
        val roverX: Double,
        val roverY: Double,
        val pxPerM: Double,
        val rings: List<Ring>,
        val roverClamped: Boolean,
    )

    /**
     * The mode for the current level: FAR when there is no level or the level is FAR or
     * APPROACHING, TARGET for any closer level.
     */
    fun modeFor(level: ProximityLevel?): Mode = when (level) {
        null, ProximityLevel.FAR, ProximityLevel.APPROACHING -> Mode.FAR
        else -> Mode.TARGET
    }

    /**
     * Build one frame. [dE]/[dN] is the rover→target offset in metres (+E / +N). In TARGET
     * mode the target sits at the window centre.
     */
    fun frame(
        dE: Double,
        dN: Double,
        level: ProximityLevel?,
        thresholds: List<Double>,
        toleranceM: Double,
        widthPx: Double,
        heightPx: Double,
    ): Frame {
        val cx = widthPx / 2.0
        val cy = heightPx / 2.0
        // Half of the smaller window side.
        val minDim = minOf(widthPx, heightPx) / 2.0
        val distance = hypot(dE, dN)
        val mode = modeFor(level)

        return when (mode) {
            Mode.FAR -> {
                // Zoom out to fit the whole vector plus some breathing room, so you can see
                // which way is the target and how far it is.
                val fit = if (distance > 1e-9) (minDim * 1.4) / distance else 1.0
                // North up, east right; rover and target sit symmetrically about the centre.
                val roverX = cx - dE * fit / 2.0
                // Screen y grows downward, so a target to the north puts the rover below centre.
                val roverY = cy + dN * fit / 2.0
                Frame(Mode.FAR, cx + dE * fit / 2.0, cy - dN * fit / 2.0, roverX, roverY, fit, emptyList(), false)
            }
            Mode.TARGET -> {
                // Fixed scale by distance: the rings are constant, so the dot moves as you
                // drive. The outer ring is the nearest threshold containing you (at least your
                // distance and 4× the tolerance), scaled to fit the window.
                val containing = thresholds.filter { it >= distance }
                // Falls back to the largest threshold when none contains the rover, and to the
                // distance (at least 1 m) when there are none. Thresholds [1, 2, 5], distance 1.3
                // and tolerance 0.2 give outer 2.
                val outer = max(containing.minOrNull() ?: thresholds.maxOrNull() ?: max(distance, 1.0), distance)
                    .coerceAtLeast(4 * toleranceM)
                // Outer ring sits at 0.85 × minDim; the rover is never farther out than outer, so
                // it stays inside the 0.95 limit.
                val k = 0.85 * minDim / outer

                // Slack keeps a threshold equal to outer despite rounding.
                val shownThresholds = thresholds.filter { it <= outer + 1e-9 }
                val rings = shownThresholds.map { t -> Ring(t * k, t, false) } +
                    Ring(toleranceM * k, toleranceM, true)

                // Clamp isn't expected with the outer-ring fit; kept as a safety net. The clamp
                // only ever preserves direction (scales dx,dy together).
                var dx = -dE * k
                // The rover sits opposite the offset it points along; north maps to negative y.
                var dy = dN * k
                var clamped = false
                val mag = hypot(dx, dy)
                val limit = minDim * 0.95
                // Zero magnitude never passes this test, so the division is never by zero.
                if (mag > limit) {
                    dx *= limit / mag; dy *= limit / mag; clamped = true
                }
                Frame(Mode.TARGET, cx, cy, cx + dx, cy + dy, k, rings, clamped)
            }
        }
    }

    /** Shortens [name] to at most [maxChars] characters, ending in an ellipsis when cut. */
    fun shortName(name: String, maxChars: Int = 22): String =
        if (name.length <= maxChars) name else name.take(maxChars - 1).trimEnd() + "…"
}
