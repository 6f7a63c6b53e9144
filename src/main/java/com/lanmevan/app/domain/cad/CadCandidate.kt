package com.lanmevan.app.domain.cad

/** A named point on the drawing that can be offered for selection. */
data class CadCandidate(
    val entityId: Int,
    /** A human name for the row. */
    val name: String,
    val point: CadPoint,
    val layer: String,
    /** The row's subtitle, describing the entity type. */
    val typeLabel: String,
    /** The block the candidate comes from, or null when it comes from none. */
    val fromBlock: String?,
)
