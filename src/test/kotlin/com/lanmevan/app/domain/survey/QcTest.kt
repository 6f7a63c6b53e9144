/*
 * Checks QcEvaluator.evaluate against the default QcSettings, and CaptureGating.decide on its
 * results. Each case builds a QcInput and reads one of three things from the result: the overall
 * level, the names of the checks at a given level in the order they come back, or the summary. For
 * gating, a result and a Solution map to a CaptureGate.
 */
package com.lanmevan.app.domain.survey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QcTest {

    /**
     * Every case uses these defaults. Variants come from copy, so only the changed field differs.
     */
    private val settings = QcSettings()

    @Test
    fun surveyableSolutionBelowMinimumOnlyWarns() {
        val r = QcEvaluator.evaluate(QcInput(Solution.RTK_FLOAT, 10, 1.0, 2.0, positionLive = true), settings)
        assertEquals(QcLevel.WARNING, r.level)
        assertEquals("QC WARNING: Solution is FLOAT; FIXED or better is required", r.summary)
        assertFalse(r.hasFailure)
    }

    @Test
    fun missingValuesWarnButOutOfRangeValuesFail() {
        // Null HDOP and age give warnings, not failures. The asserted order, hdop then age, is the
        // order the checks come back in.
        val warn = QcEvaluator.evaluate(QcInput(Solution.RTK_FIXED, 5, null, null, positionLive = true), settings)
        assertEquals(QcLevel.WARNING, warn.level)
        assertEquals(listOf("hdop", "age"), warn.checks.filter { it.level == QcLevel.WARNING }.map { it.name })
        val fail = QcEvaluator.evaluate(QcInput(Solution.RTK_FIXED, 4, 2.5, 6.0, positionLive = true), settings)
        assertEquals(listOf("satellites", "hdop", "age"), fail.checks.filter { it.level == QcLevel.FAIL }.map { it.name })
    }

    @Test
    fun stabilityIsCheckedOnlyWhenConfigured() {
        val input = QcInput(Solution.RTK_FIXED, 12, 0.7, 1.0, positionLive = true, spreadM = 0.05)
        assertEquals(QcLevel.PASS, QcEvaluator.evaluate(input, settings).level)
        // A spread of 0.05 m passes with the default settings but fails once a 0.02 m tolerance is
        // set.
        assertEquals(QcLevel.FAIL, QcEvaluator.evaluate(input, settings.copy(stabilityToleranceM = 0.02)).level)
    }

    @Test
    fun noLivePositionAndNoFixFail() {
        val r = QcEvaluator.evaluate(QcInput(Solution.NO_FIX, 12, 0.7, null, positionLive = false), settings)
        assertEquals(listOf("position", "solution"), r.checks.filter { it.level == QcLevel.FAIL }.map { it.name })
    }

    @Test
    fun captureGating() {
        val fail = QcEvaluator.evaluate(QcInput(Solution.RTK_FIXED, 3, 0.7, 1.0, positionLive = true), settings)
        val warn = QcEvaluator.evaluate(QcInput(Solution.GPS_FIX, 12, 0.7, null, positionLive = true), settings)
        val pass = QcEvaluator.evaluate(QcInput(Solution.RTK_FIXED, 12, 0.7, 1.0, positionLive = true), settings)
        assertTrue(CaptureGating.decide(fail, Solution.RTK_FIXED, settings) is CaptureGate.Blocked)
        // With blockOnFail off, the same failing result is no longer Blocked and instead asks for
        // a strong confirmation.
        assertTrue((CaptureGating.decide(fail, Solution.RTK_FIXED, settings.copy(blockOnFail = false)) as CaptureGate.Confirm).strong)
        assertTrue((CaptureGating.decide(warn, Solution.GPS_FIX, settings) as CaptureGate.Confirm).strong)
        assertFalse((CaptureGating.decide(warn, Solution.RTK_FLOAT, settings) as CaptureGate.Confirm).strong)
        assertEquals(CaptureGate.Proceed, CaptureGating.decide(pass, Solution.RTK_FIXED, settings))
    }
}
