/*
 * Parsed RMC sentence fields, with nullable numeric values and the sentence text kept in raw.
 */
package com.lanmevan.app.nmea

data class RmcFix(
    val timeUtc: String,
    val status: Char,
    val latitude: Double?,
    val longitude: Double?,
    val speedKnots: Double?,
    val courseDegrees: Double?,
    val dateUtc: String,
    val raw: String,
)
