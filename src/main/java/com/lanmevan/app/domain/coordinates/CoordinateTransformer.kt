package com.lanmevan.app.domain.coordinates

/**
 * Transforms WGS84 (lat, lon, ellipsoidal height — what a GNSS
 * receiver reports) into ([CoordinateSystemDef]) `(easting, northing, height)`:
 *
 *  1. WGS84 geodetic → WGS84 geocentric (ECEF)
 *  2. (optional) Helmert datum shift → local-datum geocentric
 *  3. local-datum geocentric → local-datum geodetic
 *  4. local geodetic → projected plane via [TransverseMercatorProjector]
 *  5. (optional) translation and constant vertical offset from the [HorizontalAdjustment] /
 *     [VerticalAdjustment] field adjustments
 *
 * The inverse (`project → lat/lon`) reverses the same steps.
 */
public class CoordinateTransformer(public val system: CoordinateSystemDef) {

    private val datum = DatumTransformer(system.datum)
    private val wgs84 = Ellipsoid.WGS84
    private val local = system.ellipsoid
    private val projector = TransverseMercatorProjector(local, asTm(system.projection))

    /**
     * Only a Translation shifts the grid; any other HorizontalAdjustment gives 0.0 here, so both
     * directions skip it.
     */
    private val dE = (system.horizontal as? HorizontalAdjustment.Translation)?.dEasting ?: 0.0
    private val dN = (system.horizontal as? HorizontalAdjustment.Translation)?.dNorthing ?: 0.0
    /**
     * The vertical offset touches height only, never easting or northing.
     */
    private val dZ = (system.vertical as? VerticalAdjustment.ConstantOffset)?.dz ?: 0.0

    /** Forward transform: WGS84 lat/lon (deg) + ellipsoidal height (m) → projected [ProjectedPosition]. */
    public fun forward(latDeg: Double, lonDeg: Double, ellipsoidalHeightM: Double): ProjectedPosition {
        // Height must pass through ECEF with lat/lon, because a geocentric datum shift moves all
        // three together.
        val ecefWgs = GeodeticMath.toEcef(wgs84, Geodetic(latDeg, lonDeg, ellipsoidalHeightM))
        val ecefLocal = datum.wgs84ToLocal(ecefWgs)
        val localGeo = GeodeticMath.toGeodetic(local, ecefLocal)
        // Projection runs on the local ellipsoid's lat/lon, not WGS84's, and the local ellipsoidal
        // height becomes the output height.
        val proj = projector.forward(localGeo.latDeg, localGeo.lonDeg)
        return ProjectedPosition(
            easting = proj.easting + dE,
            northing = proj.northing + dN,
            elevation = localGeo.h + dZ,
            localGeodetic = localGeo,
        )
    }

    /** Inverse transform: projected grid position (+ height) → WGS84 [Geodetic] (lat/lon/height). */
    public fun inverse(easting: Double, northing: Double, elevation: Double): Geodetic {
        // Offsets come off before the inverse projection, mirroring forward; with dE = 100,
        // easting 500100 enters the projector as 500000.
        val (latLocal, lonLocal) = projector.inverse(easting - dE, northing - dN)
        val elevLocal = elevation - dZ
        val ecefLocal = GeodeticMath.toEcef(local, Geodetic(latLocal, lonLocal, elevLocal))
        val ecefWgs = datum.localToWgs84(ecefLocal)
        return GeodeticMath.toGeodetic(wgs84, ecefWgs)
    }

    /**
     * The when has no else, so a new ProjectionDef variant fails to compile until it is handled
     * here.
     */
    private fun asTm(p: ProjectionDef): ProjectionDef.TransverseMercator = when (p) {
        is ProjectionDef.TransverseMercator -> p
        is ProjectionDef.Utm -> p.asTransverseMercator()
    }

    /**
     * The zone comes from lonDeg alone; the hemisphere comes only from north.
     */
    public companion object {
        /** Build a WGS84-UTM [CoordinateSystemDef] for a zone (no datum/grid shift). */
        public fun wgs84Utm(name: String, lonDeg: Double, north: Boolean): CoordinateSystemDef =
            CoordinateSystemDef(
                name = name,
                ellipsoid = Ellipsoid.WGS84,
                projection = ProjectionDef.Utm(ProjectionDef.utmZoneFor(lonDeg), north),
            )
    }
}
