/*
 * Builds a survey plan for the active project and lets the user preview it, export it to PDF or
 * save it. The point selection order and the PlanSpec live in remembered state that the
 * collapsible sections below read and write. On each composition, the selected ids are resolved to
 * PlanPoints and passed with the spec to SurveyPlanLayoutEngine. The resulting layout drives the
 * preview, the warnings and the PDF export. When the active project changes, the saved
 * survey-plan.json for that project is loaded back into the same state.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.data.export.SurveyPlanPdf
import com.lanmevan.app.domain.plan.PlanPoint
import com.lanmevan.app.domain.plan.PlanSpec
import com.lanmevan.app.domain.plan.SurveyPlanLayout
import com.lanmevan.app.domain.plan.SurveyPlanLayoutEngine
import com.lanmevan.app.domain.plan.originOf
import com.lanmevan.app.ui.design.GeoCard
import com.lanmevan.app.ui.design.PrimaryActionButton
import com.lanmevan.app.ui.design.SecondaryActionButton
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Build the ordered [PlanPoint] list from the chosen selection. */
fun planPoints(all: List<SurveyPointEntity>, order: List<Long>): List<PlanPoint> =
    order.mapNotNull { id -> all.firstOrNull { it.id == id } }
        .map { PlanPoint(it.name, it.projectX, it.projectY) }

/** Render the plan to a PDF in [dir] and return the file. */
@Throws(java.io.IOException::class)
fun exportPlanPdf(dir: File, spec: PlanSpec, layout: SurveyPlanLayout): File {
    // The PDF title falls back from client to heading to a fixed text, so it is never blank.
    val raw = spec.client.ifBlank { spec.heading }.ifBlank { "Survey plan" }
    // Removes every character other than ASCII letters, digits, space, underscore and hyphen, then
    // trims, turns spaces into underscores and keeps 40 characters. For example, "Lot 12/A, North"
    // becomes "Lot_12A_North". If nothing is left, a fixed name is used.
    val safe = raw.replace(Regex("[^A-Za-z0-9 _-]"), "").trim().replace(' ', '_').take(40).ifBlank { "Survey_plan" }
    // Locale.US keeps the digits ASCII. The stamp has only one-second resolution, so two exports
    // in the same second with the same name, scale and paper produce the same path.
    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    // File name: <name>_1-<scale>_<paper>_<stamp>.pdf
    val scale = layout.scaleDenominator
    val paper = spec.paper.label
    val file = File(dir, "${safe}_1-${scale}_${paper}_$stamp.pdf")
    // The PDF receives the unsanitised name, while only the file name uses the cleaned one.
    SurveyPlanPdf.write(layout, file, raw)
    return file
}

/**
 * The plan JSON sits in the parent of the project files directory, beside the exported PDFs rather
 * than among them. There is one file per project id.
 */
private fun planFile(ws: WorkspaceViewModel, projectId: Long): File =
    File(ws.projectFilesDir(projectId).parentFile, "survey-plan.json")

/**
 * A missing file, a read error or bad JSON all give null. Gson can leave Kotlin non-null
 * properties unset, so the takeIf also rejects records that lack the fields later code
 * dereferences. Callers treat every one of these cases as "no saved plan".
 */
fun loadPlan(file: File): SavedPlan? = runCatching {
    Gson().fromJson(file.readText(), SavedPlan::class.java)
}.getOrNull()?.takeIf { it.spec != null && it.pointIds != null && it.spec.paper != null && it.spec.heading != null }

