package com.lanmevan.app.domain.survey

/**
 * A point as the points list shows it.
 */
data class PointRow(
    val id: Long,
    val name: String,
    val easting: Double,
    val northing: Double,
    val elevation: Double,
    val solution: Solution,
    val qc: QcLevel?,
    val timestamp: Long,
    val notes: String,
    /** The point's latest check verdict, or null when it has not been checked. */
    val check: CheckVerdict?,
)
