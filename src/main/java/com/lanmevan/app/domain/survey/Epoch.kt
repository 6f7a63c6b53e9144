package com.lanmevan.app.domain.survey

/**
 * A single computed position.
 */
data class Epoch(
    val latDeg: Double,
    val lonDeg: Double,
    /** Ellipsoidal height — not antenna/orthometric. */
    val ellipsoidalHeightM: Double,
    val solution: Solution,
    val satellites: Int,
    val hdop: Double?,
    val vdop: Double?,
    /** Correction age in seconds, or null when uncorrected. */
    val correctionAgeSec: Double?,
    val referenceStationId: String?,
    val timestamp: Long,
    /** The raw GGA sentence, when the source produced one. */
    val rawGga: String?,
)
