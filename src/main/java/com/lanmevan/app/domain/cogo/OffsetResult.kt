package com.lanmevan.app.domain.cogo

/**
 * Perpendicular foot of a point on line P1-P2.
 * @property offsetM perpendicular distance from the line
 */
data class OffsetResult(
    val foot: CogoPoint,
    val alongM: Double,
    val offsetM: Double,
    val side: LineSide,
    val withinSegment: Boolean,
    val lineLengthM: Double,
)
