package com.lanmevan.app.domain.cogo

/** Result of an inverse between two points. */
data class InverseResult(
    val deltaE: Double,
    val deltaN: Double,
    val deltaZ: Double?,
    val horizontalM: Double,
    val distance3dM: Double?,
    val azimuthDeg: Double,
)
