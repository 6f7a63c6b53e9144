package com.lanmevan.app.domain.coordinates

/**
 * How (if at all) an ellipsoidal height is converted to a local height.
 */
sealed interface VerticalAdjustment {

    /**
     * Shifts heights by the constant [dz].
     */
    data class ConstantOffset(val dz: Double) : VerticalAdjustment {
        override val label = "Constant offset"
    }

    /**
     * Leaves heights unchanged.
     */
    data object None : VerticalAdjustment {
        override val label = "No adjustment"
    }

    /**
     * Display text for the adjustment. Each variant fixes its own constant string.
     */
    val label: String
}
