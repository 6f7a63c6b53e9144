package com.lanmevan.app.domain.surface

/** Per-triangle slope facet. */
data class Facet(
    val triangle: Triangle,
    val slopeDeg: Double,
    val slopePercent: Double,
    /** Compass bearing the facet faces/dips toward (0–360), null if flat. */
    val aspectDeg: Double?,
)
