package com.lanmevan.app.domain.stakeout

import com.lanmevan.app.domain.survey.Solution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reach confirmation over epochs and the height branches of the stakeout tolerance. */
class ReachedAndToleranceTest {

    @Test
    fun reachedIsConfirmedOnlyAfterConsecutiveNewEpochsOfOneTarget() {
        val c = ReachedConfirmer()
        assertFalse(c.onSample(1, 1_000, true))
        // The same epoch again is nothing new.
        assertFalse(c.onSample(1, 1_000, true))
        assertFalse(c.onSample(1, 2_000, true))
        assertTrue(c.onSample(1, 3_000, true))
        // Another target starts over.
        assertFalse(c.onSample(2, 4_000, true))
        assertEquals(1, c.epochs)
        // A gap above 2.5 s restarts the window; a non-reached epoch clears it.
        c.onSample(2, 5_000, true)
        assertFalse(c.onSample(2, 9_000, true))
        assertEquals(1, c.epochs)
        c.onSample(2, 10_000, false)
        assertEquals(0, c.epochs)
        // An epoch going backwards restarts too.
        c.onSample(2, 11_000, true); c.onSample(2, 12_000, true)
        assertFalse(c.onSample(2, 11_500, true))
        assertEquals(1, c.epochs)
    }

    private val fixedQc = StakeoutQcInput(Solution.RTK_FIXED, 14, 0.8, 1.0, positionLive = true)

    @Test
    fun heightOutOfToleranceStillReachesButIsNotWithinUnlessHeightIsUnchecked() {
        val delta = StakeoutCalculator.compute(0.0, 0.0, 10.0, 0.01, 0.0, 10.05)
        val checked = StakeoutEvaluator.evaluate(delta, fixedQc, StakeoutTolerance())
        assertEquals(false, checked.withinVertical)
        assertFalse(checked.withinTolerance)
        assertTrue(checked.reached)
        val unchecked = StakeoutEvaluator.evaluate(delta, fixedQc, StakeoutTolerance(checkVertical = false))
        assertNull(unchecked.withinVertical)
        assertTrue(unchecked.withinTolerance)
        // A target without elevation cannot pass a checked height.
        val noHeight = StakeoutEvaluator.evaluate(StakeoutCalculator.compute(0.0, 0.0, 10.0, 0.01, 0.0, null), fixedQc, StakeoutTolerance())
        assertFalse(noHeight.withinTolerance)
        assertTrue(noHeight.checks.single { it.name == "Vertical" }.actual == "no elevation")
    }
}
