package com.lanmevan.app.domain.coordinates

/** Earth-centred, earth-fixed Cartesian coordinates, in metres. */
data class Ecef(val x: Double, val y: Double, val z: Double)
