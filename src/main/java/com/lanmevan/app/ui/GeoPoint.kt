package com.lanmevan.app.ui

/** A WGS84 position in decimal degrees, as the map draws it. */
data class GeoPoint(val lat: Double, val lon: Double)
