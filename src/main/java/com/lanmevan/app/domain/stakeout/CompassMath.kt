package com.lanmevan.app.domain.stakeout

import com.lanmevan.app.domain.coordinates.CoordinateTransformer

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Pure compass/bearing geometry.
 *
 * Convention: azimuths/headings are degrees clockwise from true/grid north, in
 * [0, 360). A magnetic heading is corrected to TRUE north via declination; grid
 * azimuths are corrected to TRUE north via meridian convergence.
 */
object CompassMath {

    /** Normalise any angle into [0, 360). */
    fun normalize360(a: Double): Double {
        // Kotlin's % keeps the dividend's sign, so -30 % 360 = -30, which the next line shifts to
        // 330.
        val r = a % 360.0
        return if (r < 0) r + 360.0 else r
    }

    /** Normalise any angle into (-180, 180] (signed relative bearing). */
    fun normalize180(a: Double): Double {
        // Exactly 180 stays 180, while 190 becomes -170, so the range excludes -180.
        val r = normalize360(a)
        return if (r > 180.0) r - 360.0 else r
    }

    /**
     * Meridian convergence γ (degrees, signed) of the project CRS at a WGS84
     * position, derived numerically from the transformer's forward projection.
     * Returns null for non-finite input, |latitude| > 89°, or when the projected
     * step is non-finite or shorter than 1 m.
     */
    fun convergenceDeg(tr: CoordinateTransformer, latDeg: Double, lonDeg: Double): Double? {
        if (latDeg.isNaN() || latDeg.isInfinite() || lonDeg.isNaN() || lonDeg.isInfinite() ||
            kotlin.math.abs(latDeg) > 89.0) return null
        val here = tr.forward(latDeg, lonDeg, 0.0)
        // A 0.001° latitude step is roughly 111 m on the ground, so the 1 m limit below rejects
        // only collapsed projections.
        val north = tr.forward(latDeg + 0.001, lonDeg, 0.0)
        val dxe = north.easting - here.easting
        val dyn = north.northing - here.northing
        if (dxe.isNaN() || dxe.isInfinite() || dyn.isNaN() || dyn.isInfinite()) return null
        val len = hypot(dxe, dyn)
        // Step too short to give a usable azimuth.
        if (len < 1.0) return null
        // atan2(dxe, dyn) is the grid azimuth of true north. Negating it gives γ with the sign
        // that trueAzimuth adds.
        return -Math.toDegrees(atan2(dxe, dyn))
    }

    /** TRUE-north azimuth from a grid azimuth + convergence (γ). */
    fun trueAzimuth(gridAzimuthDeg: Double, convergenceDeg: Double): Double =
        normalize360(gridAzimuthDeg + convergenceDeg)

    /** TRUE-north heading from a magnetic heading + declination. */
    fun trueHeading(magneticHeadingDeg: Double, declinationDeg: Double): Double =
        normalize360(magneticHeadingDeg + declinationDeg)

    /**
     * Relative bearing for the arrow, in (-180, 180]: positive = turn right by that
     * many degrees, negative = turn left.
     */
    fun relativeBearing(targetTrueAzimuthDeg: Double, trueHeadingDeg: Double): Double =
        normalize180(targetTrueAzimuthDeg - trueHeadingDeg)

    /** Convenience: full chain from raw sensor + coordinate values to the arrow. */
    fun arrowAngle(
        gridAzimuthDeg: Double,
        convergenceDeg: Double,
        magneticHeadingDeg: Double,
        declinationDeg: Double,
    ): Double = relativeBearing(
        trueAzimuth(gridAzimuthDeg, convergenceDeg),
        trueHeading(magneticHeadingDeg, declinationDeg),
    )

    /** Plain-English turn instruction. */
    fun turnText(relativeDeg: Double): String {
        val mag = kotlin.math.abs(relativeDeg)
        return when {
            // Within 5° either way counts as ahead, and 165° or more either way counts as behind,
            // so the sign matters only in between.
            mag <= 5.0 -> "Straight ahead"
            mag >= 165.0 -> "Turn around"
            relativeDeg > 0 -> "Turn right %.0f°".format(java.util.Locale.US, mag)
            else -> "Turn left %.0f°".format(java.util.Locale.US, mag)
        }
    }

    /**
     * Device heading (degrees, [0,360), no declination/convergence applied) from a
     * 9-element rotation matrix and the current screen rotation. When |R[8]| ≥ 0.5 the
     * device Y axis, rotated for the screen orientation, gives the direction; otherwise
     * the reversed device Z axis is used. Returns null for a matrix with fewer than 9
     * elements or when the horizontal projection is degenerate.
     */
    fun headingFromRotationMatrix(r: FloatArray, screenRotationDeg: Int): Double? {
        if (r.size < 9) return null
        val yx: Double
        val yy: Double
        // A small |R[8]| means the device is held more upright than flat, so the reversed Z axis
        // projected onto east/north gives the facing direction.
        if (kotlin.math.abs(r[8].toDouble()) < 0.5) {
            yx = -r[2].toDouble()
            yy = -r[5].toDouble()
        } else {
            // The double modulo maps negative rotations into [0, 360), e.g. -90 becomes 270.
            val (cosRot, sinRot) = when (((screenRotationDeg % 360) + 360) % 360) {
                90 -> Pair(-1.0, 0.0)
                180 -> Pair(0.0, -1.0)
                270 -> Pair(1.0, 0.0)
                else -> Pair(0.0, 1.0)
            }
            yx = r[0] * cosRot + r[1] * sinRot
            yy = r[3] * cosRot + r[4] * sinRot
        }
        // When the chosen axis is nearly vertical, its horizontal projection has no usable
        // direction.
        if (hypot(yx, yy) < 1e-6) return null
        return normalize360(Math.toDegrees(atan2(yx, yy)))
    }
}
