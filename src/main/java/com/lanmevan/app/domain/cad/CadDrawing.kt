package com.lanmevan.app.domain.cad

/** Complete parsed drawing model. */
class CadDrawing(
    val fileName: String,
    val layers: List<CadLayer>,
    val entities: List<CadEntity>,
    val extent: CadBounds?,
    val headerExtent: CadBounds?,
    val fileUnits: CadUnits,
    val diagnostics: CadDiagnostics,
) {
    /**
     * Built from the entities and the extent the first time it is read, then kept.
     */
    val index: CadSpatialIndex by lazy { CadSpatialIndex.build(entities, extent) }
    val layerNames: List<String> get() = layers.map { it.name }
    /**
     * Tries the list slot at `id` first, on the guess that ids match positions, and falls back to
     * a linear scan.
     */
    fun entity(id: Int): CadEntity? = entities.getOrNull(id)?.takeIf { it.id == id } ?: entities.firstOrNull { it.id == id }
}
