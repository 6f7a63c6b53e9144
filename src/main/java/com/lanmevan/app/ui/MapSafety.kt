package com.lanmevan.app.ui

/**
 * Guards for map drawing: keeps scales, coordinates and lines finite and
 * within the viewport, so bad input results in nothing being drawn.
 */
object MapSafety {

    /** Bounds on the map scale. */
    const val MAX_SCALE = 5000.0
    const val MIN_SCALE = 0.001

    /** Largest zoom factor applied in one step. */
    const val MAX_STEP = 2.0

    /** Upper bound on the number of grid lines. */
    const val MAX_GRID_LINES = 200

    /**
     * Applies [zoom] to [current] within the scale bounds. Returns 1.0 for a bad
     * [current] and keeps [current] for a bad [zoom].
     */
    fun safeScale(current: Double, zoom: Float): Double {
        // A bad current scale resets to 1.0 rather than being multiplied.
        if (current.isInfinite() || current.isNaN() || current <= 0.0) return 1.0
        if (zoom.isInfinite() || zoom.isNaN() || zoom <= 0f) return current
        // The step is clamped before the product, e.g. 3000 × 3 becomes 3000 × 2 = 6000, then
        // 5000.
        return (current * zoom.toDouble().coerceIn(1.0 / MAX_STEP, MAX_STEP))
            .coerceIn(MIN_SCALE, MAX_SCALE)
    }

    /** True when every value is neither infinite nor NaN. */
    fun finite(vararg v: Double): Boolean = v.all { !it.isInfinite() && !it.isNaN() }

    /** A screen point we can trust: finite and within a margin of the viewport. */
    fun inView(x: Float, y: Float, w: Float, h: Float, margin: Float = 40f): Boolean =
        !(x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) &&
            x >= -margin && y >= -margin && x <= w + margin && y <= h + margin

    /**
     * Clip the straight line (x0,y0)-(x1,y1) to the viewport plus [margin], or
     * null if it is entirely outside or not finite. Liang-Barsky.
     */
    fun clipLine(
        x0: Float, y0: Float, x1: Float, y1: Float,
        w: Float, h: Float, margin: Float = 40f,
    ): FloatArray? {
        // NaN fails every comparison below, so non-finite input must be rejected first.
        if (!finite(x0.toDouble(), y0.toDouble(), x1.toDouble(), y1.toDouble())) return null
        val minX = -margin.toDouble(); val minY = -margin.toDouble()
        val maxX = w + margin.toDouble(); val maxY = h + margin.toDouble()
        var t0 = 0.0; var t1 = 1.0
        val dx = x1 - x0.toDouble(); val dy = y1 - y0.toDouble()
        // Entries pair with the left, right, top and bottom edges; t runs from 0 at (x0,y0) to 1
        // at (x1,y1).
        val p = doubleArrayOf(-dx, dx, -dy, dy)
        val q = doubleArrayOf(x0 - minX, maxX - x0, y0 - minY, maxY - y0)
        for (i in 0 until 4) {
            // A line parallel to an edge and outside it never enters.
            if (p[i] == 0.0) { if (q[i] < 0) return null }
            else {
                val t = q[i] / p[i]
                // Entering edges raise t0 and leaving edges lower t1; once they cross, the line
                // misses the box.
                if (p[i] < 0) { if (t > t1) return null; if (t > t0) t0 = t }
                else { if (t < t0) return null; if (t < t1) t1 = t }
            }
        }
        return floatArrayOf(
            (x0 + t0 * dx).toFloat(), (y0 + t0 * dy).toFloat(),
            (x0 + t1 * dx).toFloat(), (y0 + t1 * dy).toFloat(),
        )
    }
}
