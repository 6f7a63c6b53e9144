package com.lanmevan.app.domain.coordinates

/** A projected (map) coordinate. */
data class Projected(val easting: Double, val northing: Double)
