package com.lanmevan.app.domain.coordinates

import kotlin.math.abs

/**
 * A reference ellipsoid, defined by semi-major axis [a] (metres) and inverse flattening [invF].
 * All derived earth parameters are computed from these two.
 *
 * [invF] = 0.0 denotes a sphere (flattening 0).
 */
public data class Ellipsoid(
    val name: String,
    val a: Double,
    val invF: Double,
) {
    /**
     * With invF = 0, f, e2, ep2 and n are all 0 and b equals a.
     */
    init {
        require(a > 0.0) { "Semi-major axis must be positive" }
        // invF at or below 1 would give f ≥ 1 and b ≤ 0; invF = 1 gives b = 0. NaN fails both
        // tests.
        require(invF == 0.0 || invF > 1.0) { "Inverse flattening must be 0 (sphere) or greater than 1" }
    }

    /** Flattening. */
    public val f: Double = if (invF > 0.0) 1.0 / invF else 0.0

    /** Semi-minor axis. */
    public val b: Double = a * (1.0 - f)

    /** First eccentricity squared, e² = 2f − f². */
    public val e2: Double = (2.0 - f) * f

    /** Second eccentricity squared. */
    public val ep2: Double = e2 / (1.0 - e2)

    /** Third flattening n = f / (2 − f). */
    public val n: Double = f / (2.0 - f)

    /** True when this ellipsoid is the same shape as [o] (semi-major axis within 0.1 mm, flattening within 1e-12). */
    public fun sameShapeAs(o: Ellipsoid): Boolean =
        abs(a - o.a) < 1e-4 && abs(f - o.f) < 1e-12

    public companion object {
        /**
         * No library entry has this name, so byName(CUSTOM) returns null.
         */
        public const val CUSTOM: String = "Custom"

        public val WGS84: Ellipsoid = Ellipsoid("WGS 84", 6_378_137.0, 298.257223563)
        /**
         * This shares a with WGS84, but f differs by about 1.6e-11, above the 1e-12 tolerance, so
         * sameShapeAs reports false.
         */
        public val GRS80: Ellipsoid = Ellipsoid("GRS 1980", 6_378_137.0, 298.257222101)
        public val CLARKE_1880_RGS: Ellipsoid = Ellipsoid("Clarke 1880 (RGS)", 6_378_249.145, 293.465)
        public val CLARKE_1880_IGN: Ellipsoid =
            Ellipsoid("Clarke 1880 (IGN)", 6_378_249.2, 293.4660208)
        public val CLARKE_1866: Ellipsoid = Ellipsoid("Clarke 1866", 6_378_206.4, 294.978698214)
        public val AIRY_1830: Ellipsoid = Ellipsoid("Airy 1830", 6_377_563.396, 299.3249646)
        public val BESSEL_1841: Ellipsoid = Ellipsoid("Bessel 1841", 6_377_397.155, 299.1528128)
        public val INTERNATIONAL_1924: Ellipsoid = Ellipsoid("International 1924", 6_378_388.0, 297.0)
        public val KRASSOWSKY_1940: Ellipsoid = Ellipsoid("Krassowsky 1940", 6_378_245.0, 298.3)

        public val library: List<Ellipsoid> = listOf(
            WGS84,
            GRS80,
            CLARKE_1880_RGS,
            CLARKE_1880_IGN,
            CLARKE_1866,
            AIRY_1830,
            BESSEL_1841,
            INTERNATIONAL_1924,
            KRASSOWSKY_1940,
        )

        /**
         * This is an exact, case-sensitive match. Data-class equality also compares name, so use
         * sameShapeAs to compare figures.
         */
        public fun byName(name: String): Ellipsoid? = library.firstOrNull { it.name == name }
    }
}
