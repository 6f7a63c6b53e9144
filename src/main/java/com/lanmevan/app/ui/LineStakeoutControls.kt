/*
 * Draws the line stakeout panel as a composable function that is called with a ColumnScope. All of
 * its inputs are Compose state objects supplied by the caller, so every edit made here is seen by
 * whoever holds the same objects. The user picks endpoints A and B, and then the chosen mode
 * decides which distance fields appear. Each computed station becomes a button, and that button
 * stays disabled until the 2D tolerance text parses to a positive finite number.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.stakeout.LineEndpoint
import com.lanmevan.app.domain.stakeout.LineStakeout
import com.lanmevan.app.domain.stakeout.LineStation
import java.util.Locale

/**
 * The class keeps no state of its own; everything it shows is read from its constructor fields
 * when it recomposes.
 */
internal class LineStakeoutControls(
    private val line: LineStakeout?,
    private val system: State<CoordinateSystemDef?>,
    private val picking: MutableState<Int?>,
    private val a: MutableState<LineEndpoint?>,
    private val b: MutableState<LineEndpoint?>,
    private val stations: List<LineStation>,
    private val mode: MutableState<Int>,
    private val interval: MutableState<String>,
    private val includeA: MutableState<Boolean>,
    private val includeB: MutableState<Boolean>,
    private val distance: MutableState<String>,
    private val offset: MutableState<String>,
    private val right: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val lineToleranceText: MutableState<String>,
    private val requireReceiver: (() -> Unit) -> Unit,
    private val ws: WorkspaceViewModel,
    private val stationTargetIds: SnapshotStateMap<Int, Long?>,
    private val selectedStation: MutableState<Int?>,
    private val guiding: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // With no coordinate system loaded, the panel shows only this hint and returns before the
        // endpoint buttons.
        if (system.value == null) { Text("Open a project with a coordinate system first."); return }
        Text("Distances and coordinates use project-grid metres. Ground distances may differ.")
        // The picking state stores 0 for A and 1 for B; the tap on the map that consumes this
        // value is handled outside this class.
        OutlinedButton(onClick = { picking.value = 0 }, modifier = Modifier.fillMaxWidth()) {
            Text(if (a.value == null) "Pick point A" else "Point A set")
        }
        OutlinedButton(onClick = { picking.value = 1 }, modifier = Modifier.fillMaxWidth()) {
            Text(if (b.value == null) "Pick point B" else "Point B set")
        }
        // Both endpoints can be set while line is still null, which means no line could be built
        // from them; this text states the rule the user must meet.
        if (a.value != null && b.value != null && line == null) Text("Line endpoints must be distinct and finite.")
        line?.let { l ->
            val values = stations
            // Locale.US keeps a dot as the decimal separator whatever the device locale is, so a
            // length of 12.3456 shows as "12.346".
            Text(String.format(Locale.US, "Length: %.3f grid m · Bearing: %.3f°", l.length, l.bearing))
            // The label's list index is stored in mode (0 single, 1 intervals, 2 distance and
            // offset), and the active label is shown in brackets.
            listOf("Single distance", "Regular intervals", "Distance and offset").forEachIndexed { index, label ->
                TextButton({ mode.value = index }) {
                    Text(if (mode.value == index) "[$label]" else label)
                }
            }
            if (mode.value == 1) {
                OutlinedTextField(value = interval.value, onValueChange = { interval.value = it }, label = { Text("Interval (m)") })
                TextButton({ includeA.value = !includeA.value }) { 
                    Text(if (includeA.value) "Include A: yes" else "Include A: no")
                }
                TextButton({ includeB.value = !includeB.value }) { 
                    Text(if (includeB.value) "Include B: yes" else "Include B: no")
                }
            } else {
                // Modes 0 and 2 share this distance field, and mode 2 adds the offset field and
                // the side toggle.
                OutlinedTextField(value = distance.value, onValueChange = { distance.value = it }, label = { Text("Distance (m)") })
                if (mode.value == 2) {
                    OutlinedTextField(value = offset.value, onValueChange = { offset.value = it }, label = { Text("Offset (m)") })
                    TextButton({ right.value = !right.value }) { 
                        Text(if (right.value) "Offset side: right" else "Offset side: left")
                    }
                    Text("Target elevation is interpolated on the line; no crossfall is assumed.")
                }
            }
            error.value?.let { Text(it) }
            OutlinedTextField(value = lineToleranceText.value, onValueChange = { lineToleranceText.value = it }, label = { Text("2D tolerance (m)") })
            values.forEach { station ->
                val index = values.indexOf(station)
                // Stations can only be selected once a positive finite tolerance is entered.
                val tolerance = lineToleranceText.value.toDoubleOrNull()
                // For example, "0.05" enables the buttons, while "0", "-1", "NaN" or an empty
                // field disables all of them.
                val valid = tolerance != null && tolerance.isFinite() && tolerance > 0.0
                // The click passes the station's list index along with the receiver gate and the
                // shared target-id, selected-station and guiding states.
                Button(onClick = { selectStation(values, requireReceiver, stationTargetIds, selectedStation, ws, guiding, index) }, modifier = Modifier.fillMaxWidth(), enabled = valid) {
                    Text(station.toString())
                }
            }
        }
    }
}
