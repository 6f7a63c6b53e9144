package com.lanmevan.app.domain.cad

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Hit-testing against drawing-space coordinates, so it is stable under pan/zoom.
 */
object CadHitTester {

    /**
     * The best entity within tolerance of the given world point, or null if there is none.
     *
     * @param toleranceWorld the search radius in world units.
     */
    fun hit(
        drawing: CadDrawing,
        worldX: Double,
        worldY: Double,
        toleranceWorld: Double,
        isLayerVisible: (String) -> Boolean,
    ): CadHit? {
        // A non-finite query point or a tolerance of zero or less returns null before the index is
        // queried.
        if (!worldX.isFinite() || !worldY.isFinite() || toleranceWorld <= 0.0) return null

        val box = CadBounds(
            minX = worldX - toleranceWorld, minY = worldY - toleranceWorld,
            maxX = worldX + toleranceWorld, maxY = worldY + toleranceWorld,
        )
        var best: CadEntity? = null
        var bestRank = -1
        var bestDist = Double.MAX_VALUE

        for (i in drawing.index.query(box)) {
            // Indices with no matching entity are skipped.
            val e = drawing.entities.getOrNull(i) ?: continue
            // Entities on hidden layers are not selectable.
            if (!isLayerVisible(e.layer)) continue
            // This is a cheap bounds test before the per-segment distance.
            if (!e.bounds.expanded(toleranceWorld).contains(worldX, worldY)) continue

            val d = distanceTo(e, worldX, worldY)
            if (d > toleranceWorld) continue

            // Points beat text, text beats everything else; within a rank the nearest wins.
            val rank = when (e.type) {
                CadEntityType.POINT -> 3
                CadEntityType.TEXT, CadEntityType.MTEXT -> 2
                else -> 1
            }
            if (rank > bestRank || (rank == bestRank && d < bestDist)) {
                best = e; bestRank = rank; bestDist = d
            }
        }
        return best?.let { CadHit(it, worldX, worldY, bestDist) }
    }

    /** Distance to the nearest drawn thing — the polyline for geometry, the node for a point. */
    fun distanceTo(e: CadEntity, x: Double, y: Double): Double = when (val d = e.detail) {
        is CadDetail.Node -> hypot(d.position.x - x, d.position.y - y)
        is CadDetail.Label -> {
            // Labels hit on both their text box and their insertion point.
            val bx = max(e.bounds.minX, min(x, e.bounds.maxX))
            val by = max(e.bounds.minY, min(y, e.bounds.maxY))
            min(hypot(d.position.x - x, d.position.y - y), hypot(bx - x, by - y))
        }
        else -> {
            // A path with fewer than two values leaves MAX_VALUE, which then fails the tolerance
            // check.
            var best = Double.MAX_VALUE
            for (p in e.paths) {
                // Consecutive coordinate pairs form the segments.
                var i = 0
                // Each step needs two full pairs, so a trailing odd value is ignored.
                while (i + 3 < p.size) {
                    val d2 = pointToSegment(x, y, p[i], p[i + 1], p[i + 2], p[i + 3])
                    if (d2 < best) best = d2
                    i += 2
                }
                if (p.size == 2) {
                    // A single coordinate pair is a lone point: measure to it directly.
                    val dPoint = hypot(p[0] - x, p[1] - y)
                    if (dPoint < best) best = dPoint
                }
            }
            best
        }
    }

    /** Distance from a point to a finite segment — distance to the infinite line alone over-hits badly. */
    fun pointToSegment(px: Double, py: Double, x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = x2 - x1; val dy = y2 - y1
        val len2 = dx * dx + dy * dy
        // For a near-zero-length segment, measure to its start and skip dividing by len2.
        if (len2 < 1e-18) return hypot(px - x1, py - y1)
        var t = ((px - x1) * dx + (py - y1) * dy) / len2
        // Clamping measures to the nearer endpoint. For point (3,1) against (0,0)-(2,0), t is 1.5
        // and clamps to 1, so the distance is hypot(1,1), about 1.41.
        if (t < 0.0) t = 0.0 else if (t > 1.0) t = 1.0
        return hypot(px - (x1 + t * dx), py - (y1 + t * dy))
    }
}
