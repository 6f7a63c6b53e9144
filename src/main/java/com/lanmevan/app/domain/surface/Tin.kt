package com.lanmevan.app.domain.surface

/** A triangulated surface model. */
class Tin(
    val vertices: List<SurfacePoint>,
    val triangles: List<Triangle>,
    /** Input points that were not used in the triangulation. */
    val skipped: List<SurfacePoint>,
) {
    /**
     * Empty means no triangles; vertices or skipped points may still be present.
     */
    val isEmpty: Boolean get() = triangles.isEmpty()
}
