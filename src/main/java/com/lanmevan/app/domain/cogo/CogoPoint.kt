package com.lanmevan.app.domain.cogo

/**
 * A planar coordinate expressed on the survey grid, in the units of that grid.
 *
 * [elevation] is null when there is no Z at all, which stays distinct from a legitimate
 * elevation of 0.0. [name] is never used in the arithmetic.
 */
data class CogoPoint(
    val easting: Double,
    val northing: Double,
    val elevation: Double? = null,
    val name: String? = null,
) {
    /** True when an elevation is present and therefore usable by any 3D calculation. */
    val hasElevation: Boolean
        get() = elevation != null && !elevation.isNaN()

    /** True when both horizontal ordinates, and the elevation if present, are finite numbers. */
    val isFinite: Boolean
        get() = easting.isFinite() && northing.isFinite() && (elevation?.isFinite() ?: true)
}
