package com.lanmevan.app.ui

import com.lanmevan.app.domain.coordinates.CoordinateTransformer

/**
 * Map-to-project alignment check.
 *
 * The operator picks a surveyed marker and taps the same spot on the displayed map. One
 * reading records the marker's project coordinates and WGS84 position together with the
 * tapped WGS84 position and its project coordinates, so the difference between the two
 * project positions gives the map offset in metres.
 */
object MapOffsetCheck {

    /**
     * Builds one observation from a measured marker + the map tap that sat on it.
     * Returns null when either coordinate conversion fails.
     */
    fun compute(
        tr: CoordinateTransformer,
        name: String,
        e: Double, n: Double, elevation: Double,
        tapLat: Double, tapLon: Double,
    ): MapOffsetReading? {
        // The marker is converted first. A failure on either side drops the whole reading instead
        // of storing half of it.
        val ll = MapGeo.projectToGeo(tr, e, n, elevation) ?: return null
        val disp = MapGeo.geoToProject(tr, tapLat, tapLon) ?: return null
        return MapOffsetReading(name, e, n, ll.lat, ll.lon, tapLat, tapLon, disp.first, disp.second)
    }
}
