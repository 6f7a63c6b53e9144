/*
 * Renders the point list for the current project: a header, search, filter and sort controls, a
 * bulk action bar and one row per shown point. The controls do not filter anything themselves;
 * they only write into the search, filter and sort states passed in by the caller, and display the
 * already computed `shown` and `rows` lists. Selection is read from the `sel` snapshot and each
 * change writes a whole new set into `selectedState`. Export, rename and delete only raise state
 * flags for the caller, while stake out and map display go through the workspace.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.survey.PointFilter
import com.lanmevan.app.domain.survey.PointRow
import com.lanmevan.app.domain.survey.PointSort

import java.util.Locale

@Composable
internal fun ColumnScope.PointListContent(
    shown: List<PointRow>,
    rows: List<PointRow>,
    sel: Set<Long>,
    projectState: State<ProjectEntity?>,
    pointsState: State<List<SurveyPointEntity>>,
    searchState: MutableState<String>,
    filterState: MutableState<PointFilter>,
    sortState: MutableState<PointSort>,
    workspace: WorkspaceViewModel,
    onOpenMap: () -> Unit,
    selectedState: MutableState<Set<Long>>,
    exportingState: MutableState<Set<Long>>,
    askRenameState: MutableState<Boolean>,
    askDeleteState: MutableState<Boolean>,
    onOpenPoint: (Long) -> Unit,
) {
    Text(projectState.value?.name ?: "",
        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary)

    // The check uses the raw point list rather than `rows`, so the controls below appear as soon
    // as the project has any point, even when search or filter leaves nothing shown.
    if (pointsState.value.isEmpty()) {
        // The early return skips every control and row below.
        SectionCard("") { Text("No survey points yet. Import a CSV or generate a grid on the Home screen.") }
        return
    }

    OutlinedTextField(
        value = searchState.value, onValueChange = { searchState.value = it },
        label = { Text("Search by name or number") }, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("pointSearch")
    )
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per `PointFilter` entry, labelled with the enum name; tapping a chip replaces
        // the filter, so exactly one is active at a time.
        PointFilter.entries.forEach {
            FilterChip(selected = filterState.value == it, onClick = { filterState.value = it },
                label = { Text(it.name) })
        }
    }
    // A sort option with a null label shows as blank text rather than failing.
    DropdownField("Sort by", PointSort.entries, sortState.value, { it.label ?: "" }, { sortState.value = it })
    // For example, 4 shown out of 10 rows with 2 selected reads "4 of 10 points · 2 selected".
    Text("${shown.size} of ${rows.size} points · ${sel.size} selected",
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)

    // Every action except "All" stays disabled while nothing is selected, so the handlers never
    // see an empty selection.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Deselects all shown rows if every one is selected, otherwise adds them all
        OutlinedButton(onClick = {
            val ids = shown.map { it.id }.toSet()
            selectedState.value = if (ids.all { it in sel }) sel - ids else sel + ids
        }) { Text("All") }
        // Hands the current selection to the caller through `exportingState`.
        OutlinedButton(onClick = { exportingState.value = sel }, enabled = sel.isNotEmpty()) { Text("Export") }
        // The selection is cleared only when the workspace invokes the completion callback, not
        // right after the call.
        OutlinedButton(onClick = {
            workspace.stakeoutPoints(sel) { selectedState.value = emptySet() }
        }, enabled = sel.isNotEmpty()) { Text("Stake out") }
        // Rename and delete only set flags for the caller to act on.
        OutlinedButton(onClick = { askRenameState.value = true }, enabled = sel.isNotEmpty()) { Text("Rename") }
        OutlinedButton(onClick = { askDeleteState.value = true }, enabled = sel.isNotEmpty()) { Text("Delete") }
        // `singleOrNull` yields an id only when exactly one point is selected. The lookup is
        // against the full point list, so a selected point hidden by search still resolves.
        // Nothing happens if the id is no longer present.
        OutlinedButton(onClick = {
            pointsState.value.firstOrNull { it.id == sel.singleOrNull() }?.let {
                workspace.showPointOnMap(it); onOpenMap()
            }
        }, enabled = sel.size == 1) { Text("Show on map") }
    }

    for (row in shown) {
        // Tapping anywhere on the row opens the point, while the checkbox handles selection
        // separately.
        Row(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                .clickable { onOpenPoint(row.id) }
                .padding(horizontal = 4.dp, vertical = 8.dp)
                .testTag("pointRow"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The new set is built from the `sel` snapshot, adding or removing just this row's id.
            Checkbox(checked = row.id in sel, onCheckedChange = {
                selectedState.value = if (it) sel + row.id else sel - row.id
            })
            Column(Modifier.weight(1f)) {
                Text(row.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // `Locale.US` keeps a dot decimal separator on every device. For example, easting
                // 1234.5 prints as "E 1234.500".
                Text(
                    "E %.3f  N %.3f  Z %.3f".format(Locale.US, row.easting, row.northing, row.elevation),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(row.solution.label, style = MaterialTheme.typography.labelMedium)
                // The check verdict appears only when the row has one, coloured by its enum name.
                row.check?.let {
                    Text(it.label, style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold, color = verdictColor(it.name))
                }
            }
        }
    }
}
