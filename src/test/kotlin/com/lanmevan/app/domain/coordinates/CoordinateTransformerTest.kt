/*
 * Checks CoordinateTransformer against fixed grid values for a predefined Helmert plus transverse
 * Mercator definition and for a WGS84 UTM south zone. It covers forward results, inverse results,
 * and round trips. forward returns grid easting, northing and elevation plus the intermediate
 * local geodetic position, and inverse maps the grid back to WGS84 latitude, longitude and height.
 */
package com.lanmevan.app.domain.coordinates

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Expected grid values come from an independent Python computation (Snyder's USGS transverse
 * Mercator series, a full rotation-matrix Helmert and Bowring's geodetic inverse), not from this
 * code.
 */
class CoordinateTransformerTest {

    @Test
    fun landStarForwardAppliesCoordinateFrameHelmertThenTmOnClarke() {
        // The named definition supplies the datum shift, ellipsoid and projection.
        val t = CoordinateTransformer(LandStarCrs.definition("LandStar"))
        // Arguments are latitude, longitude and ellipsoidal height.
        val p = t.forward(36.75, 3.05, 120.0)
        assertEquals(504472.6012, p.easting, 0.01)
        assertEquals(4066990.6523, p.northing, 0.01)
        // Elevation 124.6568 differs from the input 120, so height comes out of the datum shift
        // and is not passed through.
        assertEquals(124.6568, p.elevation, 0.01)
        assertEquals(36.75127026603297, p.localGeodetic.latDeg, 1e-7)
        assertEquals(3.0501028680072713, p.localGeodetic.lonDeg, 1e-7)
    }

    @Test
    fun landStarInverseReturnsTheWgs84Input() {
        val t = CoordinateTransformer(LandStarCrs.definition("LandStar"))
        // Feeds the forward output back in and expects the original input to within 1e-7°.
        val g = t.inverse(504472.6012, 4066990.6523, 124.6568)
        assertEquals(36.75, g.latDeg, 1e-7)
        assertEquals(3.05, g.lonDeg, 1e-7)
        assertEquals(120.0, g.h, 0.01)
    }

    @Test
    fun utmSouthZoneFromLongitudeForwardAndInverse() {
        // Zone from longitude: floor((18.4 + 180) / 6) + 1 = 34.
        val sys = CoordinateTransformer.wgs84Utm("UTM", 18.4, north = false)
        assertEquals(34, (sys.projection as ProjectionDef.Utm).zone)
        val t = CoordinateTransformer(sys)
        val p = t.forward(-33.9, 18.4, 50.0)
        assertEquals(259583.2216, p.easting, 0.005)
        assertEquals(6245888.0454, p.northing, 0.005)
        // With no datum shift the height comes through unchanged.
        assertEquals(50.0, p.elevation, 1e-6)
        val g = t.inverse(p.easting, p.northing, p.elevation)
        assertEquals(-33.9, g.latDeg, 1e-9)
        assertEquals(18.4, g.lonDeg, 1e-9)
    }

    @Test
    fun helmertInverseUndoesApply() {
        // apply followed by applyInverse must return the original ECEF point to within a
        // micrometre.
        val q = LandStarCrs.helmert.applyInverse(LandStarCrs.helmert.apply(Ecef(4_000_000.0, 300_000.0, 4_900_000.0)))
        assertEquals(4_000_000.0, q.x, 1e-6)
        assertEquals(300_000.0, q.y, 1e-6)
        assertEquals(4_900_000.0, q.z, 1e-6)
    }
}
