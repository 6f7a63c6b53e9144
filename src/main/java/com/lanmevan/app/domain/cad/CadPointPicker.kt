/*
 * Finds CAD geometry points near a location and turns a screen touch into a pick result. hit works
 * in world units: it asks the drawing's spatial index for entities in a square around the
 * location, keeps points inside the circular tolerance and returns them nearest first. pick checks
 * the touch against the viewport, converts it to world units and calls hit. It then merges
 * coincident points, measures them again in pixels and returns a miss, an ambiguous list or one
 * selection. A selected point may take its name from a matching visible label at exactly the same
 * spot.
 */
package com.lanmevan.app.domain.cad

/**
 * Pure hit-testing for imported CAD geometry.
 */
object CadPointPicker {
    /**
     * Returns nothing for non-finite input or a tolerance of zero or less. Entities on layers
     * rejected by visible are skipped, and only node positions, line endpoints and polyline
     * vertices can match.
     */
    fun hit(
        drawing: CadDrawing,
        x: Double,
        y: Double,
        tolerance: Double,
        visible: (String) -> Boolean,
    ): List<CadPointSelection> {
        if (!x.isFinite() || !y.isFinite() || !tolerance.isFinite() || tolerance <= 0.0) return emptyList()
        // The box only narrows the index search; addPoint applies the exact circular test, so a
        // point in a box corner is still dropped.
        val query = CadBounds(x - tolerance, y - tolerance, x + tolerance, y + tolerance)
        val nominated = mutableListOf<CadPointSelection>()
        drawing.index.query(query).forEach { entityId ->
            val entity = drawing.entities[entityId]
            if (!visible(entity.layer)) return@forEach
            when (val detail = entity.detail) {
                is CadDetail.Node -> {
                    val label = if (entity.type == CadEntityType.INSERT) "Insertion point" else "Position"
                    addPoint(x, y, tolerance, nominated, entity, label, detail.position)
                }
                is CadDetail.Line -> {
                    addPoint(x, y, tolerance, nominated, entity, "Start", detail.start)
                    addPoint(x, y, tolerance, nominated, entity, "End", detail.end)
                }
                is CadDetail.Polyline -> detail.vertices.forEachIndexed { index, point ->
                    addPoint(x, y, tolerance, nominated, entity, "Vertex ${index + 1}", point)
                }
                else -> Unit
            }
        }
        // Keeps the first entry per entity and coordinate, so a polyline that repeats a vertex is
        // reported once, under its earlier label.
        val unique = nominated.distinctBy { selection ->
            Triple(selection.entity.id, selection.point.x, selection.point.y)
        }
        return unique.sortedBy { kotlin.math.hypot(it.point.x - x, it.point.y - y) }
    }

