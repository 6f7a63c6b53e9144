package com.lanmevan.app.domain.stakeout

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Pure stakeout geometry — no imports from Android, data, or engine.
 *
 * Computes the deltas and azimuth from the rover position to the target point.
 * All inputs and outputs are in the project coordinate system (easting/northing in metres,
 * height in metres). No WGS84 assumptions.
 */
object StakeoutCalculator {

    /**
     * Compute stakeout deltas from rover position to target point.
     *
     * @param roverE rover easting, metres
     * @param roverN rover northing, metres
     * @param roverZ rover elevation, metres — nullable (fix may carry no height)
     * @param targetE target easting, metres
     * @param targetN target northing, metres
     * @param targetZ target elevation, metres — nullable
     * @return [StakeoutDelta] with all computed values
     */
    fun compute(
        roverE: Double,
        roverN: Double,
        roverZ: Double?,
        targetE: Double,
        targetN: Double,
        targetZ: Double?,
    ): StakeoutDelta {
        val deltaE = targetE - roverE
        val deltaN = targetN - roverN
        // A NaN height is treated like a missing one, so deltaZ and distance3dM become null rather
        // than NaN.
        val deltaZ = if (roverZ != null && targetZ != null &&
            !roverZ.isNaN() && !targetZ.isNaN()
        ) {
            targetZ - roverZ
        } else {
            null
        }

        // hypot avoids intermediate overflow and underflow. The 3D distance uses a plain square
        // root of the sum.
        val horizontalM = hypot(deltaE, deltaN)
        val distance3dM = deltaZ?.let { sqrt(deltaE * deltaE + deltaN * deltaN + it * it) }
        val azimuthDeg = azimuth(deltaE, deltaN)

        return StakeoutDelta(deltaE, deltaN, deltaZ, horizontalM, distance3dM, azimuthDeg)
    }

    /**
     * Compute the azimuth from rover to target in the local grid.
     *
     * 0° = grid north (positive Northing), clockwise.
     * In a metric projected grid this is Grid North, NOT True North.
     *
     * @param dE easting difference (target − rover), metres
     * @param dN northing difference (target − rover), metres
     * @return azimuth in degrees, 0–360, clockwise from north
     */
    fun azimuth(dE: Double, dN: Double): Double {
        // Coincident points report 0° by convention.
        if (dE == 0.0 && dN == 0.0) return 0.0
        // The arguments are (dE, dN), not (y, x), so 0° is north and angles grow clockwise. For
        // example, dE = 1, dN = 0 gives 90°.
        val raw = Math.toDegrees(atan2(dE, dN))
        // atan2 returns -180..180, so -90 maps to 270.
        val normalized = (raw % 360.0 + 360.0) % 360.0
        return normalized
    }

    /**
     * Format an azimuth in degrees as a DMS alphanumeric string, e.g. "93°39'52"".
     */
    fun formatDms(azimuthDeg: Double): String {
        // Rounding to whole seconds happens before splitting, so 59.6" carries into the next
        // minute instead of printing 60. 1,296,000 = 360 × 3600 wraps 359°59'59.6" to 0°00'00".
        val totalSeconds = (azimuthDeg * 3600.0).roundToLong()
        val normalizedSeconds = ((totalSeconds % 1_296_000L) + 1_296_000L) % 1_296_000L
        val deg = normalizedSeconds / 3600L
        val min = (normalizedSeconds % 3600L) / 60L
        val sec = normalizedSeconds % 60L
        return "%d°%02d'%02d\"".format(deg, min, sec)
    }
}
