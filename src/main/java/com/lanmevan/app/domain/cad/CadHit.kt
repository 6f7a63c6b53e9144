package com.lanmevan.app.domain.cad

/** A tapped entity plus where the tap landed. */
data class CadHit(
    val entity: CadEntity,
    /** The world point that was asked about (not necessarily the point ON the entity). */
    val worldX: Double,
    val worldY: Double,
    /** Distance from the query point to the entity, world units. */
    val distance: Double,
)
