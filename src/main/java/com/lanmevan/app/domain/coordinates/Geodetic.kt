package com.lanmevan.app.domain.coordinates

/** Geodetic coordinate: degrees + metres above the ellipsoid. */
data class Geodetic(val latDeg: Double, val lonDeg: Double, val h: Double)
