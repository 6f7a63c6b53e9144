/*
 * Builds the points screen: it collects points and check records from the workspace view model,
 * merges them into display rows, then narrows those rows by search text, filter and sort before
 * listing them. The selection is a set of point ids kept in local state. The toolbar, delete
 * confirmation, export effect and bulk rename dialog act only on the ids that still match a
 * current row. Export is driven by a nullable id set that a LaunchedEffect watches. Bulk renaming
 * asks PointRenaming for a plan from a prefix and first number, and only an accepted plan can be
 * applied.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.survey.CheckVerdict
import com.lanmevan.app.domain.survey.PointFilter
import com.lanmevan.app.domain.survey.PointQuery
import com.lanmevan.app.domain.survey.PointRenaming
import com.lanmevan.app.domain.survey.PointRow
import com.lanmevan.app.domain.survey.PointSort
import com.lanmevan.app.domain.survey.QcLevel
import com.lanmevan.app.domain.survey.Solution

// ─────────────────────────────────────────────────────────────────────────────
// Point list
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Every recorded point, filterable, sortable, multi-selectable, and able to
 * export points as CSV through the Android share sheet.
 */
@Composable
fun PointListScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    onAction: () -> Unit = {},
    onOpenMap: () -> Unit,
    onOpenPoint: (Long) -> Unit,
) {
    val points by ws.points.collectAsStateWithLifecycle()
    val checks by ws.checks.collectAsStateWithLifecycle()
    val activeProject by ws.activeProject.collectAsStateWithLifecycle()
    val context = LocalContext.current

    var search by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(PointFilter.ALL) }
    var sort by remember { mutableStateOf(PointSort.NAME) }
    var selected by remember { mutableStateOf(setOf<Long>()) }
    // Null means no export is pending; an empty set asks for every point, and a non-empty set
    // names the points to export.
    var exporting by remember { mutableStateOf<Set<Long>?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }

    // Recomputed only when points or checks change. Each point takes the verdict of its check with
    // the greatest timestamp. For example, checks at t=10 and t=20 give the t=20 verdict, and on a
    // tie maxBy keeps the first one. A point with no checks gets a null check.
    val rows = remember(points, checks) {
        val verdicts = checks
            .groupBy { it.pointId }
            .mapValues { (_, list) -> CheckVerdict.valueOf(list.maxBy { it.timestamp }.verdict) }
        points.map { p ->
            PointRow(
                id = p.id,
                name = p.name,
                easting = p.projectX,
                northing = p.projectY,
                elevation = p.projectElevation,
                solution = Solution.fromName(p.solution),
                qc = p.qcResult.let { runCatching { QcLevel.valueOf(it) }.getOrNull() },
                timestamp = p.timestamp,
                notes = p.notes,
                check = verdicts[p.id],
            )
        }
    }
    // Recomputed whenever rows or any of the three controls change, so the list, the count line
    // and "Select all" all see the same result.
    val shown = remember(rows, search, filter, sort) {
        PointQuery.apply(rows, search, filter, sort)
    }
    // Selected ids that still belong to an existing point.
    val selectedVisible = selected.filter { id -> rows.any { it.id == id } }.toSet()

    // Exports the requested points (all of them when the set is empty) and shares the file.
    LaunchedEffect(exporting) {
        val ids = exporting ?: return@LaunchedEffect
        // A null file means nothing was written, and it is reported through the view model's
        // message instead of the share sheet.
        val file = ws.exportCsv(ids.takeIf { it.isNotEmpty() })
        // Reset before sharing so the buttons enable again. If it stayed at an equal set, a
        // repeated "Export all" would assign an equal key and the effect would not relaunch.
        exporting = null
        if (file != null) shareCsv(context, file) else ws.postMessage("There are no points to export")
    }

    SubScreen(
        title = "Points",
        onBack = onBack,
        scroll = false,
        actions = {
            var menu by remember { mutableStateOf(false) }
            Box {
                // Disabled when there are no points at all or while an export is pending.
                IconButton(
                    onClick = { menu = true },
                    enabled = points.isNotEmpty() && exporting == null,
                    modifier = Modifier.semantics { contentDescription = "Export or batch actions" },
                ) { Icon(Icons.Outlined.FileUpload, contentDescription = null) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text("Export all") },
                        onClick = { menu = false; exporting = emptySet() },
                    )
                }
            }
        },
    ) {
        // The view model's status text; it is shown at the bottom of the content and cleared
        // through clearMessage.
        val message by ws.message.collectAsStateWithLifecycle()

        // ── Controls ─────────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = search, onValueChange = { search = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search by name") },
                singleLine = true,
            )
            ChipMenu("Filter", filter, PointFilter.values().asList(), { it.label },
                { filter = it }, KIcons.FilterList)
            ChipMenu("Sort", sort, PointSort.values().asList(), { it.label },
                { sort = it }, KIcons.Sort)
        }

        // The total comes from all rows and decides the plural, e.g. "2 of 5 points" or "0 of 1
        // point".
        Text(
            "${shown.size} of ${rows.size} point${if (rows.size == 1) "" else "s"}",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = Kontour.ink3,
        )

        // ── Toolbar band ─────────────────────────────────────────────────────
        if (selected.isNotEmpty()) {
            // Scrolls sideways where the actions are wider than the screen.
            Row(
                modifier = Modifier.fillMaxWidth().background(Kontour.paper).horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Counts the raw selection, while the actions below use selectedVisible, so the
                // two numbers can differ after points are removed.
                Text(
                    "${selected.size} selected",
                    style = MaterialTheme.typography.labelMedium,
                    color = Kontour.ink2,
                )
                // Replaces the selection with the ids currently shown, so selected rows that the
                // search or filter now hides are dropped.
                TinyButton("Select all") { selected = shown.mapTo(mutableSetOf()) { it.id } }
                val export = "Export ${selectedVisible.size} selected"
                TextButton(
                    onClick = { exporting = selectedVisible },
                    enabled = exporting == null && selectedVisible.isNotEmpty(),
                    modifier = Modifier.semantics { contentDescription = export },
                ) { Text("Export") }
                val stake = "Stake out selected points"
                TextButton(
                    onClick = { ws.stakeoutPoints(selectedVisible) { selected = emptySet() } },
                    modifier = Modifier.semantics { contentDescription = stake },
                ) { Text("Stake out") }
                // Shown only with exactly one point selected.
                if (selectedVisible.size == 1) {
                    val map = "Show selected point on map"
                    TextButton(
                        onClick = { points.firstOrNull { it.id in selectedVisible }?.let { ws.showPointOnMap(it); onOpenMap() } },
                        modifier = Modifier.semantics { contentDescription = map },
                    ) { Text("Show on map") }
                }
                val rename = "Rename selected points"
                TextButton(
                    onClick = { renaming = true },
                    modifier = Modifier.semantics { contentDescription = rename },
                ) { Text("Rename") }
                val del = "Delete selected points"
                TextButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.semantics { contentDescription = del },
                ) { Text("Delete", color = Kontour.bad) }
            }
        } else if (shown.isNotEmpty()) {
            // With nothing selected, only "Select all" is offered, and only when some rows are
            // shown.
            Row(horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                TinyButton("Select all") { selected = shown.mapTo(mutableSetOf()) { it.id } }
            }
        }

        // ── Rows ─────────────────────────────────────────────────────────────
        when {
            // This check must come first, because shown is also empty whenever rows is. It
            // separates "no data yet" from "everything filtered out".
            rows.isEmpty() -> EmptyState(
                title = "No points recorded yet",
                body = "Use Points → Store Point on the Survey tab to catalogue the first point.",
                action = { PrimaryButton("Go to Survey", onAction) },
                modifier = Modifier.padding(top = 96.dp),
            )
            // A search of "  A1 " yields "Nothing matches “A1” under …" with the filter label in
            // lower case. "Clear search" is offered only when there is search text to clear.
            shown.isEmpty() -> EmptyState(
                title = "No points match",
                body = if (search.isNotBlank()) "Nothing matches “${search.trim()}” under ${filter.label.lowercase()}."
                else "Nothing matches ${filter.label.lowercase()}.",
                action = if (search.isNotBlank()) {
                    { SecondaryButton("Clear search") { search = "" } }
                } else null,
                modifier = Modifier.padding(top = 96.dp),
            )
            else -> LazyColumn {
                // Keying by id keeps each item tied to its point as filtering and sorting reorder
                // the list.
                items(shown, key = { it.id }) { row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val pick = if (row.id in selected) "Deselect ${row.name}" else "Select ${row.name}"
                        IconButton(
                            onClick = { selected = if (row.id in selected) selected - row.id else selected + row.id },
                            modifier = Modifier.padding(start = 8.dp).semantics { contentDescription = pick },
                        ) {
                            Icon(
                                if (row.id in selected) Icons.Outlined.CheckCircle else Icons.Outlined.Circle,
                                contentDescription = null,
                                tint = if (row.id in selected) Kontour.project else Kontour.ink3,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        // The weight gives the row view all the width left after the selection
                        // button.
                        Box(Modifier.weight(1f)) { PointRowView(row, onOpenPoint) }
                    }
                }
            }
        }

        // A null message is passed as an empty string.
        StatusMessage(message.orEmpty(), onDismiss = ws::clearMessage)
    }

    if (confirmDelete) {
        // Confirming deletes the visible selection, empties the selection and closes the dialog in
        // that order; dismissing only closes it.
        ConfirmDialog(
            title = "Delete ${selectedVisible.size} point(s)?",
            message = "They will be permanently deleted with their checks. Names are not reused.",
            confirmLabel = "DELETE",
            onConfirm = { ws.deletePoints(selectedVisible); selected = emptySet(); confirmDelete = false },
            onDismiss = { confirmDelete = false },
            destructive = true,
        )
    }

    if (renaming) {
        // Selected points are renamed in the order they are shown.
        BulkRenameDialog(
            count = selectedVisible.size,
            planFor = { prefix, first ->
                PointRenaming.bulk(
                    selected = shown.map { it.id }.filter { it in selectedVisible },
                    all = rows.associate { it.id to it.name },
                    prefix = prefix,
                    start = first,
                )
            },
            onApply = { renames ->
                ws.renamePoints(renames)
                renaming = false
            },
            onDismiss = { renaming = false },
        )
    }
}

