/*
 * Builds a step-by-step diagnostic of the coordinate chain. The trace function converts the input
 * to WGS84 ECEF, applies the system's datum shift, and calls forward for the grid result. It also
 * formats the ellipsoid, projection and datum parameters as text. TransformTrace holds those
 * values, and report renders them as lines ending with the parameter dump.
 */
package com.lanmevan.app.domain.coordinates

data class TransformTrace(
    val input: Geodetic,                 // lat/lon/ell-h entered
    val wgs84Ecef: Ecef,                 // ECEF on the WGS84 ellipsoid
    val afterDatumShift: Ecef,           // ECEF after the datum shift
    val localGeodetic: Geodetic,         // geodetic on the system ellipsoid
    val easting: Double,
    val northing: Double,
    val height: Double,
    val parameters: String,              // human-readable parameter dump
) {
    /**
     * Angles print with 10 decimals and metres with 4; the parameter text is appended last, with
     * no trailing newline.
     */
    fun report(): String = buildString {
        appendLine("INPUT  lat=%.10f lon=%.10f h=%.4f".format(input.latDeg, input.lonDeg, input.h))
        appendLine("WGS84 ECEF        X=%.4f Y=%.4f Z=%.4f".format(wgs84Ecef.x, wgs84Ecef.y, wgs84Ecef.z))
        appendLine("After datum shift X=%.4f Y=%.4f Z=%.4f".format(afterDatumShift.x, afterDatumShift.y, afterDatumShift.z))
        appendLine("Local geodetic    lat=%.10f lon=%.10f h=%.4f".format(localGeodetic.latDeg, localGeodetic.lonDeg, localGeodetic.h))
        appendLine("GRID   E=%.4f N=%.4f H=%.4f".format(easting, northing, height))
        append(parameters)
    }
}

/**
 * Same chain as [CoordinateTransformer.forward], but records every intermediate
 * value and prints the parameters in force.
 *
 * The parameter dump prints the datum shift exactly as applied (rotations as
 * decimal arc-seconds).
 */
fun CoordinateTransformer.trace(
    latDeg: Double, lonDeg: Double, ellipsoidalHeightM: Double,
): TransformTrace {
    val sys = system

    val wgs = GeodeticMath.toEcef(
        Ellipsoid.WGS84, Geodetic(latDeg, lonDeg, ellipsoidalHeightM),
    )
    // The shifted ECEF is computed here on its own, while the local geodetic and grid values below
    // come from forward's result.
    val local = DatumTransformer(sys.datum).wgs84ToLocal(wgs)
    val result = forward(latDeg, lonDeg, ellipsoidalHeightM)

    // The when must cover every projection kind to compile, so a new ProjectionDef subtype needs a
    // branch here.
    val tm: ProjectionDef.TransverseMercator = when (val p = sys.projection) {
        is ProjectionDef.TransverseMercator -> p
        is ProjectionDef.Utm -> p.asTransverseMercator()   // UTM reported as its TM definition
    }

    val datumText = when (val d = sys.datum) {
        is DatumTransformDef.None ->
            "Datum: none"
        is DatumTransformDef.ThreeParameter ->
            "Datum: 3 parameters tx=${d.txM} ty=${d.tyM} tz=${d.tzM}" +
                " direction=${d.direction.label}"
        is DatumTransformDef.SevenParameter -> {
            // The printed factor is 1 + ppm·1e-6, so scalePpm 2.5 shows as factor 1.0000025.
            val h = d.helmert
            "Datum: 7 parameters tx=${h.txM} ty=${h.tyM} tz=${h.tzM}" +
                " rx=${h.rxArcSec}\" ry=${h.ryArcSec}\" rz=${h.rzArcSec}\"" +
                " scale=${h.scalePpm}ppm" +
                " (factor ${1 + h.scalePpm * 1e-6})" +
                " direction=${d.direction.label}" +
                " convention=${h.convention.label}"
        }
    }

    // The ellipsoid, projection and datum texts are joined with newlines, giving three lines with
    // no trailing newline.
    val params = "Ellipsoid: ${sys.ellipsoid.name} a=${sys.ellipsoid.a} 1/f=${sys.ellipsoid.invF}\n" +
        "Projection: TM cm=${tm.centralMeridianDeg} lat0=${tm.originLatitudeDeg}" +
        " k0=${tm.scaleFactor} FE=${tm.falseEasting} FN=${tm.falseNorthing}" +
        " avgLat=${tm.averageLatitudeDeg}" +
        " projH=${tm.projectionHeightM}\n" +
        datumText

    // The height field takes forward's elevation rather than the ellipsoidal input height, which
    // is kept separately in input.
    return TransformTrace(
        input = Geodetic(latDeg, lonDeg, ellipsoidalHeightM),
        wgs84Ecef = wgs,
        afterDatumShift = local,
        localGeodetic = result.localGeodetic,
        easting = result.easting,
        northing = result.northing,
        height = result.elevation,
        parameters = params,
    )
}
