package com.lanmevan.app.domain.surface

/** One short line piece of a contour at a single elevation [z]. */
data class ContourSegment(
    val z: Double,
    val x1: Double, val y1: Double,
    val x2: Double, val y2: Double,
    /** True when this contour sits on a major interval. */
    val major: Boolean,
)
