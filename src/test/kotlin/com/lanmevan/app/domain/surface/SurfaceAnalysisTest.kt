/*
 * Builds a TIN with DelaunayTriangulator over a tilted plane and checks SurfaceAnalysis
 * statistics, spot elevation inside and outside the hull, and a contour level.
 */
package com.lanmevan.app.domain.surface

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot
import kotlin.math.sqrt

class SurfaceAnalysisTest {

    // The plane z = 10 + y over a 10 m square, plus a repeat of the first corner inside 1 mm.
    private val tin = DelaunayTriangulator.build(
        listOf(
            SurfacePoint(0.0, 0.0, 10.0), SurfacePoint(10.0, 0.0, 10.0),
            SurfacePoint(10.0, 10.0, 20.0), SurfacePoint(0.0, 10.0, 20.0),
            SurfacePoint(0.0004, 0.0, 99.0),
        ),
    )

    @Test
    fun statsOfTheTin() {
        // The point 0.4 mm from (0,0) is skipped, so its z of 99 never enters the TIN.
        assertEquals(1, tin.skipped.size)
        val s = SurfaceAnalysis.stats(tin)!!
        assertEquals(4, s.vertexCount)
        assertEquals(2, s.triangleCount)
        assertEquals(10.0, s.minZ, 0.0)
        assertEquals(20.0, s.maxZ, 0.0)
        // The plane rises 1 m per metre of y, so the surface area is the 100 m² plan area times
        // sqrt(2).
        assertEquals(100.0, s.planAreaM2, 1e-9)
        assertEquals(100.0 * sqrt(2.0), s.surfaceAreaM2, 1e-9)
        assertEquals(15.0, s.meanZ, 1e-9)
    }

    @Test
    fun elevationInsideAndOutside() {
        // On z = 10 + y, y = 7.5 gives 17.5.
        assertEquals(17.5, SurfaceAnalysis.elevationAt(tin, 2.5, 7.5)!!, 1e-9)
        // Outside the hull there is no triangle, so the result is null.
        assertNull(SurfaceAnalysis.elevationAt(tin, 11.0, 5.0))
    }

    @Test
    fun contourAtFifteenRunsAcrossTheMiddle() {
        // 15 is the third multiple of the 5 m interval, and is expected to be flagged major.
        val at15 = SurfaceAnalysis.contours(tin, interval = 5.0, majorEvery = 3).filter { it.z == 15.0 }
        assertTrue(at15.isNotEmpty())
        assertTrue(at15.all { it.major && it.y1 == 5.0 && it.y2 == 5.0 })
        // Pieces from both triangles at y = 5 add up to the full 10 m width.
        assertEquals(10.0, at15.sumOf { hypot(it.x2 - it.x1, it.y2 - it.y1) }, 1e-9)
    }
}
