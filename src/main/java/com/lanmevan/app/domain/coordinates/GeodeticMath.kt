/*
 * Converts between geodetic latitude, longitude and height and earth-centred Cartesian
 * coordinates, using only the ellipsoid's a and e2. toEcef is closed-form; toGeodetic takes
 * longitude directly and refines latitude and height together by fixed-point iteration.
 */
package com.lanmevan.app.domain.coordinates

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geodetic <-> ECEF conversion on a given ellipsoid.
 */
object GeodeticMath {

    fun toEcef(e: Ellipsoid, g: Geodetic): Ecef {
        val lat = Math.toRadians(g.latDeg)
        val lon = Math.toRadians(g.lonDeg)
        val sinLat = sin(lat)
        // Prime-vertical radius of curvature; at latitude 0 it equals a.
        val N = e.a / sqrt(1.0 - e.e2 * sinLat * sinLat)
        return Ecef(
            (N + g.h) * cos(lat) * cos(lon),
            (N + g.h) * cos(lat) * sin(lon),
            (N * (1.0 - e.e2) + g.h) * sinLat,
        )
    }

    /** Iterative ECEF -> geodetic; stops once latitude changes by less than 1e-14 rad, or after 20 iterations. */
    fun toGeodetic(e: Ellipsoid, p: Ecef): Geodetic {
        val lon = atan2(p.y, p.x)
        val r = sqrt(p.x * p.x + p.y * p.y)
        // This is the update formula below with h = 0, since N / (N + 0) = 1.
        var lat = atan2(p.z, r * (1.0 - e.e2)) // initial guess
        var h = 0.0
        for (iteration in 0 until 20) {
            val sinLat = sin(lat)
            val N = e.a / sqrt(1.0 - e.e2 * sinLat * sinLat)
            // Near a pole cos(lat) approaches 0, so height is taken from z instead.
            h = if (kotlin.math.abs(cos(lat)) > 1e-10) {
                r / cos(lat) - N
            } else {
                kotlin.math.abs(p.z) / kotlin.math.abs(sinLat) - N * (1.0 - e.e2)
            }
            val next = atan2(p.z, r * (1.0 - e.e2 * N / (N + h)))
            if (kotlin.math.abs(next - lat) < 1e-14) {
                lat = next
                break
            }
            lat = next
        }
        return Geodetic(Math.toDegrees(lat), Math.toDegrees(lon), h)
    }
}
