package com.lanmevan.app.domain.cad

/**
 * An axis-aligned box in CAD-local coordinates.
 */
data class CadBounds(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
) {
    /**
     * Finite edges far enough apart can still give an infinite width; isUsable rejects such boxes.
     */
    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY
    /**
     * Halving each edge before adding keeps the sum from overflowing to infinity when both edges
     * are near Double.MAX_VALUE; edges 2 and 10 give 6.
     */
    val centerX: Double get() = minX / 2 + maxX / 2
    val centerY: Double get() = minY / 2 + maxY / 2

    /** A box we can actually aim at: all four edges real numbers and not inverted. */
    val isUsable: Boolean
        get() =
            !minX.isInfinite() &&
                !minX.isNaN() &&
                !minY.isInfinite() &&
                !minY.isNaN() &&
                !maxX.isInfinite() &&
                !maxX.isNaN() &&
                !maxY.isInfinite() &&
                !maxY.isNaN() &&
                !width.isInfinite() &&
                !width.isNaN() &&
                !height.isInfinite() &&
                !height.isNaN() &&
                maxX >= minX &&
                maxY >= minY

    /** The smallest box holding both. */
    fun union(other: CadBounds): CadBounds =
        CadBounds(
            minX = minOf(minX, other.minX),
            minY = minOf(minY, other.minY),
            maxX = maxOf(maxX, other.maxX),
            maxY = maxOf(maxY, other.maxY),
        )

    fun contains(x: Double, y: Double, pad: Double = 0.0): Boolean =
        x >= minX - pad && x <= maxX + pad && y >= minY - pad && y <= maxY + pad

    /**
     * Boxes that only share an edge or a corner count as intersecting.
     */
    fun intersects(other: CadBounds): Boolean =
        !(other.minX > maxX || other.maxX < minX || other.minY > maxY || other.maxY < minY)

    /** A box grown by [by] on every edge. */
    fun expanded(by: Double): CadBounds = CadBounds(minX - by, minY - by, maxX + by, maxY + by)

    companion object {
        /** A box with no content: every edge is NaN. */
        val EMPTY: CadBounds =
            CadBounds(Double.NaN, Double.NaN, Double.NaN, Double.NaN)

        /** The box around the finite points, or null when there are none. */
        fun of(points: List<CadPoint>): CadBounds? {
            // Dropping non-finite points stops a single bad point from making the edges NaN or
            // infinite.
            val kept = points.filter { it.isFinite }
            if (kept.isEmpty()) return null
            return CadBounds(
                minX = kept.minOf { it.x },
                minY = kept.minOf { it.y },
                maxX = kept.maxOf { it.x },
                maxY = kept.maxOf { it.y },
            )
        }
    }
}
