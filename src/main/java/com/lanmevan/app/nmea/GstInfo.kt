/*
 * Holds per-axis position error sigmas and derives horizontal and vertical error from them.
 */
package com.lanmevan.app.nmea

data class GstInfo(
    val timeUtc: String,
    val northSigmaM: Double?,
    val eastSigmaM: Double?,
    val heightSigmaM: Double?
) {
    val hrmsM: Double?
        get() = if (northSigmaM != null && eastSigmaM != null) {
            // For example, sigmas of 3 and 4 give 5; a NaN or infinite result gives null.
            Math.hypot(northSigmaM, eastSigmaM).takeUnless { it.isNaN() || it.isInfinite() }
        } else null
    val vrmsM: Double?
        get() = heightSigmaM
}
