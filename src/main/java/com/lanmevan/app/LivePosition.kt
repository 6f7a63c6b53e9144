package com.lanmevan.app

import com.lanmevan.app.domain.coordinates.ProjectedPosition
import com.lanmevan.app.nmea.GgaFix

/**
 * The live solution: the latest GGA fix with its time, projected position and quality figures.
 */
data class LivePosition(
    val fix: GgaFix,
    val fixAt: Long,
    val projected: ProjectedPosition?,
    val vdop: Double?,
    val pdop: Double? = null,
    val hrmsM: Double? = null,
    val vrmsM: Double? = null,
)
