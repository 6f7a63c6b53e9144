/*
 * Checks StakeoutCalculator deltas from rover to target and StakeoutEvaluator's tolerance and QC
 * verdicts. It also checks LineStakeout's station, offset and interval arithmetic. compute takes
 * rover easting, northing and height, then target easting, northing and height. Its result goes to
 * evaluate along with the QC input and a tolerance, which reports within-tolerance, reached, QC
 * failures and whether measuring is allowed.
 */
package com.lanmevan.app.domain.stakeout

import com.lanmevan.app.domain.survey.Solution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.sqrt

class StakeoutTest {

    @Test
    fun deltaFromRoverToTarget() {
        // The deltas run from rover to target (3 and -4). The vertical error is rover minus
        // target, 0.5, and the 3D distance is sqrt(25 + 0.25).
        val d = StakeoutCalculator.compute(100.0, 200.0, 50.0, 103.0, 196.0, 49.5)
        assertEquals(3.0, d.deltaE, 1e-12)
        assertEquals(-4.0, d.deltaN, 1e-12)
        assertEquals(5.0, d.horizontalM, 1e-12)
        assertEquals(0.5, d.verticalErrorM!!, 1e-12)
        assertEquals(sqrt(25.25), d.distance3dM!!, 1e-12)
        // A target to the south-east gives 180 - atan(3/4), about 143.13°.
        assertEquals(180.0 - Math.toDegrees(Math.atan(0.75)), d.azimuthDeg, 1e-9)
    }

    private val fixedQc = StakeoutQcInput(Solution.RTK_FIXED, 14, 0.8, 1.0, positionLive = true)

    @Test
    fun horizontalComparedInWholeMillimetresAndQcPasses() {
        // 20.4 mm rounds to 20 mm and passes, while 21 mm in the test below fails; the 25 mm
        // height error passes too.
        val status = StakeoutEvaluator.evaluate(StakeoutCalculator.compute(0.0, 0.0, 10.0, 0.0204, 0.0, 10.025), fixedQc, StakeoutTolerance())
        assertTrue(status.withinHorizontal)
        assertEquals(true, status.withinVertical)
        assertTrue(status.withinTolerance)
        assertTrue(status.qcOk)
        assertTrue(status.reached)
    }

    @Test
    fun floatSolutionAndOldCorrectionsBlockAReachedTarget() {
        val qc = fixedQc.copy(solution = Solution.RTK_FLOAT, correctionAgeSec = 4.0)
        // Without heights and with the vertical check off, withinVertical is null rather than
        // false.
        val status = StakeoutEvaluator.evaluate(StakeoutCalculator.compute(0.0, 0.0, null, 0.01, 0.0, null), qc, StakeoutTolerance(checkVertical = false))
        assertTrue(status.withinTolerance)
        assertEquals(null, status.withinVertical)
        assertFalse(status.qcOk)
        // Within tolerance, but QC failures block the reached state and are listed in order.
        assertTrue(status.blockedByQc)
        assertEquals(
            listOf("Solution FLOAT, needs FIXED", "Correction age 4.0 s, needs at most 3.0 s"),
            status.qcFailures,
        )
    }

    @Test
    fun outsideHorizontalToleranceIsNotWithin() {
        val status = StakeoutEvaluator.evaluate(StakeoutCalculator.compute(0.0, 0.0, 10.0, 0.021, 0.0, 10.0), fixedQc, StakeoutTolerance())
        assertFalse(status.withinTolerance)
        assertFalse(status.reached)
        // Measuring stays possible outside tolerance.
        assertTrue(status.canMeasure)
    }

    @Test
    fun lineStakeoutStationOffsetAndRoverPosition() {
        val line = LineStakeout(LineEndpoint(0.0, 0.0, 100.0), LineEndpoint(0.0, 10.0, 110.0))
        // 5 m along the northward line and 2 m right gives (2,5), with elevation interpolated from
        // 100 to 110 as 105.
        assertEquals(LineEndpoint(2.0, 5.0, 105.0), line.station(5.0, offsetRight = 2.0).point)
        assertEquals(5.0, line.roverChainage(2.0, 5.0), 1e-12)
        assertEquals(2.0, line.roverOffsetRight(2.0, 5.0), 1e-12)
        // Every 4 m from the start, plus the end at 10; chainage 0 is not listed.
        assertEquals(listOf(4.0, 8.0, 10.0), line.intervals(4.0).map { it.chainage })
        // A chainage past the 10 m line length is rejected with IllegalArgumentException.
        assertTrue(runCatching { line.station(10.5) }.exceptionOrNull() is IllegalArgumentException)
    }
}
