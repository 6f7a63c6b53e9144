package com.lanmevan.app.domain.coordinates

/** Projected easting/northing with elevation and the local geodetic position. */
data class ProjectedPosition(
    val easting: Double,
    val northing: Double,
    val elevation: Double,
    val localGeodetic: Geodetic,
)
