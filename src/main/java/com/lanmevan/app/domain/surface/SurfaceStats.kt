package com.lanmevan.app.domain.surface

/** Basic summary statistics of a generated surface. */
data class SurfaceStats(
    val vertexCount: Int,
    val triangleCount: Int,
    val minZ: Double,
    val maxZ: Double,
    /** Plan (XY-projected) area, m². */
    val planAreaM2: Double,
    /** True 3D surface area, m². */
    val surfaceAreaM2: Double,
    val meanZ: Double,
)
