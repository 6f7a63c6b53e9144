/*
 * Renders each saved point as a tappable row and keeps the polygon's vertex order in a shared
 * snapshot list of point ids, where the order of ids is the pick order. Tapping a row adds or
 * removes its id, and because the list is snapshot state the rows recompose with renumbered
 * labels. A Clear button empties the list when anything is selected.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmevan.app.data.db.SurveyPointEntity
import java.util.Locale

/** List of the saved points; tapping a point toggles its membership in the polygon.
 * Selected points show their position in the pick order. */
private class CogoAreaPointsContent(
    private val selected: SnapshotStateList<Long>,
    private val points: State<List<SurveyPointEntity>>,
) {
    @Composable
    operator fun invoke(): Unit{
        for (point in points.value) {
            // Index of the point in the selection, or -1 when it is not picked. Removing an id
            // shifts later ones down, so with ids [7, 3, 9] removing 3 relabels point 9 from "3."
            // to "2.".
            val pickOrder = selected.indexOf(point.id)
            Row(
                modifier = Modifier.fillMaxWidth().clickable { if (pickOrder >= 0) selected.remove(point.id) else selected.add(point.id) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (pickOrder >= 0) "${pickOrder + 1}." else "–",
                    color = if (pickOrder >= 0) StatusColors.good else MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 12.dp)
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = point.name,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = String.format(Locale.US, "E %.3f  N %.3f", *arrayOf<Any?>(point.projectX, point.projectY)),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        if (selected.isNotEmpty()) {
            TextButton(
                onClick = { selected.clear() },
                content = { Text("Clear") }
            )
        }
    }
}
