/*
 * Builds a Delaunay triangulation of surface points by incremental insertion. Points with
 * non-finite coordinates or a repeated rounded (x, y) cell are set aside first. The rest are
 * shifted to their centroid, enclosed in a large super-triangle and inserted one at a time. Each
 * insertion removes the triangles whose circumcircle holds the new point and joins the hole's
 * boundary edges to it. Triangles that touch a super-triangle corner are dropped at the end, so
 * the result indexes only the accepted points and reports the rejected ones separately.
 */
package com.lanmevan.app.domain.surface

/** Pure-Kotlin Bowyer–Watson builder. */
object DelaunayTriangulator : Triangulator {

    /**
     * Cell size for duplicate detection. For example, x 10.0004 and 10.0002 both round to cell
     * 10000, so only the first point kept in that cell is meshed.
     */
    private const val DUP_M = 0.001

    override fun build(points: List<SurfacePoint>): Tin {
        val inputBad = ArrayList<SurfacePoint>()
        val pts = ArrayList<SurfacePoint>()
        val seen = HashSet<Pair<Long, Long>>()
        for (p in points) {
            val good = p.x.isFinite() && p.y.isFinite() && p.z.isFinite()
            if (!good) { inputBad.add(p); continue }
            val key = Math.round(p.x / DUP_M) to Math.round(p.y / DUP_M)
            // A duplicate cell is an exact-enough repeat: rejected, never meshed.
            if (seen.add(key)) pts.add(p) else inputBad.add(p)
        }
        // Fewer than three distinct points cannot form a triangle, so the Tin keeps its vertices
        // but has no triangles.
        if (pts.size < 3) return Tin(pts, emptyList(), inputBad)

        val n = pts.size
        // Translate to the points' own centroid so the super-triangle math runs
        // in small numbers (precision).
        val shiftX = pts.sumOf { it.x } / n
        val shiftY = pts.sumOf { it.y } / n
        // Indices below n hold the shifted input points, and slots n, n+1 and n+2 are reserved for
        // the super-triangle corners.
        val px = DoubleArray(n + 3) { i -> if (i < n) pts[i].x - shiftX else 0.0 }
        val py = DoubleArray(n + 3) { i -> if (i < n) pts[i].y - shiftY else 0.0 }

        // This is the largest x or y distance from the centroid, floored at 1. Points within ±5
        // give corners at (-100,-100), (100,-100) and (0,100).
        val span = maxOf(
            pts.maxOf { kotlin.math.abs(it.x - shiftX) },
            pts.maxOf { kotlin.math.abs(it.y - shiftY) },
        ).coerceAtLeast(1.0)
        // Super-triangle comfortably enclosing all points.
        px[n] = -20.0 * span; py[n] = -20.0 * span
        px[n + 1] = 20.0 * span; py[n + 1] = -20.0 * span
        px[n + 2] = 0.0; py[n + 2] = 20.0 * span

        // Twice the signed area of a, b, c, positive when they run counterclockwise.
        fun orient(a: Int, b: Int, c: Int) =
            (px[b] - px[a]) * (py[c] - py[a]) - (py[b] - py[a]) * (px[c] - px[a])

        // Always yields counterclockwise order, which the sign test in inCircumcircle depends on.
        fun ccw(a: Int, b: Int, c: Int) =
            if (orient(a, b, c) > 0) Triangle(a, b, c) else Triangle(a, c, b)

        // With a, b, c counterclockwise, a positive lifted determinant means p is strictly inside
        // the circumcircle. The 1e-12 margin treats near-cocircular points as outside, so they do
        // not cause removals.
        fun inCircumcircle(t: Triangle, p: Int): Boolean {
            val ax = px[t.a] - px[p]; val ay = py[t.a] - py[p]
            val bx = px[t.b] - px[p]; val by = py[t.b] - py[p]
            val cx = px[t.c] - px[p]; val cy = py[t.c] - py[p]
            val det = (ax * ax + ay * ay) * (bx * cy - cx * by) -
                (bx * bx + by * by) * (ax * cy - cx * ay) +
                (cx * cx + cy * cy) * (ax * by - bx * ay)
            return det > 1e-12
        }

        var tris = mutableListOf(ccw(n, n + 1, n + 2))
        for (p in 0 until n) {
            val bad = tris.filter { inCircumcircle(it, p) }
            // Boundary of the polygonal hole = edges that appear exactly once
            // among the bad triangles (shared edges count twice).
            val edgeCount = HashMap<Pair<Int, Int>, Int>()
            for (t in bad) for ((u, v) in listOf(t.a to t.b, t.b to t.c, t.c to t.a)) {
                val key = if (u < v) u to v else v to u
                edgeCount[key] = (edgeCount[key] ?: 0) + 1
            }
            tris = tris.filter { it !in bad }.toMutableList()
            for ((e, c) in edgeCount) {
                if (c == 1) {
                    val (u, v) = e
                    // Edges collinear with p are skipped because they would produce zero-area
                    // triangles.
                    if (kotlin.math.abs(orient(u, v, p)) > 1e-12) tris.add(ccw(u, v, p))
                }
            }
        }

        val kept = tris.filter { it.a < n && it.b < n && it.c < n } // drop super-triangle
        return Tin(pts, kept, inputBad)
    }
}
