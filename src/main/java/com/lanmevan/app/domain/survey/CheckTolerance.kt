package com.lanmevan.app.domain.survey

/**
 * Pass criteria for a check. Horizontal and vertical tolerances are
 * specified independently. Values are metres.
 */
data class CheckTolerance(
    val horizontalM: Double = DEFAULT_H,
    val verticalM: Double = DEFAULT_V,
) {
    /**
     * Defaults are 2 cm horizontal and 3 cm vertical.
     */
    companion object {
        const val DEFAULT_H = 0.02
        const val DEFAULT_V = 0.03
    }
}
