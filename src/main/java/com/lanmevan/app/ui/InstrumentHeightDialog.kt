package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.survey.InstrumentHeights

import java.util.Locale

/**
 * Antenna (instrument) height settings dialog.
 *
 * The antenna height is the height of the receiver above the ground point, measured
 * vertically. Points are recorded at the ground, so this value is subtracted from the
 * captured receiver height.
 *
 * Two scopes are managed from here:
 *  - **Global default** — applied to every project that doesn't override it.
 *  - **Project override** — shown only when a project is active; a "use default"
 *    toggle lets the project follow the global value instead of pinning its own.
 *
 * The raw receiver height is kept unchanged.
 */
@Composable
fun InstrumentHeightDialog(ws: WorkspaceViewModel, onDismiss: () -> Unit) {
    val settings by ws.instrumentHeight.collectAsStateWithLifecycle()
    val active by ws.activeProject.collectAsStateWithLifecycle()

    // Project override state — meaningful only when a project is active.
    val activeId = active?.id
    // Keyed on the active project id, so switching projects resets the toggle. Later changes to
    // settings do not reset it while the same project stays active.
    var projectFollowsDefault by remember(activeId) {
        mutableStateOf(!settings.isProjectOverride)
    }
    // Seeded from the project's own override, or else from the effective value. Turning "use
    // default" off therefore starts from the height currently in use, not from a blank field.
    var projectText by remember(activeId) {
        mutableStateOf(format(settings.projectOverrideM ?: settings.effectiveM))
    }
    // Not keyed, unlike the project fields, so an edit to the default survives a project switch
    // while the dialog is open.
    var defaultText by remember {
        mutableStateOf(format(settings.globalDefaultM))
    }

    // Both fields are re-parsed on every recomposition. A null result marks the text as unusable,
    // which drives the error state and disables Apply.
    val parsedProject = InstrumentHeights.parse(projectText)
    val parsedDefault = InstrumentHeights.parse(defaultText)
    // The project text is checked only when a project is active and not following the default. A
    // bad value in a hidden project field therefore never blocks Apply. The default must always
    // parse.
    val valid = (active == null || projectFollowsDefault || parsedProject != null) && parsedDefault != null

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = {
                    // Apply the global default first (projects following it pick it up).
                    parsedDefault?.let { d ->
                        if (d != settings.globalDefaultM) ws.setDefaultInstrumentHeight(d)
                    }
                    // Then the project override, if a project is active.
                    if (active != null) {
                        // Null clears the override, so the project follows the default. The write
                        // is skipped when it matches what is stored, including null against null.
                        val want = if (projectFollowsDefault) null else parsedProject
                        if (want != settings.projectOverrideM) ws.setProjectInstrumentHeight(want)
                    }
                    onDismiss()
                }
            ) { Text("Apply") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Antenna height") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Height of the antenna above the ground point, measured vertically " +
                        "(metres). Points are recorded at the ground: the antenna height is " +
                        "subtracted from the receiver height, and the raw receiver height is " +
                        "kept unchanged.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary
                )

                if (active != null) {
                    // The delegated `active` cannot be smart-cast after the null check, so `?.` is
                    // still needed here.
                    Text("This project: ${active?.name}", style = MaterialTheme.typography.titleSmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Use the default (${InstrumentHeights.format(settings.globalDefaultM)})",
                            modifier = Modifier.weight(1f)
                        )
                        Switch(
                            checked = projectFollowsDefault,
                            onCheckedChange = { projectFollowsDefault = it }
                        )
                    }
                    // The project's own value is only editable when it doesn't follow the default.
                    if (!projectFollowsDefault) {
                        OutlinedTextField(
                            value = projectText,
                            onValueChange = { projectText = it },
                            label = { Text("Antenna height (m)") },
                            singleLine = true,
                            isError = parsedProject == null,
                            supportingText = {
                                Text(
                                    if (parsedProject == null) "Enter a value between 0.000 and 20.000"
                                    else "Subtracted from each fix's recorded height"
                                )
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                Text("Default for all projects", style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    value = defaultText,
                    onValueChange = { defaultText = it },
                    label = { Text("Antenna height (m)") },
                    singleLine = true,
                    isError = parsedDefault == null,
                    supportingText = {
                        Text(
                            if (parsedDefault == null) "Enter a value between 0.000 and 20.000"
                            else "Used by projects that follow the default"
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )
}

/** Formats a metre value to three decimals (locale-stable, dot decimal separator). */
private fun format(metres: Double): String = String.format(Locale.US, "%.3f", metres)
