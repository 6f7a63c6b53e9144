package com.lanmevan.app.domain.coordinates

/**
 * Optional correction applied to the horizontal (easting/northing) component.
 *
 *  - [Translation] : a pure (dE, dN) shift.
 */
sealed interface HorizontalAdjustment {
    /**
     * Each variant has a fixed label, independent of its offset values.
     */
    val label: String

    data object None : HorizontalAdjustment {
        override val label = "No adjustment"
    }

    data class Translation(val dEasting: Double, val dNorthing: Double) : HorizontalAdjustment {
        override val label = "Translation"
    }
}
