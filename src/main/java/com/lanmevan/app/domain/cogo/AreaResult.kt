package com.lanmevan.app.domain.cogo

/** Result of a polygon area/perimeter computation. */
data class AreaResult(
    /** Area in m². */
    val areaM2: Double,
    /** Perimeter in metres. */
    val perimeterM: Double,
    /** Number of polygon vertices. */
    val vertexCount: Int,
    /** True if the polygon is self-intersecting. */
    val selfIntersecting: Boolean,
) {
    val hectares: Double get() = areaM2 / 10_000.0
    /**
     * One international acre is 4,046.8564224 m²; square feet use the foot length from
     * DistanceUnit.FEET.
     */
    val acres: Double get() = areaM2 / 4_046.8564224
    val squareFeet: Double get() = areaM2 / (DistanceUnit.FEET.metres * DistanceUnit.FEET.metres)
}
