/*
 * Shows the label and annotation options of a survey plan as toggles, chips and text fields. Each
 * control writes a modified copy of the shared PlanSpec back into spec, which triggers
 * recomposition. The ids in order decide which tie points and boundary legs can be picked, and the
 * names come from points.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.plan.PlanSpec
import com.lanmevan.app.domain.plan.PointLabelMode

@Composable
internal fun ColumnScope.SurveyPlanLabelsSection(
    order: SnapshotStateList<Long>,
    spec: MutableState<PlanSpec>,
    points: State<List<SurveyPointEntity>>,
) {
    Toggle("Point labels", spec.value.showPointLabels) { spec.value = spec.value.copy(showPointLabels = it) }
    Chips(PointLabelMode.entries, spec.value.pointLabel, { if (it ==
        PointLabelMode.NUMBER) "Point number" else "Point name" }) {
        spec.value = spec.value.copy(pointLabel = it)
    }
    Toggle("Bearings and distances", spec.value.showBearingDistance) { spec.value =
        spec.value.copy(showBearingDistance = it) }
    Toggle("North arrow", spec.value.showNorthArrow) { spec.value = spec.value.copy(showNorthArrow = it) }
    Toggle("Coordinate tie", spec.value.showCoordinateTie) { spec.value =
        spec.value.copy(showCoordinateTie = it) }
    if (spec.value.showCoordinateTie && order.isNotEmpty()) {
        // Ids with no matching point are skipped, so names can be shorter than order and chip
        // indices count only the points found.
        val names = order.mapNotNull { id -> points.value.firstOrNull { it.id == id }?.name }
        if (names.isNotEmpty()) {
            // Clamps the stored index to the shown range, e.g. index 5 with three names selects
            // index 2, but the spec keeps 5 until a chip is tapped.
            Chips(names.indices.toList(), spec.value.tiePointIndex.coerceIn(0, names.lastIndex), { "Tie from ${names[it]}" }) {
                spec.value = spec.value.copy(tiePointIndex = it)
            }
        }
    }
    Toggle("Coordinates table", spec.value.showCoordinateTable) { spec.value =
        spec.value.copy(showCoordinateTable = it) }

    // Street along a boundary side (any leg, including the closing leg of a closed parcel).
    Text("Street along a boundary", style = MaterialTheme.typography.labelMedium)
    // A closed parcel with at least three points has one leg per point, including the closing leg;
    // otherwise there are n-1 legs, or none when order is empty. Four points give 4 legs closed
    // and 3 open.
    val legCount = if (spec.value.closeBoundary && order.size >= 3) order.size else (order.size - 1).coerceAtLeast(0)
    // The leading null is the "None" chip, which clears frontageLeg and hides the street fields.
    val legCandidates = listOf<Int?>(null) + (0 until legCount).toList()
    Chips(legCandidates, spec.value.frontageLeg, {
        // Legs are labelled by 1-based point pairs, and the closing leg wraps around, e.g. leg
        // index 3 of four points shows "4–1".
        if (it == null) "None" else "${it + 1}–${if (it + 1 == order.size) 1 else it + 2}"
    }) { spec.value = spec.value.copy(frontageLeg = it) }
    if (spec.value.frontageLeg != null) {
        Field("Street name", spec.value.roadName) { spec.value = spec.value.copy(roadName = it) }
        // The typed text is kept apart from the number so partial input such as "1." stays
        // visible. Because remember has no key, the text keeps its first value.
        val roadWidthText = remember { mutableStateOf(spec.value.roadWidthM.toString()) }
        Field("Street width (m)", roadWidthText.value, decimal = true) { v ->
            roadWidthText.value = v
            // Only widths from 1 to 100 metres reach the spec; any other text stays only in the
            // field.
            v.toDoubleOrNull()?.takeIf { it in 1.0..100.0 }?.let { spec.value = spec.value.copy(roadWidthM = it) }
        }
        Toggle("Existing road (dashed); off = proposed (solid)", spec.value.roadExisting) { spec.value =
            spec.value.copy(roadExisting = it) }
    }
}