    fun pick(
        drawing: CadDrawing,
        viewport: CadViewport,
        touchX: Float,
        touchY: Float,
        tolerancePx: Float,
        ambiguityPx: Float,
        visible: (String) -> Boolean,
    ): CadPointPick {
        if (!viewport.isUsable || !touchX.isFinite() || !touchY.isFinite() ||
            touchX < 0f || touchY < 0f || touchX > viewport.widthPx || touchY > viewport.heightPx ||
            !tolerancePx.isFinite() || tolerancePx <= 0f || !ambiguityPx.isFinite() || ambiguityPx < 0f
        ) return CadPointPick.Miss
        val worldX = viewport.worldX(touchX)
        val worldY = viewport.worldY(touchY)
        // Two ulps of the larger world coordinate widen the world search so that rounding cannot
        // drop a point lying on the pixel limit. The pixel check below makes the final call.
        val precisionGuard = maxOf(Math.ulp(worldX), Math.ulp(worldY)) * 2.0
        val nominated = hit(
            drawing,
            worldX,
            worldY,
            viewport.worldTolerance(tolerancePx) + precisionGuard,
            visible,
        )
        data class Candidate(val selection: CadPointSelection, val distancePx: Double)
        // These map world coordinates back to pixels, flipping y so that larger world y sits
        // higher on screen.
        fun Double.toViewportX() =
            ((this - viewport.centerX) * viewport.scale + viewport.widthPx / 2.0)
        fun Double.toViewportY() =
            (viewport.heightPx / 2.0 - (this - viewport.centerY) * viewport.scale)
        val candidates = nominated.groupBy {
            it.point.coordinateKey()
        }.mapNotNull { (_, samePoint) ->
            // Coincident points form one candidate; the representative is chosen deterministically
            // by entity type, then entity id.
            val representative = samePoint.minWith(
                compareBy<CadPointSelection> {
                    when (it.entity.type) {
                        CadEntityType.POINT -> 0
                        CadEntityType.INSERT -> 1
                        else -> 2
                    }
                }.thenBy { it.entity.id },
            )
            val sx = representative.point.x.toViewportX()
            val sy = representative.point.y.toViewportY()
            val distancePx = kotlin.math.hypot(sx - touchX, sy - touchY)
            // Drops candidates farther than tolerancePx from the touch or projected outside the
            // viewport.
            if (!distancePx.isFinite() || distancePx > tolerancePx ||
                sx < 0.0 || sy < 0.0 || sx > viewport.widthPx || sy > viewport.heightPx
            ) null else Candidate(representative, distancePx)
        }.sortedBy { it.distancePx }
        val first = candidates.firstOrNull() ?: return CadPointPick.Miss
        // With distances of 3.0 and 4.5 px and an ambiguityPx of 2.0, the gap is 1.5, so every
        // candidate within 5.0 px is returned. With an ambiguityPx of 1.0, the nearest candidate
        // is selected.
        if (candidates.size > 1 && candidates[1].distancePx - first.distancePx <= ambiguityPx) {
            // Candidates within the ambiguity distance of the nearest are reported instead of guessing.
            return CadPointPick.Ambiguous(
                candidates
                    .filter { it.distancePx - first.distancePx <= ambiguityPx }
                    .map(Candidate::selection),
            )
        }
        val selected = first.selection
        // A zero-size box fetches entities at the selected point itself.
        val selectedLocalName = drawing.index.query(
            CadBounds(selected.point.x, selected.point.y, selected.point.x, selected.point.y),
        ).asSequence().mapNotNull { id ->
            val entity = drawing.entities[id]
            val detail = entity.detail as? CadDetail.Label ?: return@mapNotNull null
            val content = detail.content.trim()
            if (!visible(entity.layer) || selected.point.coordinateKey() != detail.position.coordinateKey() ||
                !POINT_NAME.matches(content)
            ) null else content
        }.distinct().toList()
        // singleOrNull leaves displayName null when no label matches or several different labels
        // match, so name falls back to the entity-id form.
        return CadPointPick.Selected(
            selected.copy(displayName = selectedLocalName.singleOrNull()),
        )
    }

    /**
     * Maps -0.0 to 0.0, because boxed Doubles in a Pair treat them as different keys.
     */
    private fun CadPoint.coordinateKey(): Pair<Double, Double> =
        (if (x == 0.0) 0.0 else x) to if (y == 0.0) 0.0 else y

    /**
     * Accepts 1 to 64 letters, digits, underscores, dots, slashes or hyphens, so text with spaces
     * is never used as a name.
     */
    private val POINT_NAME = Regex("[\\p{L}\\p{N}_./-]{1,64}")

    private fun addPoint(
        x: Double,
        y: Double,
        tolerance: Double,
        output: MutableList<CadPointSelection>,
        entity: CadEntity,
        label: String,
        point: CadPoint,
    ) {
        if (!point.isFinite || kotlin.math.hypot(point.x - x, point.y - y) > tolerance) return
        output += CadPointSelection(entity, label, point)
    }
}
