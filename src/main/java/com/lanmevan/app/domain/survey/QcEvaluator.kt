/*
 * Builds a list of QcCheck entries by testing a QcInput against QcSettings, then reduces them to
 * one overall level returned in a QcResult. The checks run in a fixed order, so the list keeps
 * that order. Solution, satellite and HDOP entries are always added. Position, correction-age and
 * stability entries appear only in their own cases, so a result holds three to six entries.
 */
package com.lanmevan.app.domain.survey

/**
 * Evaluates the current position against the active [QcSettings]. The overall
 * level is the worst level among the individual checks.
 */
object QcEvaluator {

    fun evaluate(input: QcInput, s: QcSettings): QcResult {
        val checks = mutableListOf<QcCheck>()

        // 1. Live position.
        if (!input.positionLive) {
            // A live position adds nothing, so no PASS entry ever appears for this check.
            checks += QcCheck("position", QcLevel.FAIL, "No current position from the receiver")
        }

        // 2. Solution quality.
        when {
            // The surveyable test runs before the rank test, so an unsurveyable solution fails
            // even when its rank would meet the minimum.
            !input.solution.isSurveyable ->
                checks += QcCheck("solution", QcLevel.FAIL,
                    "No valid survey solution (${input.solution.label})")
            // A rank below minSolution only warns, because the solution is still surveyable at
            // this point.
            input.solution.rank < s.minSolution.rank ->
                checks += QcCheck("solution", QcLevel.WARNING,
                    "Solution is ${input.solution.label}; ${s.minSolution.label} or better is required")
            else -> checks += QcCheck("solution", QcLevel.PASS, "Solution ${input.solution.label}")
        }

        // 3. Satellite count.
        if (input.satellites < s.minSatellites) {
            // The test is strict, so with minSatellites 5, five satellites pass and four fail.
            checks += QcCheck("satellites", QcLevel.FAIL,
                "${input.satellites} satellites; at least ${s.minSatellites} required")
        } else {
            checks += QcCheck("satellites", QcLevel.PASS, "${input.satellites} satellites")
        }

        // 4. HDOP. A missing HDOP is only a warning.
        val hdop = input.hdop
        when {
            hdop == null ->
                checks += QcCheck("hdop", QcLevel.WARNING, "HDOP was not reported by the receiver")
            // An HDOP equal to the limit passes. With maxHdop 2.0, a value of 2.0 passes and 2.1
            // fails.
            hdop > s.maxHdop ->
                checks += QcCheck("hdop", QcLevel.FAIL,
                    "HDOP %.1f exceeds the %.1f limit".format(hdop, s.maxHdop))
            else -> checks += QcCheck("hdop", QcLevel.PASS, "HDOP %.1f".format(hdop))
        }

        // 5. Differential correction age (only checked for differential fixes).
        if (input.solution.isDifferential) {
            val age = input.correctionAgeSec
            when {
                age == null ->
                    checks += QcCheck("age", QcLevel.WARNING, "Correction age was not reported by the receiver")
                // An age equal to the limit passes. Only a larger reported age fails.
                age > s.maxCorrectionAgeSec ->
                    checks += QcCheck("age", QcLevel.FAIL,
                        "Correction age %.1f s exceeds the %.1f s limit".format(age, s.maxCorrectionAgeSec))
                else -> checks += QcCheck("age", QcLevel.PASS, "Correction age %.1f s".format(age))
            }
        }

        // 6. Stability over the observation (only when configured).
        val tolerance = s.stabilityToleranceM
        val spread = input.spreadM
        // When either value is missing, no entry is added. A missing spread is therefore silent,
        // unlike a missing HDOP, which warns.
        if (tolerance != null && spread != null) {
            if (spread > tolerance) {
                checks += QcCheck("stability", QcLevel.FAIL,
                    "Position moved %.3f m during the observation (limit %.3f m)".format(spread, tolerance))
            } else {
                checks += QcCheck("stability", QcLevel.PASS, "Position stable to %.3f m".format(spread))
            }
        }

        // FAIL outranks WARNING. For example, an HDOP warning together with a satellite failure
        // gives FAIL.
        val level = when {
            checks.any { it.level == QcLevel.FAIL } -> QcLevel.FAIL
            checks.any { it.level == QcLevel.WARNING } -> QcLevel.WARNING
            else -> QcLevel.PASS
        }
        return QcResult(level = level, checks = checks)
    }
}
