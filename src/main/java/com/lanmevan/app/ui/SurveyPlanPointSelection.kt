/*
 * Edits a survey plan's boundary as an ordered list of point ids kept in a SnapshotStateList,
 * while the project's points arrive as read-only State and the plan settings as MutableState. Each
 * row looks up its id's point and shows controls that change the shared list directly, so any edit
 * causes recomposition. Points not yet in the list appear by name below for appending. The closing
 * toggle writes a copied spec back into the state.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.plan.PlanSpec
import java.util.Locale
import kotlin.comparisons.compareBy

// Survey plan body: choose which project points form the boundary, in order.
// Points can be moved up or down, removed, or added from the rest of the project,
// and the boundary can be set to close.
@Composable
internal fun ColumnScope.SurveyPlanPointSelection(
    points: State<List<SurveyPointEntity>>,
    order: SnapshotStateList<Long>,
    spec: MutableState<PlanSpec>
) {
    Text("Boundary in this order (${order.size}):", style = MaterialTheme.typography.labelMedium)
    // Iterates a copy, so each row's index and id are fixed for this composition, while the click
    // handlers act on the live list.
    order.toList().forEachIndexed { index, id ->
        // Ids whose point no longer exists are skipped but keep their position number
        val point = points.value.firstOrNull { it.id == id } ?: return@forEachIndexed
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${index + 1}.  ${point.name}",
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
            // Moves the entry up one place: with [a, b, c] and index 1, removing gives [a, c] and
            // inserting at 0 gives [b, a, c]; disabled at index 0, where add(-1) would throw.
            IconButton(
                onClick = {
                    order.removeAt(index)
                    order.add(index - 1, id)
                },
                enabled = index > 0,
                modifier = Modifier.size(40.dp)
            ) {
                MoveUpIcon(point)
            }
            // With [a, b, c] and index 1, removing gives [a, c] and inserting at 2 gives [a, c,
            // b]; enabled only above the last position.
            IconButton(
                onClick = {
                    order.removeAt(index)
                    order.add(index + 1, id)
                },
                enabled = index < order.lastIndex,
                modifier = Modifier.size(40.dp)
            ) {
                MoveDownIcon(point)
            }
            // Removes by position, not by id.
            IconButton(onClick = { order.removeAt(index) }, modifier = Modifier.size(40.dp)) {
                RemoveIcon(point)
            }
        }
    }
    Row {
        // Replaces any manual arrangement with every project point sorted by timestamp, with ties
        // broken by id.
        TextButton(onClick = {
            order.clear()
            order.addAll(points.value.sortedWith(compareBy({ it.timestamp }, { it.id })).map { it.id })
        }) { SortLabel() }
        TextButton(onClick = { order.clear() }) { ClearLabel() }
    }
    // Clicking one appends it to the end of the order, and it then drops out of this list on the
    // next recomposition.
    val remaining = points.value.filter { it.id !in order }.sortedBy { it.name }
    if (remaining.isNotEmpty()) {
        Text("Add a point:", style = MaterialTheme.typography.labelMedium)
    }
    remaining.forEach { point ->
        Row(
            Modifier.fillMaxWidth().clickable { order.add(point.id) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Add,
                contentDescription = "Add ${point.name}",
                tint = MaterialTheme.colorScheme.primary
            )
            Text(point.name, Modifier.weight(1f).padding(start = 8.dp))
            // Locale.US keeps a period as the decimal separator whatever the device language.
            Text(
                String.format(Locale.US, "E %.3f  N %.3f", point.projectX, point.projectY),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    if (points.value.isEmpty()) Text("This project has no points yet.")
    // Writing a copied spec replaces the state value, which is what makes readers of spec
    // recompose.
    Toggle(
        "Close the boundary",
        spec.value.closeBoundary
    ) { spec.value = spec.value.copy(closeBoundary = it) }
}

/**
 * Placed inside the TextButton, whose row lays out the icon and the text side by side.
 */
@Composable
private fun SortLabel() {
    Icon(Icons.Filled.Sort, null, Modifier.size(15.dp))
    Text("Captured order")
}

@Composable
private fun ClearLabel() {
    Icon(Icons.Filled.Clear, null, Modifier.size(15.dp))
    Text("Clear")
}
