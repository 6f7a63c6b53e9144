package com.lanmevan.app.domain.coordinates

/**
 * A coordinate axis — latitude or longitude — with its hemisphere letters, maximum absolute degrees and noun.
 */
enum class AngleAxis(
    val positiveLetter: Char,
    val negativeLetter: Char,
    val maxAbsDegrees: Double,
    val noun: String,
) {
    /**
     * Latitude is bounded at ±90 degrees and longitude at ±180; N and E mark positive values.
     */
    LATITUDE('N', 'S', 90.0, "latitude"),
    LONGITUDE('E', 'W', 180.0, "longitude"),
}
