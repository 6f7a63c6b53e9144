package com.lanmevan.app.domain.survey

object CaptureGating {
    /**
     * FAIL → [CaptureGate.Blocked] when [QcSettings.blockOnFail] (strong confirm otherwise).
     * WARNING → confirm; strong when the solution is [Solution.GPS_FIX].
     * OK → proceed immediately.
     */
    fun decide(result: QcResult, solution: Solution, s: QcSettings): CaptureGate = when {
        // This branch must come before the plain FAIL case, or blockOnFail would never block.
        result.level == QcLevel.FAIL && s.blockOnFail -> CaptureGate.Blocked(result)
        result.level == QcLevel.FAIL -> CaptureGate.Confirm(solution, result, strong = true)
        // Only a WARNING with a GPS_FIX solution asks for strong confirmation.
        result.level == QcLevel.WARNING ->
            CaptureGate.Confirm(solution, result, strong = solution == Solution.GPS_FIX)
        else -> CaptureGate.Proceed
    }
}
