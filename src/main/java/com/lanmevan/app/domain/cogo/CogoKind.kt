/*
 * Lists the COGO computation kinds, each with a display label, and maps a stored constant name
 * back to its kind.
 */
package com.lanmevan.app.domain.cogo

/** The kinds of COGO computation, each with a display label. */
enum class CogoKind(val label: String) {
    BEARING_DISTANCE("Bearing and distance"),

    POINT_FROM_BEARING("Point from bearing and distance"),

    POINT_INTERSECTION("Distance intersection"),

    LINE_INTERSECTION("Line intersection"),

    BEARING_INTERSECTION("Bearing intersection"),

    PERPENDICULAR_OFFSET("Perpendicular offset"),

    OFFSET_POINT("Station and offset point"),

    AREA("Area and perimeter");

    companion object {
        /**
         * Matches the exact, case-sensitive constant name; a null or unknown name returns null
         * instead of throwing as valueOf would.
         */
        fun fromName(name: String?): CogoKind? = entries.firstOrNull { it.name == name }
    }
}
