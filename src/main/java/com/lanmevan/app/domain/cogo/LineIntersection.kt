package com.lanmevan.app.domain.cogo

/**
 * Intersection of line 1 with line 2.
 * @property t1 parametric position of the point on line 1
 * @property t2 same on line 2
 * @property withinBoth true when the point lies inside both input segments
 */
sealed interface LineIntersection {
    /**
     * Point, t1 and t2 are always present, even when withinBoth is false.
     */
    data class At(
        val point: CogoPoint,
        val t1: Double,
        val t2: Double,
        val withinBoth: Boolean,
    ) : LineIntersection
}
