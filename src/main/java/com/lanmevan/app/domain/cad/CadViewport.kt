/*
 * Converts between world coordinates and screen pixels, and derives new viewports for panning,
 * zooming and fitting. All of these keep the current value unchanged when an input or the result
 * fails `isUsable`. The forward maps add half the screen size after scaling and flip Y.
 * `clippedSegment` reuses those maps to clip a world segment to the screen plus a 48-pixel margin.
 * `zoomAt` caps scale with `precisionScaleLimit` so that pixel positions stay resolvable in
 * Double. `fit` and `limitsFor` derive an initial view and the zoom range from drawing bounds.
 */
package com.lanmevan.app.domain.cad

import kotlin.math.max

/**
 * Pure, Android-free view mapping between world coordinates and screen pixels.
 * Screen Y grows downward; world Y grows upward. The viewport value is immutable.
 */
data class CadViewport(
    val centerX: Double,
    val centerY: Double,
    val scale: Double,
    val widthPx: Float,
    val heightPx: Float,
) {
    /**
     * Width and height must exceed one pixel so that fitting and centring stay meaningful.
     */
    val isUsable: Boolean
        get() = centerX.isFinite() && centerY.isFinite() && scale > 0.0 && scale.isFinite() &&
            widthPx.isFinite() && heightPx.isFinite() && widthPx > 1f && heightPx > 1f

    /**
     * Example: with centre (10,20), scale 2 and width 100, world x = 15 maps to (15−10)·2 + 50 =
     * 60.
     */
    fun screenX(x: Double): Float = ((x - centerX) * scale + widthPx / 2.0).toFloat()
    fun screenY(y: Double): Float = ((heightPx / 2.0) - (y - centerY) * scale).toFloat()
    /**
     * The world functions are the exact inverses of `screenX` and `screenY`.
     */
    fun worldX(px: Float): Double = centerX + (px - widthPx / 2.0) / scale
    fun worldY(py: Float): Double = centerY - (py - heightPx / 2.0) / scale

    /**
     * The padding is in pixels and is divided by scale, so it widens the world rectangle by the
     * same on-screen amount at any zoom.
     */
    fun visibleBounds(padPx: Float = 0f): CadBounds {
        val halfX = (widthPx / 2.0 + padPx) / scale
        val halfY = (heightPx / 2.0 + padPx) / scale
        return CadBounds(centerX - halfX, centerY - halfY, centerX + halfX, centerY + halfY)
    }

    /**
     * Moves the centre by a screen pixel delta converted to world units at the
     * current scale. Returns this viewport unchanged if the input or the result
     * is not usable.
     */
    fun panByPixels(dxPx: Float, dyPx: Float): CadViewport {
        if (!isUsable || !dxPx.isFinite() || !dyPx.isFinite()) return this
        // Subtracting dx makes content follow the finger; dy is added because screen Y runs
        // opposite to world Y.
        return copy(centerX = centerX - dxPx / scale, centerY = centerY + dyPx / scale)
            .takeIf { it.isUsable }
            ?: this
    }

    /**
     * Clips parametrically against the screen rectangle enlarged by the margin, writing into `out`
     * without allocating when a buffer is passed. It returns null if the segment lies wholly
     * outside the rectangle or its coordinates overflow.
     */
    fun clippedSegment(x1: Double, y1: Double, x2: Double, y2: Double, out: FloatArray = FloatArray(4)): FloatArray? {
        if (!isUsable || out.size < 4) return null
        val ax = (x1 - centerX) * scale + widthPx / 2.0
        val ay = heightPx / 2.0 - (y1 - centerY) * scale
        val dx = (x2 - centerX) * scale + widthPx / 2.0 - ax
        val dy = heightPx / 2.0 - (y2 - centerY) * scale - ay
        if (!ax.isFinite() || !ay.isFinite() || !dx.isFinite() || !dy.isFinite()) return null
        var t0 = 0.0
        var t1 = 1.0
        // Each call tests one boundary. p = 0 means the segment runs parallel to it, so the
        // segment is kept only if q >= 0. A negative p is an entry that can raise t0, and a
        // positive p is an exit that can lower t1. The call fails once t0 would pass t1.
        fun edge(p: Double, q: Double): Boolean {
            if (p == 0.0) return q >= 0.0
            val r = q / p
            if (p < 0.0) {
                if (r > t1) return false
                if (r > t0) t0 = r
            } else {
                if (r < t0) return false
                if (r < t1) t1 = r
            }
            return true
        }
        // The four checks apply, in order, to the left, right, top and bottom edges, each pushed
        // out by the margin.
        if (!edge(-dx, ax + SEGMENT_MARGIN_PX) || !edge(dx, widthPx + SEGMENT_MARGIN_PX - ax) ||
            !edge(-dy, ay + SEGMENT_MARGIN_PX) || !edge(dy, heightPx + SEGMENT_MARGIN_PX - ay)
        ) return null
        // Coercion absorbs rounding that could land just outside the expanded rectangle.
        out[0] = (ax + t0 * dx).coerceIn(-SEGMENT_MARGIN_PX.toDouble(), widthPx + SEGMENT_MARGIN_PX.toDouble()).toFloat()
        out[1] = (ay + t0 * dy).coerceIn(-SEGMENT_MARGIN_PX.toDouble(), heightPx + SEGMENT_MARGIN_PX.toDouble()).toFloat()
        out[2] = (ax + t1 * dx).coerceIn(-SEGMENT_MARGIN_PX.toDouble(), widthPx + SEGMENT_MARGIN_PX.toDouble()).toFloat()
        out[3] = (ay + t1 * dy).coerceIn(-SEGMENT_MARGIN_PX.toDouble(), heightPx + SEGMENT_MARGIN_PX.toDouble()).toFloat()
        return out
    }

    fun zoomAt(
        factor: Double,
        focusXPx: Float,
        focusYPx: Float,
        limits: ZoomLimits,
    ): CadViewport {
        // The limits themselves must be finite, positive and ordered.
        if (!isUsable || !factor.isFinite() || factor <= 0.0 || !focusXPx.isFinite() || !focusYPx.isFinite() ||
            !limits.min.isFinite() || !limits.max.isFinite() || limits.min <= 0.0 || limits.max < limits.min
        ) return this
        val precisionLimit = precisionScaleLimit(centerX, centerY)
        // The precision cap may sit below `limits.min`, so min is pulled down so that it never
        // exceeds max.
        val effectiveMax = limits.max.coerceAtMost(precisionLimit)
        val effectiveMin = limits.min.coerceAtMost(effectiveMax)
        val target = (scale * factor).coerceIn(effectiveMin, effectiveMax)
        // This covers a zoom that is already pinned at a limit.
        if (target == scale) return this
        // The focus point stays fixed. Example: focus 100 px right of centre, zooming from scale 1
        // to 2, gives worldDx = 100·(1 − 0.5) = 50, so the point at centre+100 now sits 50 px
        // right of the new centre.
        val worldDx = (focusXPx - widthPx / 2.0) * (1.0 / scale - 1.0 / target)
        val worldDy = (focusYPx - heightPx / 2.0) * (1.0 / scale - 1.0 / target)
        // worldDy is subtracted because screen Y grows downward.
        return copy(centerX = centerX + worldDx, centerY = centerY - worldDy, scale = target)
            .takeIf { it.isUsable } ?: this
    }

    fun zoomBy(factor: Double, limits: ZoomLimits): CadViewport =
        zoomAt(factor, widthPx / 2f, heightPx / 2f, limits)

    fun centeredOn(x: Double, y: Double): CadViewport =
        if (x.isFinite() && y.isFinite()) copy(centerX = x, centerY = y) else this

    /** Tolerance expressed in world units for a pixel radius at this scale. */
    fun worldTolerance(px: Float): Double = px / scale

    data class ZoomLimits(val min: Double, val max: Double)

    companion object {
        private const val SEGMENT_MARGIN_PX = 48.0

        /**
         * The largest scale at which one screen pixel still spans about four
         * representable Double steps around the given coordinates, capped at 1e12.
         */
        fun precisionScaleLimit(centerX: Double, centerY: Double): Double {
            // A non-finite centre gives a conservative scale of 1.0.
            if (!centerX.isFinite() || !centerY.isFinite()) return 1.0
            // Example: at x = 1e6 the ulp is about 1.16e-10, so 0.25/ulp is about 2.1e9. Near the
            // origin the ulp is tiny and the 1e12 cap applies.
            val ulp = max(Math.ulp(centerX), Math.ulp(centerY))
            return (0.25 / ulp).coerceAtMost(1e12).coerceAtLeast(java.lang.Double.MIN_NORMAL)
        }

        fun fit(
            bounds: CadBounds?,
            widthPx: Float,
            heightPx: Float,
            marginFraction: Double = 0.06,
        ): CadViewport? {
            if (bounds == null || !bounds.isUsable || !widthPx.isFinite() || !heightPx.isFinite() ||
                widthPx <= 1f || heightPx <= 1f || !marginFraction.isFinite() || marginFraction < 0.0 || marginFraction >= 0.5
            ) return null
            // Bounds that are zero-width or zero-height, such as a point or an axis-aligned line,
            // are treated as one unit so that the scale stays finite.
            val contentWidth = bounds.width.takeIf { it > 1e-9 } ?: 1.0
            val contentHeight = bounds.height.takeIf { it > 1e-9 } ?: 1.0
            val margin = 1.0 - 2.0 * marginFraction
            // Example: with the default margin of 0.88, 200×100 bounds on a 1000×400 screen give
            // min(880/200, 352/100) = 3.52.
            val scale = minOf(widthPx * margin / contentWidth, heightPx * margin / contentHeight)
            if (!scale.isFinite() || scale <= 0.0) return null
            return CadViewport(bounds.centerX, bounds.centerY, scale, widthPx, heightPx)
        }

        fun limitsFor(bounds: CadBounds?, widthPx: Float, heightPx: Float): ZoomLimits {
            val fit = fit(bounds, widthPx, heightPx)
            val base = fit?.scale ?: 1.0
            // This allows zooming out to 1/50 of the fitted scale, or 0.02 when no fit exists. The
            // 1e12 maximum is further reduced inside `zoomAt` by the precision cap.
            return ZoomLimits(min = (base / 50.0).coerceIn(1e-150, 1e12), max = 1e12)
        }
    }
}
