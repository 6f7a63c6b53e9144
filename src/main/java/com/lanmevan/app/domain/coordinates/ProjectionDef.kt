/*
 * Describes map projections as a closed set. Transverse Mercator holds its parameters directly,
 * while UTM stores only a zone and hemisphere and expands them through asTransverseMercator, so
 * callers can reduce either case to one form. A companion helper picks the zone for a longitude.
 */
package com.lanmevan.app.domain.coordinates

/**
 * A projection.
 * UTM is a parameterization of TransverseMercator.
 */
sealed interface ProjectionDef {
    val label: String

    /** Transverse Mercator projection. */
    data class TransverseMercator(
        val centralMeridianDeg: Double,
        val originLatitudeDeg: Double = 0.0,
        val scaleFactor: Double = 0.9996,
        val falseEasting: Double = 500_000.0,
        val falseNorthing: Double = 0.0,
        val averageLatitudeDeg: Double = 0.0,
        val projectionHeightM: Double = 0.0,
    ) : ProjectionDef {
        override val label = "Transverse Mercator"
    }

    /**
     * Universal Transverse Mercator, determined by [zone] and [north];
     * [asTransverseMercator] gives the equivalent Transverse Mercator.
     */
    data class Utm(
        val zone: Int,
        val north: Boolean = true,
        val averageLatitudeDeg: Double = 0.0,
        val projectionHeightM: Double = 0.0,
    ) : ProjectionDef {
        /**
         * Keeps asTransverseMercator's central meridian within -177..177 degrees.
         */
        init { require(zone in 1..60) { "UTM zone must be 1..60" } }
        override val label = "UTM"

        /**
         * The central meridian is zone*6-183, so zone 31 gives 3°. The southern hemisphere gets a
         * 10,000,000 m false northing.
         */
        fun asTransverseMercator() = TransverseMercator(
            centralMeridianDeg = (zone * 6) - 183.0,
            originLatitudeDeg = 0.0,
            scaleFactor = 0.9996,
            falseEasting = 500_000.0,
            falseNorthing = if (north) 0.0 else 10_000_000.0,
            averageLatitudeDeg = averageLatitudeDeg,
            projectionHeightM = projectionHeightM,
        )
    }

    companion object {
        /** The UTM zone (1..60) containing [lonDeg]. */
        fun utmZoneFor(lonDeg: Double): Int {
            // Zones are 6° wide starting at -180°. For example, lonDeg 3.0 gives floor(183/6)=30,
            // plus 1, which is zone 31.
            val z = ((lonDeg + 180.0) / 6.0).let { kotlin.math.floor(it).toInt() + 1 }
            // Clamps so that lonDeg 180.0, which yields 61, and longitudes beyond ±180 still map
            // to a valid zone.
            return z.coerceIn(1, 60)
        }
    }
}
