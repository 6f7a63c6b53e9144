/*
 * Edits the stakeout QC tolerance for the open project and writes it back through the workspace's
 * stakeout component. The stored tolerance and the active project are collected as lifecycle-aware
 * state. Each field holds editable text seeded from that tolerance. Nothing is stored until the
 * save button parses and validates every field, builds a new StakeoutTolerance, saves it and
 * navigates back. With no open project, only a prompt is shown.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.stakeout.StakeoutTolerance
import com.lanmevan.app.domain.survey.Solution
import java.util.Locale

@Composable
fun StakeoutQcScreen(ws: WorkspaceViewModel, onBack: () -> Unit) {
    val tolerance by ws.stakeout.tolerance.collectAsStateWithLifecycle()
    val project by ws.activeProject.collectAsStateWithLifecycle()

    // Seeded from the stored tolerance and re-seeded whenever it changes.
    var minimum by remember(tolerance) { mutableStateOf(tolerance.minSolution) }
    var satellites by remember(tolerance) { mutableStateOf(tolerance.minSatellites.toString()) }
    var hdop by remember(tolerance) { mutableStateOf(tolerance.maxHdop.toString()) }
    var correctionAge by remember(tolerance) { mutableStateOf(tolerance.maxCorrectionAgeSec.toString()) }
    var horizontal by remember(tolerance) { mutableStateOf(String.format(Locale.US, "%.3f", tolerance.horizontalToleranceM)) }
    var vertical by remember(tolerance) { mutableStateOf(String.format(Locale.US, "%.3f", tolerance.verticalToleranceM)) }
    var checkV by remember(tolerance) { mutableStateOf(tolerance.checkVertical) }
    // This flag is not keyed on tolerance, so the error message stays through a re-seed until the
    // next save attempt.
    var invalid by remember { mutableStateOf(false) }

    SubScreen(title = "Stakeout QC", onBack = onBack) {
        // The value is copied to a local because a delegated property cannot be smart-cast after
        // the null check.
        val activeProject = project
        if (activeProject == null) {
            Text("Open a project to change its stakeout settings.")
            // This ends the content lambda early, so none of the fields or the save button are
            // shown.
            return@SubScreen
        }
        Text(
            "These limits apply to stakeout in ${activeProject.name}. They are " +
                    "separate from the survey capture QC.",
            color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall,
        )
        DropdownField(
            "Minimum solution", Solution.selectableMinimums, minimum, { it.label },
            { minimum = it },
        )
        NumField(
            "Minimum satellites", satellites,
            { satellites = it }, integer = true,
        )
        NumField("Maximum HDOP", hdop, { hdop = it })
        NumField("Maximum correction age", correctionAge, { correctionAge = it }, unit = "s")
        NumField("Horizontal tolerance", horizontal, { horizontal = it }, unit = "m")
        // Disabling the field only blocks editing: save still requires this value to parse and be
        // positive even when the elevation check is off.
        NumField(
            "Vertical tolerance", vertical, { vertical = it },
            unit = "m", enabled = checkV,
        )
        SwitchRow(
            "Check elevation",
            "Off leaves the height difference on screen but out of the reached test",
            checked = checkV, onCheckedChange = { checkV = it },
        )
        ProximitySettingsSection(ws)
        if (invalid) Text("Check the numbers entered.", color = StatusColors.bad)
        // Save requires every field to parse, satellites to be at least 0, and each other number
        // to be neither 0 nor negative. For example, an HDOP of "0" sets invalid and keeps the
        // screen open, while "2.5" passes and the tolerance is saved before onBack.
        Button(
            onClick = {
                val s = satellites.toIntOrNull()
                val h = hdop.toDoubleOrNull()
                val age = correctionAge.toDoubleOrNull()
                val ht = horizontal.toDoubleOrNull()
                val vt = vertical.toDoubleOrNull()
                val valid = s != null && h != null && age != null && ht != null && vt != null &&
                        s >= 0 && !(h <= 0) && !(age <= 0) && !(ht <= 0) && !(vt <= 0)
                if (!valid) {
                    invalid = true
                    return@Button
                }
                invalid = false
                ws.stakeout.saveTolerance(
                    StakeoutTolerance(
                        minSolution = minimum, minSatellites = s, maxHdop = h,
                        maxCorrectionAgeSec = age, horizontalToleranceM = ht,
                        verticalToleranceM = vt, checkVertical = checkV,
                    ),
                )
                onBack()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Save and back") }
    }
}
