package com.lanmevan.app.domain.cad

/** A CAD point found by [CadPointPicker]. */
data class CadPointSelection(
    val entity: CadEntity,
    val label: String,
    val point: CadPoint,
    val displayName: String? = null,
) {
    /** The display name when present, otherwise a name built from the entity id and the point label. */
    val name: String get() = displayName ?: "CAD-${entity.id + 1} $label"
}
