package com.lanmevan.app.domain.cogo

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Format azimuths/coordinates for display and parsing of entered angles. All
 * internal math is azimuth degrees clockwise from north (0..360); these helpers
 * only translate to and from the common surveying conventions.
 */
object AngleFormatter {

    /** Normalise any angle to 0..360. */
    fun normalise(deg: Double): Double {
        if (deg.isNaN() || deg.isInfinite()) return Double.NaN
        var d = deg % 360.0
        // Kotlin's % keeps the dividend's sign, e.g. -30 % 360 is -30, so negatives are lifted to
        // 330.
        if (d < 0.0) d += 360.0
        return d
    }

    // --- Formatting -------------------------------------------------------

    fun format(azimuthDeg: Double, format: AngleFormat, decimals: Int = 1): String {
        if (azimuthDeg.isNaN() || azimuthDeg.isInfinite()) return "-"
        val a = normalise(azimuthDeg)
        return when (format) {
            // decimals counts digits of seconds; degree and gon output gets three more, so 1 gives
            // four places.
            AngleFormat.DECIMAL -> "%.${decimals + 3}f°".format(Locale.US, a)
            AngleFormat.DMS -> dms(a, decimals)
            AngleFormat.QUADRANT -> quadrant(a, decimals)
            AngleFormat.GON -> "%.${decimals + 3}f gon".format(Locale.US, a * 400.0 / 360.0)
        }
    }

    /** Plain DMS string, always a positive 0..360 bearing. */
    fun dms(deg: Double, decimals: Int = 1): String {
        if (deg.isNaN() || deg.isInfinite()) return "-"
        val a = normalise(deg)
        val totalSec = a * 3600.0
        // Round once at the requested precision.
        val scale = 10.0.pow(decimals)
        // Full circle counted in rounding units: 1,296,000 s times 10^decimals, e.g. 12,960,000
        // tenths at decimals 1.
        val fullCircle = (1_296_000L * scale).toLong()
        // Wrap so a value that rounds up to a full circle shows as 0°.
        val secRounded = ((totalSec * scale).roundToLong() % fullCircle + fullCircle) % fullCircle
        // E.g. 359.99999° at decimals 1: 1,295,999.964 s rounds to 12,960,000 tenths, which wraps
        // to 0 and prints 0°00'00.0".
        val d = secRounded / (3600L * scale.toLong())
        val m = (secRounded / scale.toLong() % 3600L) / 60L
        val s = (secRounded / scale.toLong() % 60L)
        val frac = (secRounded % scale.toLong())
        val secStr = if (decimals > 0) "%02d.%0${decimals}d".format(s, frac) else "%02d".format(s)
        return "%d°%02d'%s\"".format(d, m, secStr)
    }

    /** Quadrant bearing like S 56°19'45.0" E. */
    fun quadrant(azimuthDeg: Double, decimals: Int = 1): String {
        if (azimuthDeg.isNaN() || azimuthDeg.isInfinite()) return "-"
        val a = normalise(azimuthDeg)
        val (ns, ew, ang) = when {
            // Exact cardinal azimuths fall in the earlier quadrant: 90° prints N 90°00'00.0" E and
            // 180° prints S 0°00'00.0" E.
            a <= 90.0 -> Triple("N", "E", a)
            a <= 180.0 -> Triple("S", "E", 180.0 - a)
            a <= 270.0 -> Triple("S", "W", a - 180.0)
            else -> Triple("N", "W", 360.0 - a)
        }
        return "$ns ${dms(ang, decimals)} $ew"
    }

    /** Distance/length with a given unit. */
    fun distance(metres: Double, unit: DistanceUnit, decimals: Int = 3): String {
        if (metres.isNaN() || metres.isInfinite()) return "-"
        val v = unit.fromMetres(metres)
        return "%.${decimals}f %s".format(Locale.US, v, unit.suffix)
    }

    /** Coordinate (easting/northing) with a given unit. */
    fun coordinate(metres: Double, unit: DistanceUnit, decimals: Int = 3, signed: Boolean = false): String {
        if (metres.isNaN() || metres.isInfinite()) return "-"
        val v = unit.fromMetres(metres)
        return if (signed) "%+.${decimals}f".format(Locale.US, v) else "%.${decimals}f".format(Locale.US, v)
    }

    // --- Parsing ----------------------------------------------------------

    /**
     * Parse an angle string into decimal azimuth degrees.
     * Accepts a single number of degrees ("123.4567"), or DMS like
     * "123 40 14.5" or "123°40'14.5"". Gon input is converted to degrees.
     * Returns null if it can't be parsed.
     */
    fun parseAngle(text: String, format: AngleFormat): Double? {
        val t = text.trim()
        if (t.isEmpty()) return null
        if (format == AngleFormat.GON) {
            val g = t.toDoubleOrNull() ?: return null
            return g * 360.0 / 400.0
        }
        if (format == AngleFormat.QUADRANT) {
            val ns = t.first().uppercaseChar()
            val ew = t.last().uppercaseChar()
            if ((ns == 'N' || ns == 'S') && (ew == 'E' || ew == 'W')) {
                val ang = parseAngle(t.substring(1, t.length - 1), AngleFormat.DMS) ?: return null
                return normalise(
                    when {
                        ns == 'N' && ew == 'E' -> ang
                        ns == 'S' && ew == 'E' -> 180.0 - ang
                        ns == 'S' -> 180.0 + ang
                        else -> 360.0 - ang
                    }
                )
            }
        }
        // Strip common separators to a list of numeric tokens.
        val tokens = t
            .split(' ', ':', '-', '°', '\'', '"', 'd', 'm', 's', 'D', 'M', 'S')
            .filter { it.isNotBlank() }
        if (tokens.isEmpty()) return null
        if (tokens.size == 1) return tokens[0].toDoubleOrNull()?.let { if (t.startsWith("-")) -it else it }
        // d m s
        val d = tokens[0].toDoubleOrNull() ?: return null
        // Missing minutes or seconds count as zero, so "12 30" is 12.5°.
        val m = tokens.getOrNull(1)?.toDoubleOrNull() ?: 0.0
        val s = tokens.getOrNull(2)?.toDoubleOrNull() ?: 0.0
        // Minutes and seconds must lie in 0 until 60; degrees are not range-checked.
        if (m < 0 || m >= 60 || s < 0 || s >= 60) return null
        // '-' is also a separator, so tokens never carry a sign; a leading '-' on the text negates
        // the whole angle, e.g. "-12 30" gives -12.5.
        val sign = if (t.startsWith("-")) -1.0 else 1.0
        return sign * (abs(d) + m / 60.0 + s / 3600.0)
    }
}
