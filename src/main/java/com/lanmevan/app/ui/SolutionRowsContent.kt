/*
 * Shows the two-solution case of a circle intersection. It gives a note on how the solutions are
 * ordered, two buttons that write index 0 or 1 into the caller-owned chosen state, and the
 * formatted coordinates of both candidates. RecordIntersectionAction reads that same chosen state
 * for its "Solution n" label.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.domain.cogo.CircleIntersection

/** The two-solution branch. */
@Composable
internal fun SolutionRowsContent(
    intersection: CircleIntersection.Two,
    display: CogoDisplay,
    chosen: MutableState<Int>,
) {
    // The "left of A to B" wording matches intersection.first, which is listed below as Solution
    // 1.
    Text(
        "Both positions satisfy the distances. Solution 1 is to the " +
            "LEFT of the direction A to B.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The button for the current choice is disabled, so the greyed button marks the selection,
        // and clicking it again cannot rewrite the same value.
        OutlinedButton(
            onClick = { chosen.value = 0 },
            enabled = chosen.value != 0,
            modifier = Modifier.weight(1f),
        ) { Text("Solution 1") }
        // Equal weights split the row width evenly between the two buttons.
        OutlinedButton(
            onClick = { chosen.value = 1 },
            enabled = chosen.value != 1,
            modifier = Modifier.weight(1f),
        ) { Text("Solution 2") }
    }
    // Both candidates are always listed whatever the choice. They use fmtCoord here, while the
    // history text uses plainCoord.
    KeyValueRow(
        "Solution 1",
        "E ${fmtCoord(intersection.first.easting, display)}" +
            "  N ${fmtCoord(intersection.first.northing, display)}",
    )
    KeyValueRow(
        "Solution 2",
        "E ${fmtCoord(intersection.second.easting, display)}" +
            "  N ${fmtCoord(intersection.second.northing, display)}",
    )
}
