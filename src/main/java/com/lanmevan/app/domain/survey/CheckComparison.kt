package com.lanmevan.app.domain.survey

/**
 * Result of a check comparison: component deltas, horizontal distance and verdict.
 */
data class CheckComparison(
    val deltaE: Double,
    val deltaN: Double,
    val deltaZ: Double,
    val horizontalM: Double,
    val verdict: CheckVerdict,
    val horizontalOk: Boolean,
    val verticalOk: Boolean,
)
