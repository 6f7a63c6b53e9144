package com.lanmevan.app.domain.cogo

import kotlin.math.floor
import kotlin.math.pow

/**
 * Rounds [value] to [places] decimal places, with halves rounded away from zero.
 *
 * Non-finite values pass through unchanged.
 */
fun roundToPlaces(value: Double, places: Int): Double {
    if (value.isNaN() || value.isInfinite()) return value
    val scale = 10.0.pow(places)
    val scaled = value * scale
    // Halves go away from zero: 2.5 at 0 places gives 3, -2.5 gives -3.
    val rounded = if (scaled >= 0) floor(scaled + 0.5) else -floor(-scaled + 0.5)
    return rounded / scale
}
