/*
 * Builds a fixed grid over a drawing extent and answers window queries with entity ids, so that
 * only entities near the visible area need to be examined. `build` picks a square grid whose side
 * grows with the square root of the entity count. It files each entity id into every cell its
 * bounding box touches, and it sets aside entities covering more than 64 cells in a separate
 * spanning list. `query` maps a window to a cell range, unions those cells with the spanning list,
 * and returns the distinct ids. Several cases fall back to returning every index: no grid was
 * built, the window is unusable, or the window covers the whole grid.
 */
package com.lanmevan.app.domain.cad

import kotlin.math.sqrt

/**
 * Immutable uniform-grid index for large CAD drawings.
 *
 * Entities are indexed by their conservative bounding-box cells. Large spanning
 * entities are stored separately and always merged into queries so extent-based
 * culling never loses them. Query results contain de-duplicated entries.
 */
class CadSpatialIndex private constructor(
    private val bounds: CadBounds,
    private val cols: Int,
    private val rows: Int,
    private val cellW: Double,
    private val cellH: Double,
    private val cells: Array<IntArray>,
    private val all: IntArray,
    private val spanning: IntArray = IntArray(0),
) {
    /**
     * The result has no particular order because it comes out of a HashSet.
     */
    fun query(window: CadBounds): IntArray {
        // A usable window that misses the indexed extent cannot hit anything.
        if (window.isUsable && bounds.isUsable && !bounds.intersects(window)) return IntArray(0)
        // Zero columns or rows means `build` took a fallback and made no grid, so every index is a
        // candidate.
        if (cols == 0 || rows == 0) return all
        if (!window.isUsable) return all

        // The cell lookups clamp to the grid, so a window that pokes past the extent maps onto the
        // edge cells.
        val c0 = colOf(window.minX)
        val c1 = colOf(window.maxX)
        val r0 = rowOf(window.minY)
        val r1 = rowOf(window.maxY)
        // This only triggers for an inverted window, whose max lies below its min.
        if (c1 < c0 || r1 < r0) return IntArray(0)
        // A range as large as the grid gains nothing from per-cell work; for example, columns 0..3
        // and rows 0..3 on a 4×4 grid give 16 >= 16.
        if ((c1 - c0 + 1).toLong() * (r1 - r0 + 1) >= cols.toLong() * rows) return all

        // An id filed in several overlapping cells is kept once.
        val ids = HashSet<Int>()
        // Spanning entities are never placed in cells, so they must be added to every cell-based
        // result.
        for (id in spanning) ids.add(id)
        for (row in r0..r1) {
            val base = row * cols
            for (col in c0..c1) {
                for (index in cells[base + col]) ids.add(index)
            }
        }
        val out = IntArray(ids.size)
        var i = 0
        for (id in ids) out[i++] = id
        return out
    }

    private fun colOf(x: Double): Int =
        (((x - bounds.minX) / cellW).toInt()).coerceIn(0, cols - 1)

    private fun rowOf(y: Double): Int =
        (((y - bounds.minY) / cellH).toInt()).coerceIn(0, rows - 1)

    companion object {
        private const val MAX_SIDE = 128
        private const val TARGET_PER_CELL = 24
        private const val SPANNING_CELLS = 64

        fun build(entities: List<CadEntity>, extent: CadBounds?): CadSpatialIndex {
            val all = IntArray(entities.size) { it }
            if (extent == null || !extent.isUsable || extent.width <= 0.0 || extent.height <= 0.0 || entities.isEmpty()) {
                return CadSpatialIndex(extent ?: CadBounds.EMPTY, 0, 0, 1.0, 1.0, emptyArray(), all)
            }
            // For 2,400 entities, 2400/24 = 100 and sqrt gives a 10×10 grid. Fewer than 24
            // entities give 0, which is raised to 1. Counts above about 393,000 hit the 128 cap.
            val side = sqrt(entities.size.toDouble() / TARGET_PER_CELL).toInt().coerceIn(1, MAX_SIDE)
            val cellW = extent.width / side
            val cellH = extent.height / side
            // A fallback with no grid, used if dividing the extent produced a non-positive cell
            // size.
            if (cellW <= 0.0 || cellH <= 0.0) {
                return CadSpatialIndex(extent, 0, 0, 1.0, 1.0, emptyArray(), all)
            }

            val lists = Array(side * side) { ArrayList<Int>(8) }
            val spanning = ArrayList<Int>()
            for (entity in entities) {
                // Entities with unusable bounds go into no cell and no spanning list; they show up
                // only in fallback results that return every index.
                if (!entity.bounds.isUsable) continue
                val c0 = (((entity.bounds.minX - extent.minX) / cellW).toInt()).coerceIn(0, side - 1)
                val c1 = (((entity.bounds.maxX - extent.minX) / cellW).toInt()).coerceIn(0, side - 1)
                val r0 = (((entity.bounds.minY - extent.minY) / cellH).toInt()).coerceIn(0, side - 1)
                val r1 = (((entity.bounds.maxY - extent.minY) / cellH).toInt()).coerceIn(0, side - 1)
                // A box covering 9×8 = 72 cells becomes spanning, while one covering 8×8 = 64
                // cells stays in the grid.
                if ((r1 - r0 + 1) * (c1 - c0 + 1) > SPANNING_CELLS) {
                    spanning.add(entity.id)
                    continue
                }
                for (row in r0..r1) {
                    val base = row * side
                    for (col in c0..c1) {
                        val cell = base + col
                        lists[cell].add(entity.id)
                    }
                }
            }
            // The growable lists are frozen into compact arrays for the immutable index.
            val cells = Array(lists.size) { lists[it].toIntArray() }
            return CadSpatialIndex(extent, side, side, cellW, cellH, cells, all, spanning.toIntArray())
        }
    }
}
