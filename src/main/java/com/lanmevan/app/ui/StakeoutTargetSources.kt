/*
 * Builds the stakeout screens that let a user choose a target: a chooser dialog, a picker over the
 * project's survey points, and a screen that lists point entities from the open CAD drawing. The
 * point picker and the CAD screen read their data from `WorkspaceViewModel` flows and keep their
 * filters and selection in local Compose state. The CAD screen converts each drawing point with a
 * `CadCoordinateConverter`, which depends on the CRS choice, the drawing units and the active
 * coordinate system. Selected points can then either go to `ws.stakeout` as targets or, only under
 * "Same as current project", be sent to `ws.cad` as survey points.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Architecture
import androidx.compose.material.icons.filled.EditLocationAlt
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanmevan.app.CadState
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.cad.CadConversion
import com.lanmevan.app.domain.cad.CadCoordinateConverter
import com.lanmevan.app.domain.cad.CadCrsChoice
import com.lanmevan.app.domain.cad.CadPointImport
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import com.lanmevan.app.domain.stakeout.TargetSource
import com.lanmevan.app.ui.design.NavListItem

import java.util.Locale

// ---------------------------------------------------------------------------
// Target-source chooser + pickers: manual coordinate, project point, CAD point
// select and CAD point import.
// ---------------------------------------------------------------------------

fun TargetSource.shortLabel(): String = label

/**
 * Matches the stored text against enum entry names exactly and case-sensitively, and falls back to
 * MANUAL for anything that matches no entry; for example "CAD_IMPORTED" gives CAD_IMPORTED, but
 * "cad_imported" gives MANUAL.
 */
fun targetSourceOf(stored: String): TargetSource =
    TargetSource.entries.firstOrNull { it.name == stored } ?: TargetSource.MANUAL

/**
 * Each list item only calls its own callback, and choosing one does not close the dialog; only
 * Cancel and outside dismiss requests call onDismiss. There is no confirm button.
 */
@Composable
fun SelectTargetDialog(
    onManual: () -> Unit,
    onProjectPoint: () -> Unit,
    onFromCad: () -> Unit,
    onImportCad: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Select target") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NavListItem("Manual coordinate", "Enter E / N / Z yourself",
                    Icons.Filled.EditLocationAlt, onManual)
                NavListItem("Project point", "Choose from this project's survey points",
                    Icons.Filled.Place, onProjectPoint)
                NavListItem("Select from CAD", "Tap a point directly in a drawing",
                    Icons.Filled.Architecture, onFromCad)
                NavListItem("Import CAD points", "Extract the points of a CAD file",
                    Icons.Filled.FileOpen, onImportCad)
            }
        },
    )
}

/**
 * Lists the workspace's survey points, with a free-text search, a RECENT/ALL/FIXED filter and a
 * tap-to-select row for each point.
 */
@Composable
fun ProjectPointPickerDialog(
    ws: WorkspaceViewModel,
    onSelected: (SurveyPointEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    val list by ws.points.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    var pointFilter by remember { mutableStateOf(PointFilter.RECENT) }
    // Recomputed only when the point list, the query or the filter changes. Points are sorted
    // newest first, the filter mode is applied next, and the text search runs last. Because RECENT
    // cuts the list to 15 first, a search under RECENT only looks at those 15: with 40 points and
    // a match that is the 20th newest, RECENT shows nothing and ALL shows the match. FIXED keeps
    // only points whose solution string is exactly "RTK_FIXED", and the search matches name or
    // notes without regard to case.
    val shown = remember(list, query, pointFilter) {
        var l = list.sortedByDescending { it.timestamp }
        when (pointFilter) {
            PointFilter.RECENT -> l = l.take(15)
            PointFilter.ALL -> Unit
            PointFilter.FIXED -> l = l.filter { it.solution == "RTK_FIXED" }
        }
        l.filter {
            query.isBlank() || it.name.contains(query, true) || it.notes.contains(query, true)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Close") } },
        title = { Text("Project point") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(),
                    label = { Text("Search name / category") }, singleLine = true)
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Chip labels come from the enum names: underscores become spaces and only the
                    // first letter stays upper case, so "RECENT" shows as "Recent".
                    PointFilter.entries.forEach { f ->
                        FilterChip(pointFilter == f, { pointFilter = f },
                            label = { Text(f.name.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }) })
                    }
                }
                if (shown.isEmpty())
                    Text("No matching points.", color = MaterialTheme.colorScheme.secondary)
                // The list is capped at 380dp and scrolls inside the dialog, and no more than 200
                // rows are built, even under ALL.
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    shown.take(200).forEach { pt ->
                        Column(
                            Modifier.fillMaxWidth().clickable { onSelected(pt) }.padding(vertical = 6.dp),
                        ) {
                            Text(pt.name, fontWeight = FontWeight.SemiBold)
                            // Locale.US keeps '.' as the decimal separator whatever the device
                            // locale, and three decimals give, for example, 1234.5 as "1234.500".
                            Text(
                                "E ${"%.3f".format(Locale.US, pt.projectX)}  N ${"%.3f".format(Locale.US, pt.projectY)}" +
                                    "  Z ${"%.3f".format(Locale.US, pt.projectElevation)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.secondary,
                            )
                            if (pt.notes.isNotBlank())
                                Text(pt.notes, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.secondary)
                        }
                    }
                }
            }
        },
    )
}

