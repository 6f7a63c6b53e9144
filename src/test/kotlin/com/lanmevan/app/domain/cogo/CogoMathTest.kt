/*
 * Exercises CogoMath's plane survey calculations on small hand-checkable figures. These are
 * inverse, forward, line and bearing intersection, circle intersection, perpendicular and offset
 * points, and polygon area, along with AngleFormatter parsing. Each call returns a CogoResult
 * holding either a value or an error reason, so refusals are checked through errorReason. Azimuths
 * are degrees clockwise from north, computed as atan2 of the easting difference over the northing
 * difference.
 */
package com.lanmevan.app.domain.cogo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CogoMathTest {

    /**
     * Unwraps a result, or fails the test with the error reason as its message.
     */
    private fun <T> ok(r: CogoResult<T>): T = r.okValue ?: throw AssertionError(r.errorReason)

    private fun assertPoint(e: Double, n: Double, p: CogoPoint) {
        assertEquals(e, p.easting, 1e-9)
        assertEquals(n, p.northing, 1e-9)
    }

    @Test
    fun inverseGivesDeltasDistancesAndAzimuthAndRefusesCoincidentPoints() {
        // Deltas of 3 and 4 give 5 in plan, and adding 12 in height gives 13 in space.
        val r = ok(CogoMath.inverse(CogoPoint(100.0, 200.0, 10.0), CogoPoint(103.0, 204.0, 22.0)))
        assertEquals(3.0, r.deltaE, 1e-12)
        assertEquals(4.0, r.deltaN, 1e-12)
        assertEquals(12.0, r.deltaZ!!, 1e-12)
        assertEquals(5.0, r.horizontalM, 1e-12)
        assertEquals(13.0, r.distance3dM!!, 1e-12)
        // atan2(3, 4) is about 36.87°, east of north.
        assertEquals(Math.toDegrees(Math.atan2(3.0, 4.0)), r.azimuthDeg, 1e-12)
        // Coincident points have no direction, so the inverse is refused.
        assertNotNull(CogoMath.inverse(CogoPoint(1.0, 1.0), CogoPoint(1.0, 1.0)).errorReason)
    }

    @Test
    fun forwardAddsHeightDifferenceAndRefusesNegativeDistance() {
        // Azimuth 90° points east, so 10 m moves easting 100 to 110, and elevation becomes 50 - 2
        // = 48.
        val p = ok(CogoMath.forward(CogoPoint(100.0, 200.0, 50.0), azimuthDeg = 90.0, distance = 10.0, deltaZ = -2.0))
        assertPoint(110.0, 200.0, p)
        assertEquals(48.0, p.elevation!!, 1e-12)
        // A negative distance is refused, not turned into the opposite direction.
        assertNotNull(CogoMath.forward(CogoPoint(0.0, 0.0), 0.0, -1.0).errorReason)
    }

    @Test
    fun lineIntersectionParametersSegmentLimitAndParallelRefusal() {
        val first = CogoLine(CogoPoint(0.0, 0.0), CogoPoint(10.0, 0.0))
        // t1 and t2 run from 0 at each line's start to 1 at its end; the crossing at (5,0) lies
        // halfway along both.
        val at = ok(CogoMath.lineIntersection(first, CogoLine(CogoPoint(5.0, -5.0), CogoPoint(5.0, 5.0))))
        assertPoint(5.0, 0.0, at.point)
        assertEquals(0.5, at.t1, 1e-12)
        assertEquals(0.5, at.t2, 1e-12)
        assertTrue(at.withinBoth)
        // The infinite lines meet at (15,0), so t1 = 1.5 and t2 = (0 - 1) / (5 - 1) = -0.25. By
        // default the point is returned with withinBoth false, and SEGMENT extent refuses it.
        val beyond = CogoLine(CogoPoint(15.0, 1.0), CogoPoint(15.0, 5.0))
        assertFalse(ok(CogoMath.lineIntersection(first, beyond)).withinBoth)
        assertNotNull(CogoMath.lineIntersection(first, beyond, LineExtent.SEGMENT).errorReason)
        // Parallel lines never meet and are refused.
        assertNotNull(CogoMath.lineIntersection(first, CogoLine(CogoPoint(0.0, 1.0), CogoPoint(10.0, 1.0))).errorReason)
    }

    @Test
    fun bearingIntersection() {
        // NE from the origin and NW from (10,0) cross at (5,5).
        assertPoint(5.0, 5.0, ok(CogoMath.bearingIntersection(CogoPoint(0.0, 0.0), 45.0, CogoPoint(10.0, 0.0), 315.0)))
    }

    @Test
    fun circleIntersectionTwoPointsTangentAndTooFarApart() {
        // Centres 10 apart: the chord lies at x = (36 - 64 + 100) / 20 = 3.6 and half its length
        // is sqrt(36 - 12.96) = 4.8.
        val two = ok(CogoMath.circleIntersection(CogoPoint(0.0, 0.0), 6.0, CogoPoint(10.0, 0.0), 8.0)) as CircleIntersection.Two
        assertPoint(3.6, 4.8, two.first)
        assertPoint(3.6, -4.8, two.second)
        // Radii 4 + 6 equal the centre distance 10, so there is one touching point at (4,0).
        val tangent = ok(CogoMath.circleIntersection(CogoPoint(0.0, 0.0), 4.0, CogoPoint(10.0, 0.0), 6.0))
        assertPoint(4.0, 0.0, (tangent as CircleIntersection.Tangent).point)
        // Radii 4 + 5 fall short of 10, so there is no intersection and the call is refused.
        assertNotNull(CogoMath.circleIntersection(CogoPoint(0.0, 0.0), 4.0, CogoPoint(10.0, 0.0), 5.0).errorReason)
    }

    @Test
    fun perpendicularOffsetIsPositiveToTheRight() {
        val line = CogoLine(CogoPoint(0.0, 0.0, 0.0), CogoPoint(10.0, 0.0, 10.0))
        // (4,3) lies north of eastward travel, which is left, so the offset is negative. The foot
        // (4,0) takes elevation 4, interpolated along the 0..10 m line.
        val left = ok(CogoMath.perpendicularOffset(line, CogoPoint(4.0, 3.0)))
        assertEquals(4.0, left.alongM, 1e-12)
        assertEquals(-3.0, left.offsetM, 1e-12)
        assertEquals(LineSide.LEFT, left.side)
        assertEquals(10.0, left.lineLengthM, 1e-12)
        assertEquals(4.0, left.foot.elevation!!, 1e-12)
        assertTrue(left.withinSegment)
        // (12,-1) lies south, which is right; 12 m along a 10 m line falls outside the segment.
        val right = ok(CogoMath.perpendicularOffset(line, CogoPoint(12.0, -1.0)))
        assertEquals(LineSide.RIGHT, right.side)
        assertFalse(right.withinSegment)
    }

    @Test
    fun offsetPointLaysOffsetToTheRightOfTravel() {
        // Travel is north, so 2 m to the right at station 5 is (2,5).
        val line = CogoLine(CogoPoint(0.0, 0.0), CogoPoint(0.0, 10.0))
        assertPoint(2.0, 5.0, ok(CogoMath.offsetPoint(line, station = 5.0, offset = 2.0)))
    }

    @Test
    fun areaDropsClosingRepeatAndFlagsSelfIntersection() {
        // The last point repeats the first and is dropped, leaving 4 vertices.
        val square = listOf(0.0 to 0.0, 10.0 to 0.0, 10.0 to 10.0, 0.0 to 10.0, 0.0 to 0.0).map { CogoPoint(it.first, it.second) }
        val a = ok(CogoMath.area(square))
        assertEquals(100.0, a.areaM2, 1e-9)
        assertEquals(40.0, a.perimeterM, 1e-9)
        assertEquals(4, a.vertexCount)
        assertFalse(a.selfIntersecting)
        // Edges 0-1 and 2-3 cross in the middle.
        val bowTie = listOf(0.0 to 0.0, 10.0 to 10.0, 10.0 to 0.0, 0.0 to 10.0).map { CogoPoint(it.first, it.second) }
        assertTrue(ok(CogoMath.area(bowTie)).selfIntersecting)
        // Two points cannot enclose an area.
        assertNull(CogoMath.area(square.take(2)).okValue)
    }

    @Test
    fun enteredAnglesKeepTheirQuadrantAndSign() {
        // A quadrant bearing as the quadrant format prints it reads back as the same azimuth.
        assertEquals(123.670833, AngleFormatter.parseAngle(AngleFormatter.quadrant(123.670833), AngleFormat.QUADRANT)!!, 1e-4)
        // N 10 W is 10° west of north, which is the azimuth 350.
        assertEquals(350.0, AngleFormatter.parseAngle("N 10 W", AngleFormat.QUADRANT)!!, 1e-9)
        // Decimal input keeps its minus sign rather than wrapping to 347.5.
        assertEquals(-12.5, AngleFormatter.parseAngle("-12.5", AngleFormat.DECIMAL)!!, 1e-9)
    }
}
