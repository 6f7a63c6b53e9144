package com.lanmevan.app.domain.cogo

/**
 * Display precision (decimal places) for CAD/COGO input and output.
 */
data class CogoPrecision(
    val distanceDecimals: Int = 3,
    val coordinateDecimals: Int = 3,
    val angleDecimals: Int = 1,
)
