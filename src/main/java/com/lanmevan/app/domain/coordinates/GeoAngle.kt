package com.lanmevan.app.domain.coordinates

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * Parses and formats geodetic latitude/longitude as degrees-minutes-seconds with a hemisphere letter,
 * e.g. `3°00'00.00000" N` / `74°12'30" W`. Decimal degrees are still accepted.
 */
object GeoAngle {

    /** Default precision of the seconds field: 5 decimals of a second is sub-millimetre on the ground. */
    const val SECONDS_DECIMALS = 5

    /**
     * Needs at least one digit before any decimal point, so ".5", exponents and signs never match;
     * the sign is removed earlier.
     */
    private val NUMBER = Regex("""^\d+(\.\d+)?$""")

    /**
     * Parse a D/M/S (or plain decimal) string into signed decimal degrees. The trailing letter must match
     * the [axis] (N/S for latitude, E/W for longitude). Splits on whitespace, degree/minute/second marks,
     * colons and hyphens between digits, so it accepts `3°00'00.00000"`, `3 00 00`, `3:0:0`, `3-0-0`, or `3.5`.
     */
    fun parse(text: String, axis: AngleAxis): AngleParse {
        var s = text.trim()
        if (s.isEmpty()) return AngleParse.Err("Enter the ${axis.noun}")

        var hemisphere: Char? = null
        // The hemisphere letter is taken off before the sign check, so "-3 S" can be caught as a
        // double negative.
        val last = s.last().uppercaseChar()
        if (last == 'N' || last == 'S' || last == 'E' || last == 'W') {
            if (last != axis.positiveLetter && last != axis.negativeLetter) {
                return AngleParse.Err("A ${axis.noun} uses ${axis.positiveLetter} or ${axis.negativeLetter}, not $last")
            }
            hemisphere = last
            s = s.dropLast(1).trim()
        }

        var negative = false
        if (s.startsWith("-") || s.startsWith("+")) {
            negative = s.startsWith("-")
            s = s.drop(1).trim()
        }
        // Only a minus conflicts with a letter; "+3 S" is accepted and gives -3.
        if (hemisphere != null && negative) {
            return AngleParse.Err("Use either a minus sign or ${axis.negativeLetter}, not both")
        }
        if (hemisphere == axis.negativeLetter) negative = true

        // Treat an embedded hyphen between digits as a field separator (DMS shorthand), not a negative.
        s = s.replace(Regex("(?<=\\d)-(?=\\d)"), " ")
        s = s.replace(Regex("[°º′″'\"’”:]"), " ")

        val parts = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.isEmpty() || parts.size > 3 || !parts.all { NUMBER.matches(it) }) {
            return AngleParse.Err("Not a valid ${axis.noun}. Use for example 3°00'00.00000\" ${axis.positiveLetter} or 3.5")
        }

        val d = parts[0].toDouble()
        val magnitude = when (parts.size) {
            1 -> d
            2 -> {
                // A fraction is allowed only in the last field, so "3.5 30" cannot be read two
                // ways.
                if (parts[0].contains('.')) return AngleParse.Err("Degrees must be a whole number when minutes are given")
                val m = parts[1].toDouble()
                if (m >= 60) return AngleParse.Err("Minutes must be less than 60")
                d + m / 60.0
            }
            else -> {
                if (parts[0].contains('.') || parts[1].contains('.')) {
                    return AngleParse.Err("Degrees and minutes must be whole numbers when seconds are given")
                }
                val m = parts[1].toDouble()
                val s2 = parts[2].toDouble()
                if (m >= 60) return AngleParse.Err("Minutes must be less than 60")
                if (s2 >= 60) return AngleParse.Err("Seconds must be less than 60")
                d + m / 60.0 + s2 / 3600.0
            }
        }

        val degrees = if (negative) -magnitude else magnitude
        // Checks the magnitude, so -90 and 90 are both in range. A very long digit string can
        // parse to Infinity and is rejected here.
        if (magnitude.isInfinite() || magnitude.isNaN() || magnitude > axis.maxAbsDegrees) {
            return AngleParse.Err("A ${axis.noun} must be between 0 and ${axis.maxAbsDegrees.toInt()} degrees")
        }
        return AngleParse.Ok(degrees)
    }

    /**
     * Format signed decimal degrees as `D°MM'SS.sss…" H`, where [secondsDecimals] sets the seconds
     * precision. When the coarser fields round up to 60 they carry into the degrees, so e.g.
     * 59.9999° → 60°00'00" not 59°60'00".
     */
    fun format(degrees: Double, axis: AngleAxis, secondsDecimals: Int = SECONDS_DECIMALS): String {
        if (degrees.isInfinite() || degrees.isNaN()) return "-"
        val scale = 10.0.pow(secondsDecimals).toLong()
        // Rounding happens once, on the total in scaled seconds, so the integer division below
        // carries automatically. Example with 0 decimals: 74.2083333° gives 267150 s, which is
        // 74°12'30".
        val totalScaled = Math.round(abs(degrees) * 3600.0 * scale)
        val secondsPerDegree = 3600L * scale
        val secondsPerMinute = 60L * scale
        var deg = totalScaled / secondsPerDegree
        var rem = totalScaled % secondsPerDegree
        var min = rem / secondsPerMinute
        rem %= secondsPerMinute
        val secWhole = rem / scale
        val secFrac = rem % scale
        val secText = if (secondsDecimals > 0) {
            String.format(Locale.US, "%02d.%0${secondsDecimals}d", secWhole, secFrac)
        } else {
            String.format(Locale.US, "%02d", secWhole)
        }
        // A tiny negative that rounds to zero gets the positive letter, so zero never shows S or
        // W.
        val negative = degrees < 0 && totalScaled != 0L
        val letter = if (negative) axis.negativeLetter else axis.positiveLetter
        return String.format(Locale.US, "%d°%02d'%s\" %c", deg, min, secText, letter)
    }
}
