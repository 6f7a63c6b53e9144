package com.lanmevan.app.domain.surface

/**
 * Input points left out of the triangulation are reported in Tin.skipped.
 */
interface Triangulator {
    /** Builds a TIN from the given points. */
    fun build(points: List<SurfacePoint>): Tin
}
