package com.lanmevan.app.domain.cad

import kotlin.collections.AbstractList

/**
 * One drawn entity, normalised to a flat polyline approximation at parse time.
 */
class CadEntity(
    val id: Int,
    val type: CadEntityType,
    val layer: String,
    /** AutoCAD colour index. */
    val colorIndex: Int,
    /** Drawing coordinates as flat x,y pairs, one array per path. */
    val paths: List<DoubleArray>,
    val bounds: CadBounds,
    val detail: CadDetail,
    /** Name of the block this entity came from, or null. */
    val fromBlock: String? = null,
) {
    /** The label's text, or null for non-text entities. */
    val label: String? get() = (detail as? CadDetail.Label)?.content

    /**
     * The precise points the snap layer can target on this entity — vertices, midpoints, centres, nodes —
     * not the bounds and not a nearest point on the drawn polyline.
     */
    fun snapPoints(): List<Pair<String, CadPoint>> = when (val d = detail) {
        is CadDetail.Node -> listOf("Position" to d.position)
        is CadDetail.Line -> listOf(
            "Start" to d.start,
            "End" to d.end,
            "Midpoint" to d.midpoint,
        )
        is CadDetail.Circle -> listOf("Centre" to d.center)
        is CadDetail.Arc -> listOf("Centre" to d.center)
        is CadDetail.Polyline -> object : AbstractList<Pair<String, CadPoint>>() {
            // Leading "Start" (and "End" with two or more vertices) before the numbered vertices.
            private val prefix = when {
                // Two or more vertices get both "Start" and "End" before the numbered list; the
                // size test comes first.
                d.vertices.size > 1 -> 2
                // A lone vertex gets only "Start", so it appears as both Start and Vertex 1.
                d.vertices.isEmpty() -> 0
                else -> 1
            }

            // Three vertices give prefix 2 and size 5: Start, End, Vertex 1, Vertex 2, Vertex 3.
            // The endpoints are listed twice.
            override val size: Int get() = d.vertices.size + prefix

            override fun get(index: Int): Pair<String, CadPoint> {
                // This check must come first, because with no vertices index 0 would otherwise
                // reach first() on an empty list.
                if (index < 0 || index >= size) throw IndexOutOfBoundsException(index.toString())
                return if (index == 0) {
                    "Start" to d.vertices.first()
                } else if (prefix == 2 && index == 1) {
                    "End" to d.vertices.last()
                } else {
                    "Vertex ${index - prefix + 1}" to d.vertices[index - prefix]
                }
            }
        }
        is CadDetail.Label -> listOf("Insertion point" to d.position)
    }
}