/**
 * Extract point candidates from the active drawing and turn the
 * selected ones into stakeout targets. Importing into the project itself is a
 * separate, explicit step (a button states it plainly).
 */
@Composable
fun CadPointImportScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    onPickFile: () -> Unit,
    onUsed: () -> Unit,
) {
    // Each flow is collected with lifecycle awareness, so a change in drawing state, units, system
    // list, targets or georeference recomposes the screen.
    val cadState by ws.cad.state.collectAsStateWithLifecycle()
    val cadUnits by ws.cad.units.collectAsStateWithLifecycle()
    val system by ws.activeSystem.collectAsStateWithLifecycle()
    val systems by ws.coordinateSystems.collectAsStateWithLifecycle()
    val targets by ws.stakeout.targets.collectAsStateWithLifecycle()
    val cadGeoref by ws.cad.georeference.collectAsStateWithLifecycle()

    SubScreen("Import CAD points", onBack) {
        // Anything other than an open drawing shows the file picker, plus a loading or failure
        // line, and return@SubScreen skips the rest of the content.
        val open = cadState as? CadState.Open
        if (open == null) {
            GeoCardLike {
                Text("Pick a drawing to extract points from.", fontWeight = FontWeight.SemiBold)
                Button(onPickFile, Modifier.fillMaxWidth()) { Text("Choose a drawing") }
            }
            if (cadState is CadState.Loading)
                Text("Reading the drawing...", color = MaterialTheme.colorScheme.secondary)
            (cadState as? CadState.Failed)?.let { Text(it.reason, color = StatusColors.bad) }
            return@SubScreen
        }
        val drawing = open.drawing
        // This state is keyed on the drawing, so opening another drawing resets the candidates,
        // search, layer, selection and CRS choice. The error text below is not keyed, so it
        // carries over.
        val candidates = remember(drawing) { CadPointImport.candidates(drawing) }
        var query by remember(drawing) { mutableStateOf("") }
        var layer by remember(drawing) { mutableStateOf<String?>(null) }
        var selected by remember(drawing) { mutableStateOf(setOf<Int>()) }
        var choice by remember(drawing) { mutableStateOf<CadCrsChoice?>(null) }
        var error by remember { mutableStateOf<String?>(null) }
        // without an explicit choice, the default follows the drawing's georeference
        val autoChoice = if (cadGeoref is com.lanmevan.app.domain.cad.CadGeoreference.ProjectGrid)
            CadCrsChoice.SameAsProject else CadCrsChoice.Unknown
        // A null choice means the user has not picked one yet, so the CRS keeps following the
        // drawing's georeference until an explicit pick replaces it.
        val cadCrs = choice ?: autoChoice
        // The transformer is null when no system is active and is rebuilt whenever the active
        // system changes.
        val transformer = remember(system) { system?.let { CoordinateTransformer(it) } }
        // One converter serves the row previews, the enable check and the target save, so all
        // three agree on the same CRS, units and transformer.
        val cadConverter = remember(cadCrs, cadUnits, transformer) {
            CadCoordinateConverter(cadCrs, cadUnits, transformer)
        }

        val filtered = remember(candidates, query, layer) {
            CadPointImport.filter(candidates, query, layer)
        }

        Text(drawing.fileName, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        Text("${candidates.size} point entities in ${drawing.layers.size} layers",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall)
        // Shown only when the drawing holds more entities than were accepted as point candidates.
        if (drawing.entities.size > candidates.size)
            Text("Lines, polylines, circles and text are not points and are not listed.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall)

        /* How the drawing's coordinates are read. */
        Text("CAD coordinate system", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall)
        // The active system is left out of Other because SameAsProject already covers it. For
        // example, systems A, B and C with B active give [SameAsProject, Other(A), Other(C),
        // Unknown]. With no active system, every system appears as Other.
        val crsChoices = remember(systems, system) {
            buildList {
                add(CadCrsChoice.SameAsProject)
                systems.filter { it.id != system?.id }.forEach { add(CadCrsChoice.Other(it)) }
                add(CadCrsChoice.Unknown)
            }
        }
        DropdownField(
            label = "Drawing coordinates are",
            options = crsChoices,
            selected = cadCrs,
            optionLabel = { c ->
                when (c) {
                    CadCrsChoice.SameAsProject -> "Same as current project"
                    is CadCrsChoice.Other -> c.system.name
                    CadCrsChoice.Unknown -> "Unknown / local coordinates"
                }
            },
            onSelect = { choice = it },
        )
        // warn when the drawing units are not set
        if (cadUnits == com.lanmevan.app.domain.cad.CadUnits.UNKNOWN &&
            cadCrs !is CadCrsChoice.Unknown
        ) {
            Text(
                "⚠ The drawing units are not set. Set them in the CAD viewer under " +
                    "CRS / UNITS.", color = StatusColors.warn,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shown whenever the CRS is Unknown, whether that came from the automatic default or from
        // an explicit pick.
        if (cadCrs is CadCrsChoice.Unknown) {
            Text(
                "⚠ Unknown coordinates cannot be used as survey positions. Choose how " +
                    "to read them.", color = StatusColors.warn,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(),
            label = { Text("Search name / layer") }, singleLine = true)
        // The layer filter appears only with two or more layers; null comes first and stands for
        // all layers.
        val layers = remember(candidates) { CadPointImport.layers(candidates) }
        if (layers.size > 1)
            DropdownField(
                label = "Layer", options = listOf<String?>(null) + layers,
                selected = layer, optionLabel = { it ?: "All layers" },
                onSelect = { layer = it },
            )

        // bulk selection over the filtered view
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Select all adds the filtered ids to the current selection, so picks hidden by the
            // current search stay selected. Clear removes every pick, hidden ones included.
            TextButton({ selected = selected + filtered.map { it.entityId } }) { Text("Select all") }
            TextButton({ selected = emptySet() }) { Text("Clear") }
            // This count includes selected points that the current filter hides.
            Text("${selected.size} selected", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary)
        }

        if (filtered.isEmpty())
            Text(if (candidates.isEmpty()) "This drawing has no point entities."
            else "No points match.", color = MaterialTheme.colorScheme.secondary)
        // At most 300 rows are built, and each shown row runs a conversion on every recomposition.
        filtered.take(300).forEach { c ->
            val conv = cadConverter.toProject(c.point)
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth().clickable {
                    // Tapping the row toggles membership, while the checkbox below sets it to the
                    // checked value it reports.
                    selected = if (c.entityId in selected) selected - c.entityId
                    else selected + c.entityId
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(c.entityId in selected, { on ->
                    selected = if (on) selected + c.entityId else selected - c.entityId
                })
                Column(Modifier.weight(1f)) {
                    Text("${c.name}   ${c.layer}", fontWeight = FontWeight.Medium)
                    // Shows the raw drawing X/Y before any conversion, with a block suffix only
                    // when the point came from a block.
                    Text(
                        "X ${"%.3f".format(Locale.US, c.point.x)}  " +
                            "Y ${"%.3f".format(Locale.US, c.point.y)}  " +
                            "Z -" +
                            (c.fromBlock?.let { "  block $it" } ?: ""),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The projected E/N line appears only when the conversion succeeds; otherwise
                    // the row shows just the raw values.
                    if (conv is CadConversion.Ok)
                        Text(
                            "E ${"%.3f".format(Locale.US, conv.easting)}  " +
                                "N ${"%.3f".format(Locale.US, conv.northing)}",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                }
            }
        }
        if (filtered.size > 300)
            Text("Showing the first 300 of ${filtered.size}. Use search or the layer " +
                    "filter to narrow the list.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall)
        // Holds both the refusal from the project import and its progress message, and both show
        // in the warn colour.
        error?.let { Text(it, color = StatusColors.warn, style = MaterialTheme.typography.bodySmall) }

        // Selection is resolved against all candidates, not the filtered view, so hidden selected
        // points are still used and counted.
        val selPoints = candidates.filter { it.entityId in selected }
        // a row is usable only when it converts cleanly under the chosen CRS
        val allConvertible = selPoints.isNotEmpty() && selPoints.all {
            // The button needs at least one selected point, and every one of them must convert to
            // CadConversion.Ok under the current converter.
            cadConverter.toProject(it.point) is CadConversion.Ok
        }
        Button(
            {
                // Seeded with the names of existing targets and extended after each save, so each
                // uniqueName call also sees the names taken earlier in this loop.
                val taken = targets.map { it.target.name }.toMutableList()
                selPoints.forEach { c ->
                    val ok = cadConverter.toProject(c.point)
                    // Points whose conversion is not Ok are skipped one by one rather than
                    // stopping the whole loop.
                    if (ok !is CadConversion.Ok) return@forEach
                    val name = CadPointImport.uniqueName(c.name, taken)
                    taken.add(name)
                    // The note records the drawing file, the layer and any block, for example
                    // "From CAD site.dxf, layer PTS, block B1", and the source is tagged
                    // CAD_IMPORTED.
                    ws.stakeout.saveManualTarget(
                        0L, name, ok.easting, ok.northing, null,
                        "From CAD ${drawing.fileName}, layer ${c.layer}" +
                            (c.fromBlock?.let { ", block $it" } ?: ""),
                        TargetSource.CAD_IMPORTED,
                    )
                }
                // Runs once, after every selected point has been handled.
                onUsed()
            },
            Modifier.fillMaxWidth(),
            enabled = allConvertible,
        ) { Text("Use selected as stakeout targets (${selPoints.size})") }
        OutlinedButton(
            {
                // Importing is refused unless the drawing is read as the project system; the
                // button itself stays enabled with any non-empty selection, so the refusal appears
                // in the error text.
                if (cadCrs !is CadCrsChoice.SameAsProject) {
                    error = "Importing into the project needs \"Same as current " +
                        "project\". Use these points for stakeout instead, or set " +
                        "the drawing to the project system."
                    return@OutlinedButton
                }
                // The grid flag is set before the points are created, and the raw drawing point is
                // passed rather than the converted E/N.
                ws.cad.useProjectGrid(true)
                selPoints.forEach { c ->
                    ws.cad.createSurveyPoint(
                        c.point, c.name,
                        "Imported from CAD ${drawing.fileName}, layer ${c.layer}", "CAD",
                    )
                }
                ws.cad.dismissSaveMessage()
                // Reports the selected count, not a confirmed number of saved points.
                error = "${selPoints.size} point(s) are being added to the " +
                    "project's survey points."
            },
            Modifier.fillMaxWidth(), enabled = selPoints.isNotEmpty(),
        ) { Text("Import these as project survey points") }
        Text(
            "Using points for stakeout does not add them to the survey points. " +
                "Import into the project only if you want them kept there.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Untitled section card whose content is laid out as a spaced column. */
@Composable
private fun GeoCardLike(content: @Composable ColumnScope.() -> Unit) {
    // The blank title gives an untitled card, and the column spaces the caller's content 8dp
    // apart.
    SectionCard("") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content()
        }
    }
}
