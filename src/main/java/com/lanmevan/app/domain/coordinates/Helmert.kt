package com.lanmevan.app.domain.coordinates

/**
 * Seven-/three-parameter Helmert transformation between two **geocentric (ECEF)** reference frames.
 *
 * [apply] maps an ECEF point expressed in the FROM frame to ECEF in the TO frame (metres in,
 * metres out). Rotations are in radians internally; parameters are entered in arc-seconds + ppm.
 */
data class Helmert(
    val txM: Double = 0.0,
    val tyM: Double = 0.0,
    val tzM: Double = 0.0,
    val rxArcSec: Double = 0.0,
    val ryArcSec: Double = 0.0,
    val rzArcSec: Double = 0.0,
    val scalePpm: Double = 0.0,
    val convention: RotationConvention = RotationConvention.POSITION_VECTOR,
) {
    private fun matrix(): DoubleArray {
        // Example: 1 ppm gives m = 1.000001.
        val m = 1.0 + scalePpm * 1e-6
        // Coordinate-frame rotations are the negation of the position-vector ones.
        val sign = if (convention == RotationConvention.POSITION_VECTOR) 1.0 else -1.0
        val rx = sign * rxArcSec * ARCSEC_TO_RAD
        val ry = sign * ryArcSec * ARCSEC_TO_RAD
        val rz = sign * rzArcSec * ARCSEC_TO_RAD
        // Small-angle rotation matrix scaled by m, row-major.
        return doubleArrayOf(
            m,   -m * rz,  m * ry,
            m * rz,  m,   -m * rx,
            -m * ry, m * rx,  m,
        )
    }

    /** ECEF(from) -> ECEF(to). */
    fun apply(p: Ecef): Ecef {
        // The matrix is rebuilt on every call from the current parameters.
        val r = matrix()
        return Ecef(
            txM + r[0] * p.x + r[1] * p.y + r[2] * p.z,
            tyM + r[3] * p.x + r[4] * p.y + r[5] * p.z,
            tzM + r[6] * p.x + r[7] * p.y + r[8] * p.z,
        )
    }

    /** ECEF(to) -> ECEF(from) by inverting the affine transform (3x3 matrix inverse). */
    fun applyInverse(q: Ecef): Ecef {
        val r = matrix()
        // Subtract translation first.
        val x = q.x - txM
        val y = q.y - tyM
        val z = q.z - tzM
        // Invert the 3x3 rotation*scale matrix (cofactor method).
        val a = r[0]; val b = r[1]; val c = r[2]
        val d = r[3]; val e = r[4]; val f = r[5]
        val g = r[6]; val h = r[7]; val i = r[8]
        // This is the exact inverse of the small-angle matrix, so apply then applyInverse returns
        // the point up to rounding. det equals m³(1 + rx² + ry² + rz²), which is zero only when
        // scalePpm is -1,000,000.
        val det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g)
        val inv0 = (e * i - f * h) / det; val inv1 = (c * h - b * i) / det; val inv2 = (b * f - c * e) / det
        val inv3 = (f * g - d * i) / det; val inv4 = (a * i - c * g) / det; val inv5 = (c * d - a * f) / det
        val inv6 = (d * h - e * g) / det; val inv7 = (b * g - a * h) / det; val inv8 = (a * e - b * d) / det
        return Ecef(
            inv0 * x + inv1 * y + inv2 * z,
            inv3 * x + inv4 * y + inv5 * z,
            inv6 * x + inv7 * y + inv8 * z,
        )
    }

    /**
     * Convention is ignored because with all rotations zero the sign has no effect.
     */
    val isIdentity: Boolean
        get() = txM == 0.0 && tyM == 0.0 && tzM == 0.0 &&
            rxArcSec == 0.0 && ryArcSec == 0.0 && rzArcSec == 0.0 && scalePpm == 0.0

    companion object {
        /**
         * This is π / (180 × 3600).
         */
        private const val ARCSEC_TO_RAD = 4.84813681109536e-06
    }
}
