/*
 * Shows a form for a manually entered stakeout target. It looks the target up by id in the
 * stakeout targets flow, fills the text fields from it, and parses the numbers on every
 * recomposition. On save, it passes the values to saveManualTarget and calls onSaved from that
 * call's completion lambda. Errors for name, easting and northing appear only after a save
 * attempt, but the elevation error shows as soon as its text fails to parse.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import java.util.Locale

// Form for creating or editing a manually entered stakeout target.
@Composable
fun StakeoutTargetEditScreen(
    ws: WorkspaceViewModel,
    targetId: Long?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val targets by ws.stakeout.targets.collectAsStateWithLifecycle()
    val system by ws.activeSystem.collectAsStateWithLifecycle()
    // If the id is not in the current list, for example before the list has loaded, target is null
    // and the fields start blank.
    val target = if (targetId == null) null else targets.firstOrNull { it.target.id == targetId }?.target

    // Keying on target?.id resets the fields when the target resolves or changes, such as when the
    // list arrives after the first composition.
    var name by remember(target?.id) { mutableStateOf(target?.name ?: "") }
    var easting by remember(target?.id) { mutableStateOf(target?.let { "%.3f".format(Locale.US, it.easting) } ?: "") }
    var northing by remember(target?.id) { mutableStateOf(target?.let { "%.3f".format(Locale.US, it.northing) } ?: "") }
    var elevation by remember(target?.id) { mutableStateOf(target?.elevation?.let { "%.3f".format(Locale.US, it) } ?: "") }
    var description by remember(target?.id) { mutableStateOf(target?.description ?: "") }
    // This has no key, so it survives target changes and holds back the required-field messages
    // until the first save tap.
    var submitted by remember { mutableStateOf(false) }

    val eNum = easting.trim().toDoubleOrNull(); val nNum = northing.trim().toDoubleOrNull()
    // Elevation is optional: blank means none, anything else must parse.
    val elevNum = if (elevation.isBlank()) null else elevation.trim().toDoubleOrNull()
    val elevError = !elevation.isBlank() && elevNum == null

    fun save() {
        submitted = true
        // Returning here leaves submitted set to true, so the invalid fields now show their
        // messages.
        if (name.isBlank() || eNum == null || nNum == null || elevError) return
        // A null targetId is sent as 0L, and onSaved runs inside the completion lambda rather than
        // straight after this call.
        ws.stakeout.saveManualTarget(id = targetId ?: 0L, name = name, easting = eNum, northing = nNum, elevation = elevNum, description = description) {
            onSaved()
        }
    }

    SubScreen(if (targetId == null) "New stakeout point" else "Edit stakeout point", onBack) {
        KeyValueRow("CRS", system?.name ?: "none")
        Text("Coordinates are entered in the project coordinate system shown above.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Name") }, supportingText = { if (submitted && name.isBlank()) Text("Enter a name") }, isError = submitted && name.isBlank())
        NumField("Easting", easting, { easting = it }, unit = "m", error = if (submitted && eNum == null) "Enter a valid easting" else null, signed = true)
        NumField("Northing", northing, { northing = it }, unit = "m", error = if (submitted && nNum == null) "Enter a valid northing" else null, signed = true)
        NumField("Elevation (optional)", elevation, { elevation = it }, unit = "m", error = if (elevError) "Enter a valid elevation or leave it blank" else null, signed = true)
        OutlinedTextField(description, { description = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Description") }, minLines = 2)
        // Saving stays disabled while there is no active coordinate system, because the
        // coordinates are entered in that system.
        Button({ save() }, modifier = Modifier.fillMaxWidth(), enabled = system != null) { Text("Save stakeout point") }
    }
}
