package com.lanmevan.app.domain.survey

/**
 * The averaged recording epoch: the mean of a window of consecutive GGA epochs, with height
 * given as ellipsoidal height. For a single tap the window is just the current epoch. [spreadM]
 * is how far the epochs moved around their mean in the horizontal.
 */
data class Observation(
    val latDeg: Double,
    val lonDeg: Double,
    val ellipsoidalHeightM: Double,
    /** Worst (least-fixed) solution across the window. */
    val solution: Solution,
    val minSatellites: Int,
    val maxHdop: Double?,
    val vdop: Double?,
    /** Largest correction age across the window. */
    val maxCorrectionAgeSec: Double?,
    val referenceStationId: String?,
    /** Epochs in the averaged window (1 for instant mode). */
    val epochCount: Int,
    /** Max horizontal distance (m) of any window epoch from the window mean. */
    val spreadM: Double,
    val startedAt: Long,
    val endedAt: Long,
    /** Raw NMEA for the final epoch. */
    val rawGga: String?,
)