/** Share the exported PDF via FileProvider. */
private fun sharePdf(context: android.content.Context, file: File) {
    // The authority must match a FileProvider declared for this package with the ".files" suffix.
    // The file must lie under a path that provider exposes, or getUriForFile throws
    // IllegalArgumentException.
    val uri = androidx.core.content.FileProvider.getUriForFile(
        context, "${context.packageName}.files", file,
    )
    // The read grant lets the receiving app open the content URI without holding storage
    // permission.
    val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(android.content.Intent.EXTRA_STREAM, uri)
        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    context.startActivity(
        android.content.Intent.createChooser(intent, "Share survey plan")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

@Composable
private fun Section(title: String, startOpen: Boolean = true, content: @Composable ColumnScope.() -> Unit) {
    // The open state is held with remember, not rememberSaveable, so it returns to startOpen after
    // a configuration change.
    var open by remember { mutableStateOf(startOpen) }
    GeoCard {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title.uppercase(), style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
            )
            Icon(
                if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
            )
        }
        // Content is composed only while the section is open, so state remembered inside a
        // collapsed section is discarded and starts again when it reopens.
        if (open) Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun Field(label: String, value: String, decimal: Boolean = false, onValueChange: (String) -> Unit) {
    // The decimal flag changes only the keyboard type. Input is not filtered, so callers receive
    // the raw text and must parse it themselves.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = if (decimal) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    )
}

@Composable
internal fun Toggle(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the toggle target. The Switch gets a null callback so a tap on it is
    // handled once, by the row.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
internal fun <T> Chips(items: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is highlighted by equality with selected, so if selected is not in items, no chip
        // appears selected.
        items.forEach { item ->
            FilterChip(selected = item == selected, onClick = { onSelect(item) }, label = { Text(label(item)) })
        }
    }
}

@Composable
fun SurveyPlanScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    // Receives the computed layout on every composition.
    onLayout: (SurveyPlanLayout) -> Unit = {},
) {
    val project by ws.activeProject.collectAsStateWithLifecycle()
    val projects by ws.projects.collectAsStateWithLifecycle()
    // The State objects are kept, not just their values, because child sections receive them and
    // read them directly.
    val systemState = ws.activeSystem.collectAsStateWithLifecycle()
    val system by systemState
    val pointsState = ws.points.collectAsStateWithLifecycle()
    val points by pointsState
    val context = LocalContext.current

    // Selected point order.
    val order = remember { mutableStateListOf<Long>() }
    // The spec is held as a MutableState so the section composables can read and replace the same
    // value this screen uses. The default date is formatted once, at first composition.
    val specState = remember {
        mutableStateOf(PlanSpec(date = SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date())))
    }
    var spec by specState
    val customScale = remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var projectMenu by remember { mutableStateOf(false) }

    // When the active project changes, restore that project's saved plan settings + points (or seed
    // defaults). Each project keeps its own survey-plan.json.
    LaunchedEffect(project?.id) {
        // With no active project, the effect does nothing and the current selection stays.
        val p = project ?: return@LaunchedEffect
        // Clearing first stops the previous project's point ids from carrying over into the next
        // project.
        order.clear()
        val saved = loadPlan(planFile(ws, p.id))
        spec = if (saved != null) {
            // Saved ids are restored in their saved order. Any id with no matching point is later
            // dropped by planPoints.
            order.addAll(saved.pointIds)
            saved.spec
        } else {
            // Without a saved file, the previous spec is kept and only a blank surveyor is filled
            // from the project's operator.
            spec.copy(surveyor = spec.surveyor.ifBlank { project?.operator.orEmpty() })
        }
    }

    // A blank origin is derived from the coordinate system for layout and export only. SAVE PLAN
    // stores spec, so the origin stays blank in JSON and is derived again next time.
    val effectiveSpec = spec.copy(origin = spec.origin.ifBlank { originOf(system) })
    // Ids are looked up in order, and each appears as often as it occurs in order. Ids not among
    // the current points are skipped, so pts can be shorter than order.
    val pts = planPoints(points, order)
    // The layout is recomputed on every recomposition with no caching, so any edit to the spec or
    // the selection is reflected immediately.
    val layout = SurveyPlanLayoutEngine.layout(effectiveSpec, pts)

    // This runs during composition on every recomposition, so the callback may be invoked many
    // times with equal layouts.
    onLayout(layout)

    SubScreen("Survey Plan", onBack) {
        GeoCard {
            Text("Project", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(project?.name ?: "No active project", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Box {
                    TextButton(onClick = { projectMenu = true }) { Text("CHANGE") }
                    DropdownMenu(expanded = projectMenu, onDismissRequest = { projectMenu = false }) {
                        // Picking a project does nothing while no coordinate system is active,
                        // because activate needs one.
                        projects.forEach { p ->
                            DropdownMenuItem(
                                text = { Text(p.name) },
                                onClick = { projectMenu = false; system?.let { sys -> ws.activate(p, sys) } },
                            )
                        }
                    }
                }
            }
            Text(
                "The autosaved points in this project, in its coordinate system" +
                    (system?.let { " (${it.name})" } ?: "") + ".",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (project == null) {
            Text("Open a project first. The plan uses the project's points in its coordinate system.")
            // Returning here skips the preview, the sections and the buttons until a project is
            // open.
            return@SubScreen
        }

        GeoCard {
            // Both the preview and the export button need at least two resolved points, not just
            // two selected ids.
            if (pts.size >= 2) {
                Box(
                    Modifier.fillMaxWidth().height(360.dp).background(androidx.compose.ui.graphics.Color(0xFFF2F4F7)),
                    contentAlignment = Alignment.Center,
                ) { PlanPreview(layout) }
            } else {
                Text("Select at least two points to build the plan.")
            }
            // Warnings are shown even when there are too few points to draw the preview.
            layout.warnings.forEach { w ->
                Text("! $w", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }

        // PropertyDetails receives the value and a setter, while the other sections are given
        // specState directly. Both routes write the same state.
        Section("Property details") { PropertyDetails(spec) { spec = it } }
        Section("Title and plan information", startOpen = false) {
            SurveyPlanTitleSection(specState, systemState)
        }
        // customScale is shared with the settings section only and is not part of the saved plan.
        Section("Plan settings") { PlanSettingsSection(layout, specState, customScale) }
        Section("Select points") { SurveyPlanPointSelection(pointsState, order, specState) }
        Section("Labels, tie and street", startOpen = false) { SurveyPlanLabelsSection(order, specState, pointsState) }

        PrimaryActionButton(
            text = "EXPORT PDF",
            enabled = pts.size >= 2,
            icon = Icons.Filled.PictureAsPdf,
            onClick = {
                project?.let { p ->
                    runCatching { exportPlanPdf(ws.projectFilesDir(p.id), effectiveSpec, layout) }
                        .onSuccess { file ->
                            sharePdf(context, file)
                            // The status text stays until the next export or save replaces it.
                            status = "Saved ${file.name} in the project files."
                        }
                        .onFailure { status = "PDF export failed: ${it.message}" }
                }
            },
        )
        // Save the current plan settings and point selection/order to the project's survey-plan.json,
        // restored when the project is reselected.
        SecondaryActionButton(
            text = "SAVE PLAN",
            icon = Icons.Filled.Save,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                project?.let { p ->
                    runCatching {
                        // toList copies the snapshot list, so Gson serialises a plain list of ids
                        // in their current order.
                        planFile(ws, p.id).writeText(Gson().toJson(SavedPlan(spec, order.toList())))
                    }.onSuccess {
                        // The name is read from the current project state when the save succeeds.
                        status = "Plan settings saved for ${project?.name}."
                    }.onFailure { status = "Could not save: ${it.message}" }
                }
            },
        )
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