/**
 * Rebuilds the rename plan on every recomposition from the current prefix and first number. Apply
 * is enabled only for an Ok plan, and it passes that plan's renames to onApply. The prefix and
 * number fields are remembered inside the dialog, so closing it and opening it again starts from
 * the defaults.
 */
@Composable
private fun BulkRenameDialog(
    count: Int,
    planFor: (String, Int) -> PointRenaming.Plan,
    onApply: (List<Pair<Long, String>>) -> Unit,
    onDismiss: () -> Unit,
) {
    var prefix by remember { mutableStateOf("P") }
    var start by remember { mutableStateOf("1") }
    // A first number that is not an integer, such as "" or "1a", skips planFor and yields a
    // Refused plan asking for a number.
    val plan = start.toIntOrNull()?.let { planFor(prefix, it) }
        ?: PointRenaming.Plan.Refused("Enter a first number")

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { (plan as? PointRenaming.Plan.Ok)?.let { onApply(it.renames) } },
                enabled = plan is PointRenaming.Plan.Ok,
            ) { Text("Apply") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Rename $count point(s)") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = prefix, onValueChange = { prefix = it },
                    label = { Text("Prefix") },
                    singleLine = true,
                )
                NumField("First number", start, { start = it }, integer = true)
                // Previews at most three new names. If the plan's names were P1 to P5, this would
                // show "P1, P2, P3 …"; a refused plan shows its reason instead.
                when (plan) {
                    is PointRenaming.Plan.Ok -> Text(
                        plan.renames.take(3).joinToString { it.second } +
                            (if (plan.renames.size > 3) " \u2026" else ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    is PointRenaming.Plan.Refused -> Text(plan.reason, color = StatusColors.bad)
                }
                Text(
                    "Coordinates are not changed.",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
