package com.lanmevan.app.domain.stakeout

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Heading smoothing via sin/cos (unit-vector) interpolation, so averaging stays
 * correct across the 359°→0° wrap. Each update moves a unit vector toward the new
 * heading by an adaptive alpha: [slowAlpha] for small changes and [fastAlpha] once the
 * change reaches [fastAboveDeg].
 */
class HeadingFilter(
    private val slowAlpha: Double = 0.5,
    private val fastAlpha: Double = 1.0,
    private val fastAboveDeg: Double = 8.0,
) {
    private var x = 0.0
    private var y = 0.0
    private var has = false
    private var last = 0.0

    /**
     * Only the flag is cleared; the next update reseeds x and y from its own heading.
     */
    fun reset() { has = false }

    /** Feed one raw heading (degrees, any range). Returns the filtered heading in [0,360). */
    fun update(headingDeg: Double): Double {
        val rad = Math.toRadians(headingDeg)
        if (!has) {
            x = cos(rad); y = sin(rad); has = true; last = CompassMath.normalize360(headingDeg)
            return last
        }
        // The change is measured from the last filtered output, not from the previous raw heading.
        val diff = CompassMath.normalize180(headingDeg - last)
        val alpha = if (abs(diff) >= fastAboveDeg) fastAlpha else slowAlpha
        val nx = cos(rad); val ny = sin(rad)
        // With the default fastAlpha of 1.0, jumps of 8° or more replace the vector outright.
        x = (1 - alpha) * x + alpha * nx
        y = (1 - alpha) * y + alpha * ny
        // Blending can shorten the vector below unit length; atan2 uses only its direction.
        last = CompassMath.normalize360(Math.toDegrees(atan2(y, x)))
        return last
    }
}
