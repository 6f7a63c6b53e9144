package com.lanmevan.app.domain.coordinates

/**
 * Shared Transverse Mercator projection using the Karney formulation
 * (series to fourth order in the third flattening n).
 */
class TransverseMercatorProjector(
    private val e: Ellipsoid,
    p: ProjectionDef.TransverseMercator,
) {
    private val lon0 = Math.toRadians(p.centralMeridianDeg)
    private val k0 = p.scaleFactor
    private val fe = p.falseEasting
    private val fn = p.falseNorthing

    private val n = e.n
    private val n2 = n * n
    private val n3 = n2 * n
    private val n4 = n3 * n

    /**
     * This is the rectifying radius. For WGS84, with n about 0.0016792, it is about 6367449.146 m.
     */
    private val A = e.a / (1.0 + n) * (1.0 + n2 / 4 + n4 / 64)

    // alpha[j], beta[j], delta[j] for j = 1..4 (Karney series coefficients)
    private val alpha = DoubleArray(5)
    private val beta = DoubleArray(5)
    private val delta = DoubleArray(5)

    // Meridian arc distance to the origin latitude.
    private val m0: Double

    // Scale factor for a projection height. 1.0 when the definition carries
    // no projection height.
    private val groundScale: Double

    init {
        alpha[1] = n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180
        alpha[2] = 13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440
        alpha[3] = 61 * n3 / 240 - 103 * n4 / 140
        alpha[4] = 49561 * n4 / 161280

        beta[1] = n / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360
        beta[2] = n2 / 48 + n3 / 15 - 437 * n4 / 1440
        beta[3] = 17 * n3 / 480 - 37 * n4 / 840
        beta[4] = 4397 * n4 / 161280

        delta[1] = 2 * n - 2 * n2 / 3 - 2 * n3 + 116 * n4 / 45
        delta[2] = 7 * n2 / 3 - 8 * n3 / 5 - 227 * n4 / 45
        delta[3] = 56 * n3 / 15 - 136 * n4 / 35
        delta[4] = 4279 * n4 / 630

        // At the origin latitude on the central meridian, eta' is zero. Forward then gives xi
        // equal to zeta0, so the northing there equals fn exactly.
        val xi0 = conformalXiPrime(Math.toRadians(p.originLatitudeDeg), 0.0).first
        var zeta0 = xi0
        for (j in 1..4) {
            zeta0 += alpha[j] * Math.sin(2 * j * xi0)
        }
        m0 = A * zeta0

        // (R + H) / R with R the Gaussian mean radius at the average latitude.
        val H = p.projectionHeightM
        // An exact zero means no projection height. For H = 1000 m and R about 6371000 m, the
        // factor is about 1.000157.
        groundScale = if (H == 0.0) {
            1.0
        } else {
            val phi0 = Math.toRadians(p.averageLatitudeDeg)
            val sPhi0 = Math.sin(phi0)
            val g = e.a / kotlin.math.sqrt(1.0 - e.e2 * sPhi0 * sPhi0)        // prime vertical radius of curvature
            val s2 = e.a * (1.0 - e.e2) /
                Math.pow(1.0 - e.e2 * sPhi0 * sPhi0, 1.5)                     // meridian radius of curvature
            val R = kotlin.math.sqrt(g * s2)                                   // Gaussian mean radius
            (R + H) / R
        }
    }

    /**
     * Geodetic latitude and longitude difference -> Gauss-Schreiber xi'/eta'.
     */
    private fun conformalXiPrime(phi: Double, lambdaRad: Double): Pair<Double, Double> {
        // t = tan of the conformal latitude
        val t = Math.sinh(
            atanh(Math.sin(phi)) -
                2 * Math.sqrt(n) / (1 + n) * atanh(2 * Math.sqrt(n) / (1 + n) * Math.sin(phi)),
        )
        val xiP = Math.atan2(t, Math.cos(lambdaRad))
        val etaP = atanh(Math.sin(lambdaRad) / Math.sqrt(1 + t * t))
        return xiP to etaP
    }

    /** Forward: geodetic (deg) -> projected metres. */
    fun forward(latDeg: Double, lonDeg: Double): Projected {
        val phi = Math.toRadians(latDeg)
        // Wrapping keeps the offset small across the antimeridian. For example, cm 179 and lon
        // -179 give -358 degrees, which wraps to 2.
        var lam = Math.toRadians(lonDeg) - lon0
        // wrap to [-pi, pi]
        while (lam > Math.PI) lam -= 2 * Math.PI
        while (lam < -Math.PI) lam += 2 * Math.PI

        val (xiP, etaP) = conformalXiPrime(phi, lam)

        var xi = xiP
        var eta = etaP
        for (j in 1..4) {
            xi += alpha[j] * Math.sin(2 * j * xiP) * Math.cosh(2 * j * etaP)
            eta += alpha[j] * Math.cos(2 * j * xiP) * Math.sinh(2 * j * etaP)
        }

        // The ground scale stretches only the distances from the false origin. fe and fn are added
        // unscaled.
        val easting = fe + k0 * A * eta * groundScale
        val northing = fn + k0 * (A * xi - m0) * groundScale
        return Projected(easting, northing)
    }

    /** Inverse: projected metres -> geodetic (deg, deg). */
    fun inverse(easting: Double, northing: Double): Pair<Double, Double> {
        // Undoes forward in reverse order: remove the false origin, divide out the ground scale,
        // then divide by k0 * A. Adding m0 * k0 restores the arc that forward subtracted.
        val eta = (easting - fe) / groundScale / (k0 * A)
        var xi = ((northing - fn) / groundScale + m0 * k0) / (k0 * A)
        // series reversion to the Gauss-Schreiber coordinates
        var xiTmp = xi
        var etaTmp = eta
        for (j in 1..4) {
            // Each term uses the unreduced xi and eta, not the running sums.
            xiTmp -= beta[j] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta)
            etaTmp -= beta[j] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta)
        }
        xi = xiTmp
        val etaF = etaTmp

        // conformal -> geodetic latitude
        val chi = Math.asin(Math.sin(xi) / Math.cosh(etaF))
        var phi = chi
        for (j in 1..4) {
            phi += delta[j] * Math.sin(2 * j * chi)
        }
        var lam = Math.atan2(Math.sinh(etaF), Math.cos(xi))
        lam += lon0
        // wrap to [-pi, pi]
        while (lam > Math.PI) lam -= 2 * Math.PI
        while (lam < -Math.PI) lam += 2 * Math.PI

        return Math.toDegrees(phi) to Math.toDegrees(lam)
    }

    /**
     * This is infinite at |x| = 1, which conformalXiPrime reaches at latitude plus or minus 90
     * degrees.
     */
    private fun atanh(x: Double): Double = 0.5 * Math.log((1 + x) / (1 - x))
}
