/*
 * Derives measurements from a triangulated surface: summary statistics, planar elevation at a
 * point, per-triangle slope and aspect, and contour segments. Every method reads the Tin's vertex
 * list through the index triples of its triangles. contours first calls stats to get the elevation
 * range of the meshed vertices. It then intersects every triangle with each contour level in that
 * range. Nothing is cached, so each call recomputes from the Tin.
 */
package com.lanmevan.app.domain.surface

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sqrt

object SurfaceAnalysis {

    /**
     * Twice the signed plan (x, y) area, with the sign set by vertex order, so callers take the
     * absolute value.
     */
    private fun area2(t: Triangle, v: List<SurfacePoint>): Double {
        val p1 = v[t.a]; val p2 = v[t.b]; val p3 = v[t.c]
        return (p2.x - p1.x) * (p3.y - p1.y) - (p2.y - p1.y) * (p3.x - p1.x)
    }

    /**
     * Returns null for an empty Tin. Plan area and 3-D face area are sums over triangles. meanZ is
     * the prism volume divided by plan area, an area-weighted mean. For example, one triangle at z
     * 2 with plan area 6 gives volume 12 and meanZ 2.
     */
    fun stats(tin: Tin): SurfaceStats? {
        if (tin.isEmpty) return null
        val v = tin.vertices
        var area = 0.0; var volume = 0.0; var faceArea = 0.0
        for (t in tin.triangles) {
            val a = v[t.a]; val b = v[t.b]; val c = v[t.c]
            val flat = kotlin.math.abs(area2(t, v)) / 2.0
            area += flat
            // Cross product of the two edge vectors → |n|/2 is the true 3-D face area.
            val ux = b.x - a.x; val uy = b.y - a.y; val uz = b.z - a.z
            val wx = c.x - a.x; val wy = c.y - a.y; val wz = c.z - a.z
            val nx = uy * wz - uz * wy
            val ny = uz * wx - ux * wz
            val nz = ux * wy - uy * wx
            faceArea += sqrt(nx * nx + ny * ny + nz * nz) / 2.0
            // Triangular prism (under this facet, above z=0): flat area × mean z.
            volume += flat * (a.z + b.z + c.z) / 3.0
        }
        // Only vertices referenced by a triangle count, so unmeshed points affect neither
        // vertexCount nor the min/max range.
        val usedPoints = tin.triangles.flatMap { listOf(it.a, it.b, it.c) }.toSet()
        val zs = usedPoints.map { v[it].z }
        return SurfaceStats(
            vertexCount = zs.size,
            triangleCount = tin.triangles.size,
            minZ = zs.min(),
            maxZ = zs.max(),
            planAreaM2 = area,
            surfaceAreaM2 = faceArea,
            meanZ = volume / area,
        )
    }

    /** Linear (planar) elevation at (x,y); null outside the surface. */
    fun elevationAt(tin: Tin, x: Double, y: Double): Double? {
        val v = tin.vertices
        for (t in tin.triangles) {
            val p1 = v[t.a]; val p2 = v[t.b]; val p3 = v[t.c]
            // These are barycentric weights. Degenerate triangles with det near zero are skipped,
            // and the first triangle that contains the point supplies the answer. At vertex p1, l1
            // is 1 and the result is p1.z.
            val det = (p2.y - p3.y) * (p1.x - p3.x) + (p3.x - p2.x) * (p1.y - p3.y)
            if (kotlin.math.abs(det) < 1e-12) continue
            val l1 = ((p2.y - p3.y) * (x - p3.x) + (p3.x - p2.x) * (y - p3.y)) / det
            val l2 = ((p3.y - p1.y) * (x - p3.x) + (p1.x - p3.x) * (y - p3.y)) / det
            val l3 = 1.0 - l1 - l2
            // The small negative tolerance keeps points on shared edges from falling through gaps
            // caused by rounding.
            val eps = -1e-9 // tolerate edges
            if (l1 >= eps && l2 >= eps && l3 >= eps) {
                return l1 * p1.z + l2 * p2.z + l3 * p3.z
            }
        }
        return null
    }

    fun facet(tin: Tin, t: Triangle): Facet {
        val v = tin.vertices
        val p1 = v[t.a]; val p2 = v[t.b]; val p3 = v[t.c]
        // This is twice the signed plan area, used as the Cramer's-rule denominator when solving
        // for the plane's gradient.
        val det = (p2.x - p1.x) * (p3.y - p1.y) - (p3.x - p1.x) * (p2.y - p1.y)
        // Plane z = px*x + py*y + k (signed: +px means rising toward +x).
        val px = ((p2.z - p1.z) * (p3.y - p1.y) - (p3.z - p1.z) * (p2.y - p1.y)) / det
        val py = ((p3.z - p1.z) * (p2.x - p1.x) - (p2.z - p1.z) * (p3.x - p1.x)) / det
        val grad = hypot(px, py)
        // The aspect is the downhill direction measured from +y toward +x and wrapped into 0–360.
        // For px 0 and py 1, atan2(0, -1) gives 180. A gradient of 1 gives 45° and 100%.
        val aspect = if (grad < 1e-9) null else (Math.toDegrees(atan2(-px, -py)) + 360.0) % 360.0
        return Facet(
            triangle = t,
            slopeDeg = Math.toDegrees(atan(grad)),
            slopePercent = grad * 100.0,
            aspectDeg = aspect,
        )
    }

    fun facets(tin: Tin): List<Facet> = tin.triangles.map { facet(tin, it) }

    /** Contour segments of the surface at the given interval. */
    fun contours(tin: Tin, interval: Double, majorEvery: Int = 5): List<ContourSegment> {
        require(interval > 0) { "Contour interval must be positive" }
        val st = stats(tin) ?: return emptyList()
        // Contour levels are whole multiples of interval within [minZ, maxZ]. For min 3.2, max
        // 17.9 and interval 5, k runs 1..3, giving levels 5, 10 and 15.
        val first = ceil(st.minZ / interval).toLong()
        val last = floor(st.maxZ / interval).toLong()
        // Generous ceiling against a pathologically small interval.
        if (last - first > 5000L) throw IllegalArgumentException("Too many contour levels for this interval")
        val v = tin.vertices
        val out = ArrayList<ContourSegment>()
        var k = first
        while (k <= last) {
            val z = k * interval
            // Level index 0 is always major, and a majorEvery of 0 or less marks no level as
            // major.
            val major = majorEvery > 0 && k % majorEvery == 0L
            for (t in tin.triangles) {
                val ends = ArrayList<Pair<Double, Double>>(2)
                for ((i, j) in listOf(t.a to t.b, t.b to t.c, t.c to t.a)) {
                    val p = v[i]; val q = v[j]
                    // This half-open test counts a vertex exactly at z as below. Each triangle
                    // therefore yields 0 or 2 crossings, and q.z never equals p.z in the division.
                    if ((p.z <= z && q.z > z) || (q.z <= z && p.z > z)) {
                        val f = (z - p.z) / (q.z - p.z)
                        ends.add((p.x + f * (q.x - p.x)) to (p.y + f * (q.y - p.y)))
                    }
                }
                if (ends.size == 2) {
                    val d = ends[0].first - ends[1].first
                    val e = ends[0].second - ends[1].second
                    // This drops zero-length pieces, such as both crossings landing on the same
                    // vertex.
                    if (hypot(d, e) > 1e-9) {
                        out.add(
                            ContourSegment(z, ends[0].first, ends[0].second, ends[1].first, ends[1].second, major),
                        )
                    }
                }
            }
            k++
        }
        return out
    }
}
