package com.lanmevan.app.domain.cad

/**
 * Selección CAD pura: expone los nodos del dibujo como candidatos, los filtra por
 * búsqueda/layer y les da nombre único sugerido (`CAD-#`).
 */
object CadPointImport {

    /**
     * Todos los nodos de [drawing] como candidatos, en el orden de las entidades.
     * Nombres sugeridos `CAD-1`, `CAD-2`, …
     */
    fun candidates(drawing: CadDrawing): List<CadCandidate> {
        // Counts only Node entities, so suggested names run CAD-1, CAD-2, … with no gaps left by
        // other entity types.
        var n = 0
        return drawing.entities.mapNotNull { e ->
            (e.detail as? CadDetail.Node)?.let { node ->
                n++
                CadCandidate(
                    entityId = e.id,
                    name = "CAD-$n",
                    point = node.position,
                    layer = e.layer,
                    typeLabel = e.type.label,
                    fromBlock = e.fromBlock,
                )
            }
        }
    }

    /** Layers presentes entre [list], alfabéticos (para el filtro). */
    fun layers(list: List<CadCandidate>): List<String> =
        list.map { it.layer }.distinct().sorted()

    /** Filtra por búsqueda ([query] sobre nombre/layer/bloque) y layer exacto. */
    fun filter(
        list: List<CadCandidate>,
        query: String,
        layer: String?,
    ): List<CadCandidate> {
        // A blank or whitespace-only query keeps every candidate that passes the layer check.
        val q = query.trim()
        // A null layer means all layers; a null fromBlock never matches the query.
        return list.filter { c ->
            (layer == null || c.layer == layer) &&
                (q.isEmpty() ||
                    c.name.contains(q, ignoreCase = true) ||
                    c.layer.contains(q, ignoreCase = true) ||
                    (c.fromBlock?.contains(q, ignoreCase = true) == true))
        }
    }

    /** [base] si está libre respecto a [taken]; si no, `base (2)`, `base (3)`, … */
    fun uniqueName(base: String, taken: Collection<String>): String {
        // Comparison ignores case: with taken {"cad-1", "CAD-1 (2)"}, base "CAD-1" yields "CAD-1
        // (3)".
        val takenSet = taken.map { it.lowercase() }.toSet()
        if (base.lowercase() !in takenSet) return base
        var k = 2
        while ("$base ($k)".lowercase() in takenSet) k++
        return "$base ($k)"
    }
}
