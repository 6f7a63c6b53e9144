package com.lanmevan.app.nmea

/**
 * Represents a decoded NMEA GGA position sentence.
 */
data class GgaFix(
    val timeUtc: String,
    val latitude: Double?,
    val longitude: Double?,
    val fixQuality: FixQuality,
    val satellitesUsed: Int,
    val hdop: Double?,
    val altitudeMeters: Double?,
    val geoidSeparationMeters: Double?,
    val ageOfDiffCorrSeconds: Double?,
    val diffReferenceStationId: String?,
    val raw: String
)
