package com.lanmevan.app.ui

import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import kotlin.math.abs

/**
 * Zoom bounds for the app's `MapView`s and the conversions between projected and geographic
 * coordinates used by the map.
 */
object MapGeo {

    /**
     * Kept inside the Web Mercator cutoff of about 85.05 degrees, so every usable point can be
     * drawn.
     */
    const val MAX_LAT: Double = 85.0
    const val MIN_ZOOM: Float = 2.0f
    const val MAX_ZOOM: Float = 20.0f

    /**
     * True when [p] is finite and lies within [MAX_LAT] latitude and 180 degrees longitude.
     */
    fun isUsable(p: GeoPoint?): Boolean = p != null && !p.lat.isInfinite() && !p.lat.isNaN() &&
        !p.lon.isInfinite() && !p.lon.isNaN() && abs(p.lat) <= MAX_LAT && abs(p.lon) <= 180.0

    /**
     * Converts a PROJECTED coordinate to a [GeoPoint]. Returns null for non-finite input, when
     * [CoordinateTransformer.inverse] throws, or when the result is not usable.
     */
    fun projectToGeo(
        tr: CoordinateTransformer,
        easting: Double,
        northing: Double,
        elevation: Double = 0.0,
    ): GeoPoint? {
        // Non-finite input is rejected up front rather than handed to the transform.
        if (easting.isInfinite() || easting.isNaN()) return null
        if (northing.isInfinite() || northing.isNaN()) return null
        if (elevation.isInfinite() || elevation.isNaN()) return null
        return try {
            val llh = tr.inverse(easting, northing, elevation)
            // A transform result that is out of range or non-finite yields null, not a point the
            // map cannot draw.
            GeoPoint(llh.latDeg, llh.lonDeg).takeIf(::isUsable)
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * Geographic (lat, lon) → projected (easting, northing) through [tr]. Returns null for
     * non-finite input or output, or when the transform throws.
     */
    fun geoToProject(tr: CoordinateTransformer, lat: Double, lon: Double): Pair<Double, Double>? {
        if (lat.isInfinite() || lat.isNaN()) return null
        if (lon.isInfinite() || lon.isNaN()) return null
        return try {
            // Height is fixed at 0 and the returned height is ignored; only easting and northing
            // are checked and returned.
            val neh = tr.forward(lat, lon, 0.0)
            if (neh.easting.isNaN() || neh.easting.isInfinite()) return null
            if (neh.northing.isNaN() || neh.northing.isInfinite()) return null
            neh.easting to neh.northing
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * Clamps [z] to [MIN_ZOOM]..[MAX_ZOOM]; NaN, which would pass through `coerceIn`,
     * becomes [MIN_ZOOM].
     */
    fun clampZoom(z: Float): Float = if (z.isNaN()) MIN_ZOOM else z.coerceIn(MIN_ZOOM, MAX_ZOOM)
}
