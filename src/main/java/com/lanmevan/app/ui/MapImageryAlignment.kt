package com.lanmevan.app.ui

import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Map-imagery alignment helpers.
 *
 * An [ImageryAlignment] (dE, dN) shift is applied in project coordinates between the
 * project frame and the displayed WGS84 map. [diagnose] fits both a pure translation and a
 * full similarity (Helmert) transform to calibration readings, so a constant shift ("apply")
 * can be told apart from a rotation/scale difference ("do not apply").
 */
object MapImageryAlignment {

    /** Residual RMS (m) at or below which a shift is a clean translation/"apply" case. */
    const val TRANSLATION_TOLERANCE_M = 0.75

    /** Display WGS84 of a project point, with the imagery alignment applied. */
    fun toDisplay(
        tr: CoordinateTransformer, e: Double, n: Double, elevation: Double,
        a: ImageryAlignment,
    ): GeoPoint? = MapGeo.projectToGeo(tr, e + a.dE, n + a.dN, elevation)

    /** Project coordinates of a displayed map point under the imagery alignment
     *  (the inverse of [toDisplay]). */
    fun fromDisplay(
        tr: CoordinateTransformer, lat: Double, lon: Double, a: ImageryAlignment,
    ): Pair<Double, Double>? = MapGeo.geoToProject(tr, lat, lon)?.let { (e, n) -> e - a.dE to n - a.dN }

    /**
     * Display WGS84 of a fixed geographic point, with the imagery alignment applied: the point
     * is converted to project coordinates, shifted by `(+dE, +dN)` and converted back.
     * Returns the point unchanged when no alignment is set, and `null` when either conversion
     * fails.
     */
    fun wgsToDisplay(
        tr: CoordinateTransformer, g: GeoPoint, a: ImageryAlignment,
    ): GeoPoint? {
        // With no alignment the point is returned as given, skipping the round trip, so it still
        // shows even where a conversion would fail.
        if (a.isNone) return g
        val (e, n) = MapGeo.geoToProject(tr, g.lat, g.lon) ?: return null
        return MapGeo.projectToGeo(tr, e + a.dE, n + a.dN, 0.0)
    }

    enum class Kind(val label: String) {
        TOO_FEW("Measure at least three well-spread points"),
        TRANSLATION("Constant imagery shift (translation): the imagery is displaced; alignment can be applied"),
        ROTATION_SCALE("Shift varies with position (rotation/scale): not a simple imagery shift; alignment not applied"),
        INCONSISTENT("Readings disagree: the features were probably not picked at the same spot; re-measure"),
    }

    data class Diagnosis(
        val kind: Kind,
        val meanDE: Double,
        val meanDN: Double,
        /** Pure-translation residual RMS (m); ~0 for a perfect constant shift. */
        val residualRms: Double,
        /** Residual RMS (m) after a full similarity (Helmert) fit; rotation/scale shows up here. */
        val helmertResidualRms: Double,
        val rotationDeg: Double,
        val scalePpm: Double,
    ) {
        /** Whether the readings show a pure translation, so the alignment can be applied. */
        val canApply: Boolean get() = kind == Kind.TRANSLATION
    }

    fun diagnose(r: List<MapOffsetReading>): Diagnosis {
        val nR = r.size
        // Without this guard every mean below would divide by zero and give NaN.
        if (nR == 0) return Diagnosis(Kind.TOO_FEW, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)

        val meanDE = r.sumOf { it.dE } / nR
        val meanDN = r.sumOf { it.dN } / nR
        // Spread of the individual shifts about their mean. For example, shifts (1, 0) and (-1, 0)
        // give a mean of 0 and an RMS of 1 m.
        val residualRms =
            sqrt((r.sumOf { (it.dE - meanDE) * (it.dE - meanDE) + (it.dN - meanDN) * (it.dN - meanDN) }) / nR)

        // Least-squares similarity (Helmert) predicting the displayed (tapped) spots from the
        // measured project points: d = dc + S*(p - pc), with a = S*cos(theta), b = S*sin(theta).
        val pcE = r.sumOf { it.projectE } / nR
        val pcN = r.sumOf { it.projectN } / nR
        val dcE = r.sumOf { it.tapE } / nR
        val dcN = r.sumOf { it.tapN } / nR
        var var_d = 0.0
        var sdm = 0.0
        var cross = 0.0
        for (p in r) {
            val ux = p.projectE - pcE
            val uy = p.projectN - pcN
            val vx = p.tapE - dcE
            val vy = p.tapN - dcN
            var_d += ux * ux + uy * uy
            sdm += ux * vx + uy * vy
            cross += ux * vy - uy * vx
        }
        // When all project points coincide (a single reading, or repeated taps on one marker), the
        // fit is undefined. The identity a=1, b=0 is used instead, giving 0° and 0 ppm.
        val (a, b) = if (var_d > 1e-9) (sdm / var_d to cross / var_d) else (1.0 to 0.0)
        val hRms = sqrt(
            r.sumOf { p ->
                val ux = p.projectE - pcE
                val uy = p.projectN - pcN
                // Applies the rotation-scale matrix [a -b; b a] about the centroids. These errors
                // measure what the similarity fit leaves unexplained.
                val eE = p.tapE - (dcE + a * ux - b * uy)
                val eN = p.tapN - (dcN + b * ux + a * uy)
                eE * eE + eN * eN
            } / nR,
        )
        val thetaDeg = Math.toDegrees(atan2(b, a))
        // For example, a=1.0002 and b=0 give hypot 1.0002, which is +200 ppm and 0°.
        val scalePpm = (hypot(a, b) - 1.0) * 1e6

        // The first match wins. Under three readings is TOO_FEW even though the metrics are still
        // returned. Translation is tested before Helmert, so a consistent shift is never reported
        // as rotation/scale.
        val kind = when {
            nR < 3 -> Kind.TOO_FEW
            residualRms <= TRANSLATION_TOLERANCE_M -> Kind.TRANSLATION
            hRms <= TRANSLATION_TOLERANCE_M -> Kind.ROTATION_SCALE
            else -> Kind.INCONSISTENT
        }
        return Diagnosis(kind, meanDE, meanDN, residualRms, hRms, thetaDeg, scalePpm)
    }
}
