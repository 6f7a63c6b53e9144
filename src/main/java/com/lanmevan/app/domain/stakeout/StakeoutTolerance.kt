package com.lanmevan.app.domain.stakeout

import com.lanmevan.app.domain.survey.Solution

/** Configurable stake-out acceptance tolerances and QC gate. */
data class StakeoutTolerance(
    val minSolution: Solution = Solution.RTK_FIXED,
    val minSatellites: Int = 12,
    val maxHdop: Double = 2.0,
    val maxCorrectionAgeSec: Double = 3.0,
    val horizontalToleranceM: Double = 0.02,
    val verticalToleranceM: Double = 0.03,
    val checkVertical: Boolean = true
)
