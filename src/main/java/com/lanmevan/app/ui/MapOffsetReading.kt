/*
 * Compares a project point's grid position with the spot tapped on the map, deriving east and
 * north differences and their horizontal distance, then formats all positions and differences as
 * display lines.
 */
package com.lanmevan.app.ui

import java.util.Locale
import kotlin.math.hypot

data class MapOffsetReading(
    val pointName: String,
    val projectE: Double,
    val projectN: Double,
    val mapLat: Double,
    val mapLon: Double,
    val tapLat: Double,
    val tapLon: Double,
    val tapE: Double,
    val tapN: Double,
) {
    val dE: Double get() = tapE - projectE
    val dN: Double get() = tapN - projectN
    /**
     * Straight-line grid distance from both differences, for example dE 3 and dN 4 give 5.
     */
    val horizontal: Double get() = hypot(dE, dN)

    fun lines(): List<String> = listOf(
        "Point $pointName",
        String.format(Locale.US, "PROJECT E/N    %.3f  %.3f", projectE, projectN),
        String.format(Locale.US, "MAP WGS84      %.8f  %.8f", mapLat, mapLon),
        String.format(Locale.US, "MAP-TAP WGS84  %.8f  %.8f", tapLat, tapLon),
        String.format(Locale.US, "ΔE %+.2f m   ΔN %+.2f m   (%.2f m)", dE, dN, horizontal),
    )
}
