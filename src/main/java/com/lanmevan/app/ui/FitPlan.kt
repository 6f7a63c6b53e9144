package com.lanmevan.app.ui

/** What to frame on the map: nothing, a single point, or a bounding box. */
sealed interface FitPlan {
    data object None : FitPlan
    data class Single(val at: GeoPoint) : FitPlan
    /**
     * Edges are stored separately; a single point gets Single rather than a zero-size box.
     */
    data class Box(
        val south: Double, val west: Double, val north: Double, val east: Double,
    ) : FitPlan
}
