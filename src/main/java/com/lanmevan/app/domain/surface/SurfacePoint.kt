package com.lanmevan.app.domain.surface

/** One surveyed point of a surface: plan position [x], [y] and elevation [z], in metres. */
data class SurfacePoint(val x: Double, val y: Double, val z: Double)
