/*
 * Parsed VTG course and speed values, each nullable, plus raw sentence text.
 */
package com.lanmevan.app.nmea

data class VtgInfo(
    val courseTrueDegrees: Double?,
    val speedKnots: Double?,
    val speedKmh: Double?,
    val raw: String,
)
