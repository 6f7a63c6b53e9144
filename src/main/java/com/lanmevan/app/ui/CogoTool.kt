package com.lanmevan.app.ui

import com.lanmevan.app.domain.cogo.CogoKind

/**
 * The COGO calculators: each has a route, a title, a glyph for the list and the [CogoKind] of its
 * result.
 */
enum class CogoTool(
    val route: String,
    val title: String,
    /** A Unicode stand-in for the tool's icon. */
    val glyph: String,
    val kind: CogoKind,
) {
    BEARING_DISTANCE("cogo/inverse", "Bearing and distance", "↔", CogoKind.BEARING_DISTANCE),
    POINT_FROM_BEARING("cogo/forward", "Point from bearing and distance", "↗", CogoKind.POINT_FROM_BEARING),
    POINT_INTERSECTION("cogo/distint", "Distance intersection", "✕", CogoKind.POINT_INTERSECTION),
    LINE_INTERSECTION("cogo/lineint", "Line intersection", "✚", CogoKind.LINE_INTERSECTION),
    BEARING_INTERSECTION("cogo/bearint", "Bearing intersection", "∠", CogoKind.BEARING_INTERSECTION),
    /**
     * The entry name differs from its kind, PERPENDICULAR_OFFSET.
     */
    PERPENDICULAR("cogo/perp", "Perpendicular offset", "⊥", CogoKind.PERPENDICULAR_OFFSET),
    OFFSET_POINT("cogo/offset", "Station and offset point", "∥", CogoKind.OFFSET_POINT),
    AREA("cogo/area", "Area and perimeter", "◇", CogoKind.AREA),
    ;

    companion object {
        /**
         * Returns null for an unknown route; the first match wins, so routes must stay unique.
         */
        fun byRoute(route: String): CogoTool? = entries.firstOrNull { it.route == route }
        /**
         * byKind(null) returns null, since every entry has a kind; kinds must stay unique.
         */
        fun byKind(kind: CogoKind?): CogoTool? = entries.firstOrNull { it.kind == kind }
    }
}
