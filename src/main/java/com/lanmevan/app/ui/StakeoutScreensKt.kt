/*
 * Shows the list of stakeout targets and lets the user search, filter by source, select, inspect,
 * delete or start staking out a target. It collects targets, the selected target and the active
 * coordinate system from the workspace view model as lifecycle-aware state. Selecting, saving and
 * deleting targets all go through ws.stakeout, and the UI re-renders from its flows. Dialog
 * visibility and the pending deletion are local remembered state, and the dialogs are drawn after
 * SubScreen so they appear over the list.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.StakeoutTargetSummary
import com.lanmevan.app.domain.stakeout.TargetSource

/**
 * onSelectOption and onSelectAlternative default to no-ops, so unless a caller passes them, the
 * two CAD choices in the select dialog only close the dialog.
 */
@Composable
fun StakeoutTargetListScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    onNewTarget: () -> Unit,
    onStart: () -> Unit,
    onOpenQc: () -> Unit,
    onTargetInfo: (Long) -> Unit,
    onSelectOption: () -> Unit = {},
    onSelectAlternative: () -> Unit = {},
) {
    val targets by ws.stakeout.targets.collectAsStateWithLifecycle()
    val selectedTarget by ws.stakeout.selectedTarget.collectAsStateWithLifecycle()
    val points by ws.points.collectAsStateWithLifecycle()
    val activeSystem by ws.activeSystem.collectAsStateWithLifecycle()
    // These use remember rather than rememberSaveable, so the query and open dialogs are lost on a
    // configuration change.
    var query by remember { mutableStateOf("") }
    var showSelectTargetDialog by remember { mutableStateOf(false) }
    var showProjectPicker by remember { mutableStateOf(false) }

    // null = show all point types; otherwise only the enabled sources show
    var sourceFilter by remember { mutableStateOf<Set<TargetSource>?>(null) }
    // Holds the summary whose deletion awaits confirmation; when it is non-null, the ConfirmDialog
    // at the end is shown.
    var pendingDelete by remember { mutableStateOf<StakeoutTargetSummary?>(null) }
    // Recomputed only when targets, query or sourceFilter change. A target must pass both tests:
    // the source test and a case-insensitive match of the query in its name or description. For
    // example, query "bm" keeps a target named "BM-12". A blank query keeps all, and an empty
    // source set hides every target.
    val filtered = remember(targets, query, sourceFilter) {
        targets.filter { s ->
            (sourceFilter == null || targetSourceOf(s.target.source) in sourceFilter!!) &&
            (query.isBlank() ||
             s.target.name.contains(query, ignoreCase = true) ||
             s.target.description.contains(query, ignoreCase = true))
        }
    }

    SubScreen(
        title = "Point stakeout",
        onBack = onBack,
        actions = { TextButton(onClick = onOpenQc) { Text("ON-SITE QC") } },
        scroll = false,
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only a warning: the buttons below stay enabled without a coordinate system.
            if (activeSystem == null) {
                Text("Set a coordinate system first to stake out.", color = ColorAlert, style = MaterialTheme.typography.bodySmall)
            }

            OutlinedTextField(
                query, { query = it },
                label = { Text("Search targets") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            // Filters the target list by source (null = all).
            SourceFilterRow(sourceFilter) { sourceFilter = it }

            // Tests the unfiltered list, so when filters hide every target this message does not
            // appear and the list is simply empty.
            if (targets.isEmpty()) {
                Text("No targets yet. Import a shapefile/GPX or survey new points.", color = ColorTextSec)
            }

            // Opens the target picker dialog.
            PrimaryButton("Select point", onClick = { showSelectTargetDialog = true }, icon = Icons.Outlined.PinDrop)

            // Stays disabled until a target is selected, by tapping a row or by picking a project
            // point.
            PrimaryButton("START STAKEOUT", onClick = onStart,
                enabled = selectedTarget != null, icon = Icons.Outlined.Navigation)

            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows by target id keeps each row's identity when filtering removes or
                // reorders items.
                items(filtered, key = { it.target.id }) { s ->
                    val isSelected = selectedTarget?.id == s.target.id
                    // Northing and easting show three decimals and elevation four, e.g. 1234.5
                    // becomes "1234.500" and "1234.5000". String.format uses the default locale,
                    // so the decimal separator can vary.
                    ListRow(
                        title = s.target.name,
                        subtitle = "N=%.3f  E=%.3f  z=%.4f  (%d attempts)".format(
                            s.target.northing, s.target.easting, s.target.elevation, s.attempts),
                        selected = isSelected,
                        onClick = { ws.stakeout.selectTarget(s.target.id) },
                        icon = if (isSelected) {
                            Icons.Outlined.RadioButtonChecked
                        } else {
                            Icons.Outlined.RadioButtonUnchecked
                        },
                        trailing = {
                            IconButton(onClick = { onTargetInfo(s.target.id) }) {
                                Icon(Icons.Outlined.Info, "Point info", tint = ColorPrimary)
                            }
                            IconButton(onClick = { pendingDelete = s }) {
                                Icon(Icons.Outlined.Delete, "Delete point")
                            }
                        },
                    )
                }
            }
        }
    }

    // Each handler closes this dialog before acting, so the project picker or the next screen does
    // not open on top of it.
    if (showSelectTargetDialog) {
        SelectTargetDialog(
            onManual = { showSelectTargetDialog = false; onNewTarget() },
            onProjectPoint = { showSelectTargetDialog = false; showProjectPicker = true },
            onFromCad = { showSelectTargetDialog = false; onSelectOption() },
            onImportCad = { showSelectTargetDialog = false; onSelectAlternative() },
            onDismiss = { showSelectTargetDialog = false },
        )
    }

    // The picked point is saved as a new target. The callback receives the new target id and
    // selects it, so the new target becomes the one START STAKEOUT uses.
    if (showProjectPicker) {
        ProjectPointPickerDialog(
            ws = ws,
            onSelected = { p ->
                showProjectPicker = false
                ws.stakeout.saveTargetFromPoint(p.id) { tid ->
                    ws.stakeout.selectTarget(tid)
                }
            },
            onDismiss = { showProjectPicker = false },
        )
    }

    // Confirming deletes by target id and then clears pendingDelete. Dismissing only clears it, so
    // the dialog closes in both cases.
    pendingDelete?.let { target ->
        ConfirmDialog(
            title = "Delete stakeout point?",
            message = "\"${target.target.name}\" and its ${target.attempts} as-staked " +
                "record(s) will be deleted. Surveyed points are not affected.",
            confirmLabel = "DELETE",
            onConfirm = { ws.stakeout.deleteTarget(target.target.id); pendingDelete = null },
            onDismiss = { pendingDelete = null },
            destructive = true,
        )
    }
}
