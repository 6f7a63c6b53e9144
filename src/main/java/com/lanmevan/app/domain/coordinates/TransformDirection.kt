package com.lanmevan.app.domain.coordinates

/**
 * The direction in which a datum transform is applied.
 */
enum class TransformDirection(val label: String) {
    /**
     * LandStarCrs defines its Helmert parameters in this direction.
     */
    WGS84_TO_LOCAL("WGS 84 to local datum"),
    LOCAL_TO_WGS84("Local datum to WGS 84"),
}
