/*
 * Parses and formats precision and dilution values; non-finite or negative numbers are rejected,
 * so they show as "N/A" or a dash.
 */
package com.lanmevan.app.nmea

import java.util.Locale

internal fun String?.precisionNumber(): Double? = this?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }

/**
 * With centimeters set, 0.0234 becomes "2.3 cm", while 1.5 stays "1.500 m".
 */
internal fun formatPrecisionMeters(value: Double?, centimeters: Boolean = false): String = value
    ?.takeIf { it.isFinite() && it >= 0.0 }
    ?.let { meters ->
        if (centimeters && meters < 1.0) "%.1f cm".format(Locale.US, meters * 100.0)
        else "%.3f m".format(Locale.US, meters)
    } ?: "N/A"

internal fun formatDop(value: Double?): String =
    value?.takeIf { it.isFinite() && it >= 0.0 }?.let { "%.1f".format(Locale.US, it) } ?: "—"
