package com.lanmevan.app.nmea

/**
 * Talker defaults to the two characters after an optional leading $, so "$GNGSA" gives GN.
 */
data class GsaInfo(
    val mode: Char, // A = Automatic, M = Manual
    val fixType: Int, // 1 = No fix, 2 = 2D, 3 = 3D
    val satelliteIds: List<Int>,
    val pdop: Double?, // Position Dilution of Precision
    val hdop: Double?, // Horizontal Dilution of Precision
    val vdop: Double?, // Vertical Dilution of Precision
    val raw: String,
    val talker: String = raw.removePrefix("$").take(2),
    /** NMEA 4.10 signal/system ID, or null when absent/unsupported. */
    val systemId: Int? = null
)
