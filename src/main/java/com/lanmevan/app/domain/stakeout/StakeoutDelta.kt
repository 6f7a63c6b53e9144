package com.lanmevan.app.domain.stakeout

import kotlin.math.abs

data class StakeoutDelta(
    val deltaE: Double,
    val deltaN: Double,
    val deltaZ: Double?,
    val horizontalM: Double,
    val distance3dM: Double?,
    /** Azimuth from rover to target, 0–360°, 0 = grid north, clockwise. */
    val azimuthDeg: Double,
) {
    val verticalErrorM: Double? get() = deltaZ?.let { abs(it) }
    val horizontalErrorM: Double get() = horizontalM

    /** E/N move instruction, always both components, no zero axis. */
    fun moveInstruction(): String {
        // A zero component counts as EAST or NORTH, so both axes are always named. For example,
        // deltaE = -0.1234 gives "0.123 m WEST". The format uses the default locale's decimal
        // separator.
        val eDir = if (deltaE >= 0) "EAST" else "WEST"
        val nDir = if (deltaN >= 0) "NORTH" else "SOUTH"
        return "%.3f m %s, %.3f m %s".format(abs(deltaE), eDir, abs(deltaN), nDir)
    }
}
