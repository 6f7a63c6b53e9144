/*
 * Builds the projection-origin caption for a survey plan, printing a UTM zone when a transverse
 * Mercator definition carries standard UTM parameters, and its central meridian otherwise.
 */
@file:JvmName("SurveyPlanLayoutKt")

package com.lanmevan.app.domain.plan

import com.lanmevan.app.domain.cogo.AngleFormatter
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.ProjectionDef

import kotlin.math.abs
import kotlin.math.round

/** Projection origin text for a coordinate system; empty when there is none. */
fun originOf(def: CoordinateSystemDef?): String {
    if (def == null) return ""
    return when (val p = def.projection) {
        is ProjectionDef.Utm -> "U. T. M. ( ZONE ${p.zone} )"
        is ProjectionDef.TransverseMercator -> {
            // Standard UTM zone formula: a central meridian of 33° gives (33 + 183) / 6 = 36.
            val zone = (p.centralMeridianDeg + 183.0) / 6.0
            // A non-integer zone, such as 34° giving 36.17, fails this check and falls back to the
            // T.M. caption.
            val isUtm = abs(p.scaleFactor - 0.9996) < 1e-9 &&
                abs(p.falseEasting - 500_000.0) < 1e-6 &&
                (abs(p.falseNorthing) < 1e-6 || abs(p.falseNorthing - 10_000_000.0) < 1e-6) &&
                abs(zone - round(zone)) < 1e-9 && abs(p.originLatitudeDeg) < 1e-12
            if (isUtm) "U. T. M. ( ZONE ${zone.toInt()} )"
            else "T. M. ( C.M. ${AngleFormatter.dms(p.centralMeridianDeg, 0)} )"
        }
    }
}
