package com.lanmevan.app.domain.coordinates

/**
 * The built-in landSTAR system: Clarke 1880 (RGS) ellipsoid, Transverse Mercator on
 * central meridian 3°, and a coordinate-frame seven-parameter transform applied from
 * WGS 84 to the local datum.
 */
object LandStarCrs {

    const val TX = 180.4722
    const val TY = 98.2142
    const val TZ = -113.2105
    const val RX_ARCSEC = -4.944062
    const val RY_ARCSEC = -0.021137
    const val RZ_ARCSEC = -0.466633
    const val SCALE_PPM = -13.962795346535

    /** A mistyped variant of [TZ]; not used by [helmert]. */
    const val MISTYPED_TZ = -133.2105

    /**
     * The rotation signs above hold only under coordinate-frame; position-vector would negate
     * them.
     */
    val ROTATION_CONVENTION = RotationConvention.COORDINATE_FRAME

    val helmert = Helmert(
        txM = TX, tyM = TY, tzM = TZ,
        rxArcSec = RX_ARCSEC, ryArcSec = RY_ARCSEC, rzArcSec = RZ_ARCSEC,
        scalePpm = SCALE_PPM,
        convention = ROTATION_CONVENTION,
    )

    /**
     * Central meridian 3°, scale 0.9996 and false easting 500,000 match UTM zone 31 north, but on
     * Clarke 1880.
     */
    fun definition(name: String) = CoordinateSystemDef(
        name = name,
        ellipsoid = Ellipsoid.CLARKE_1880_RGS,
        projection = ProjectionDef.TransverseMercator(3.0, 0.0, 0.9996, 500_000.0, 0.0, 0.0, 0.0),
        datum = DatumTransformDef.SevenParameter(helmert, TransformDirection.WGS84_TO_LOCAL),
    )
}
