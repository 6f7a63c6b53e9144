/*
 * Compose screens that list, import, delete and edit saved coordinate systems. The list screen
 * collects the workspace's systems and active project and works out how many projects use each
 * system; that count decides whether delete is allowed. A picked file is parsed into `CrsImportUi`
 * state, which drives an import dialog. The editor looks up the system by id, keeps a
 * `CoordinateSystemForm` remembered per system id, and shows one of five sections picked from a
 * tab row. Section composables read and write form fields directly, and string keys such as "zone"
 * or "tx" link each field to its message in `form.errors`.
 */
package com.lanmevan.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.coordinates.AngleParse
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.GeoAngle

// ---------------------------------------------------------------------------
// Coordinate systems
// ---------------------------------------------------------------------------

@Composable
fun CoordinateSystemsScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    onNew: () -> Unit,
    onEdit: (Long) -> Unit,
) {
    // Both flows are collected as lifecycle-aware state, so each new emission recomposes the list
    // and refreshes usage counts and delete enablement.
    val systems by ws.coordinateSystems.collectAsStateWithLifecycle()
    val project by ws.activeProject.collectAsStateWithLifecycle()
    val allProjects by ws.projects.collectAsStateWithLifecycle()
    // Holds the system waiting for delete confirmation; null means no dialog is shown.
    var confirmDelete by remember { mutableStateOf<CoordinateSystemDef?>(null) }

    // Import a .crs definition into the saved library.
    var crsImport by remember { mutableStateOf<CrsImportUi?>(null) }
    // The context is read during composition because the launcher callback below runs outside
    // composition, where `LocalContext` cannot be read.
    val ctx = LocalContext.current
    // A cancelled pick returns a null uri and leaves `crsImport` unchanged; a chosen file is
    // parsed by `readCrsFile`, and a non-null result opens the import dialog.
    val crsPicker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) crsImport = readCrsFile(ctx, uri)
        }

    /** Import dialog for a parsed `.crs`; name collisions reuse their confirm-replace step. */
    @Composable
    fun CrsImport() {
        // Returns without drawing anything until a file has been picked and parsed.
        val ui = crsImport ?: return
        // Keys are lower-cased so name clashes are found regardless of case: "UTM 33N" and "utm
        // 33n" share one key. If saved names repeat, `associateBy` keeps the last one.
        val existingByName = systems.associateBy { it.name.lowercase() }
        // Replace does not save straight away. It moves the state to `ConfirmReplace`, so the same
        // dialog draws again as a confirm step. Import saves the definition and clears the state,
        // which closes the dialog.
        CrsImportDialog(
            state = ui,
            existingByLowerName = existingByName,
            onImport = { def ->
                ws.saveCoordinateSystem(def)
                crsImport = null
            },
            onAskReplace = { def, existing -> crsImport = CrsImportUi.ConfirmReplace(def, existing) },
            onDismiss = { crsImport = null },
        )
    }

    SubScreen("Coordinate systems", onBack) {
        OutlinedButton(onClick = onNew, Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.Add, contentDescription = null, Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("ADD COORDINATE SYSTEM")
        }
        // The picker accepts any MIME type, so checking that the file is a valid definition is
        // left entirely to `readCrsFile`.
        OutlinedButton(
            onClick = { crsPicker.launch(arrayOf("*/*")) },
            Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Filled.FolderOpen, contentDescription = null, Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("IMPORT FROM CRS FILE")
        }
        // With no active project, the "Used as" note never appears.
        systems.forEach { def ->
            val projects = allProjects.filter { p -> p.coordinateSystemId == def.id }
            // The override count is always passed as 0 from this screen.
            CoordinateSystemCard(
                system = def,
                projectCount = projects.size,
                overrideCount = 0,
                selected = project?.coordinateSystemId == def.id,
                onClick = { onEdit(def.id) },
            )
            // The note appears only under the active project's own system. A count of 3 reads "in
            // 3 projects.", while a count of 1 reads "for this project."
            if (project?.coordinateSystemId == def.id) {
                Text(
                    "Used as the project system" +
                        (if (projects.size > 1) " in ${projects.size} projects." else " for this project."),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // The definition goes out as a .crs file through the share sheet.
            OutlinedButton(onClick = { shareCoordinateSystem(ctx, def) }, Modifier.fillMaxWidth()) { Text("SHARE") }
            // Delete is disabled while any project uses the system, which matches the rule stated
            // in the confirm dialog.
            OutlinedButton(
                onClick = { confirmDelete = def },
                enabled = projects.isEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("DELETE") }
        }
    }

    // Composed after the list so the import dialog draws over it.
    CrsImport()

    // Both confirm and dismiss clear `confirmDelete`, which closes the dialog. Confirm also
    // deletes the system by id.
    confirmDelete?.let { def ->
        ConfirmDialog(
            title = "Delete coordinate system?",
            message = "\"${def.name}\" will be deleted. A system that projects still use cannot be deleted.",
            confirmLabel = "DELETE",
            onConfirm = {
                ws.deleteCoordinateSystem(def.id)
                confirmDelete = null
            },
            onDismiss = { confirmDelete = null },
            destructive = true,
        )
    }
}

/**
 * Create or edit a saved coordinate system. `id == null` creates a new system. The five groups
 * each validate before save and the save message reports which groups need attention.
 */
@Composable
fun CoordinateSystemEditorScreen(
    ws: WorkspaceViewModel,
    id: Long?,
    onBack: () -> Unit,
) {
    // `systems` is collected here so an edited system is found again after each emission.
    val systems by ws.coordinateSystems.collectAsStateWithLifecycle()
    val editing = id?.let { systemId -> systems.firstOrNull { it.id == systemId } }
    // An id that matches no saved system, for example one deleted elsewhere, shows an empty screen
    // and returns before any form state is created.
    if (id != null && editing == null) {
        // The saved system no longer exists.
        SubScreen("Coordinate system", onBack) {}
        return
    }

    // Keyed on the system id, so edits survive recomposition but opening a different system builds
    // a fresh form. A new system uses the key null.
    val form = remember(editing?.id) { CoordinateSystemForm(editing) }
    val errors = form.errors
    // The section resets to Ellipsoid whenever the edited system changes.
    var section by remember(editing?.id) { mutableStateOf(CsSection.ELLIPSOID) }
    var templateMenu by remember { mutableStateOf(false) }
    // Recomputed on every recomposition so the tab badges follow the current errors.
    val errorSections = form.sectionsWithErrors()

    SubScreen(if (editing == null) "New coordinate system" else "Edit coordinate system", onBack) {
        // Templates are offered only when creating a system, never when editing one.
        if (editing == null) {
            OutlinedButton(onClick = { templateMenu = !templateMenu }, Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.AutoAwesome, contentDescription = null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("START FROM TEMPLATE")
            }
            if (templateMenu) {
                // Picking a template fills the form and closes the menu in one click.
                CsTemplate.entries.forEach { t ->
                    TextButton(
                        onClick = {
                            form.applyTemplate(t)
                            templateMenu = false
                        },
                    ) { TemplateLabel(t) }
                }
            }
        }

        // The helper text is set only when a "name" error exists.
        OutlinedTextField(
            value = form.name,
            onValueChange = { form.name = it },
            label = { Text("Name") },
            isError = errors["name"] != null,
            supportingText = errors["name"]?.let { message -> @Composable { Text(message) } },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // The selected tab index is the section's ordinal, so the declared order of `CsSection`
        // must match the order in which `CsTabs` draws the tabs.
        ScrollableTabRow(
            selectedTabIndex = section.ordinal,
            edgePadding = 0.dp,
        ) {
            CsTabs(selected = section, errorSections = errorSections) { section = it }
        }

        // Only the selected section is composed. Fields in the other sections keep their values
        // because they live in the form, not in the composables.
        when (section) {
            CsSection.ELLIPSOID -> EllipsoidSection(form)
            CsSection.PROJECTION -> ProjectionSection(form)
            CsSection.DATUM -> DatumSection(form)
            CsSection.HORIZONTAL -> HorizontalSection(form)
            CsSection.VERTICAL -> VerticalSection(form)
        }

        // A null result from `build` means validation failed. With errors in Datum and Ellipsoid,
        // `minByOrNull` on ordinal jumps to Ellipsoid, the earlier group. On success, the save
        // callback goes back once saving is done.
        Button(
            onClick = {
                val built = form.build(form.id, form.version)
                if (built == null) {
                    // Jump to the first failing group so the user can see what to fix.
                    form.sectionsWithErrors().minByOrNull { it.ordinal }?.let { section = it }
                } else {
                    ws.saveCoordinateSystem(built) { _ -> onBack() }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        ) { Text("SAVE COORDINATE SYSTEM") }
        // If the errors map to no section, the list is empty and only the generic sentence is
        // shown.
        if (errors.isNotEmpty()) {
            val attention =
                errorSections.sortedBy { it.ordinal }.joinToString(", ") { it.label }
            Text(
                if (attention.isNotEmpty()) {
                    "Fix the highlighted fields to save. Check: $attention."
                } else {
                    "Fix the highlighted fields to save."
                },
                style = MaterialTheme.typography.bodySmall,
                color = StatusColors.bad,
            )
        }
    }
}

@Composable
private fun EllipsoidSection(form: CoordinateSystemForm) {
    val errors = form.errors
    // "Custom" is a sentinel added after the library names. Only when it is chosen do the name, a
    // and 1/f fields become editable; otherwise they show the chosen library values read-only.
    val custom = form.ellipsoidChoice == "Custom"
    SectionCard("Ellipsoid") {
        val choices = Ellipsoid.library.map { it.name } + "Custom"
        DropdownField(
            label = "Type",
            options = choices,
            selected = form.ellipsoidChoice,
            optionLabel = { it },
            onSelect = { form.chooseEllipsoid(it) },
        )
        if (custom) {
            OutlinedTextField(
                value = form.ellName,
                onValueChange = { form.ellName = it },
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        NumField("Semi-major axis a", form.ellA, { form.ellA = it }, unit = "m", enabled = custom, error = errors["ellA"])
        NumField("Inverse flattening 1/f", form.ellInvF, { form.ellInvF = it }, enabled = custom, error = errors["ellInvF"])
        // The axis orientation is display-only; the form has no field for it.
        KeyValueRow("Positive direction", "North-East")
        Text(
            "Easting increases to the east and northing to the north. This is the only axis " +
                "orientation GEO3NEX supports.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}

@Composable
private fun ProjectionSection(form: CoordinateSystemForm) {
    val errors = form.errors
    SectionCard("Projection") {
        DropdownField(
            label = "Type",
            options = ProjectionChoice.entries,
            selected = form.projection,
            optionLabel = { it.label },
            onSelect = { form.projection = it },
        )

        // UTM takes only an integer zone and a hemisphere. The button for the current hemisphere
        // is disabled, so the enabled one always offers the other choice.
        if (form.projection == ProjectionChoice.UTM) {
            NumField("Zone", form.zone, { form.zone = it }, error = errors["zone"], integer = true)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { form.north = true }, enabled = !form.north) { Text("North") }
                OutlinedButton(onClick = { form.north = false }, enabled = form.north) { Text("South") }
            }
            Text(
                "Central meridian, scale 0.9996 and the false origin follow from the zone. Choose " +
                    "Transverse Mercator to set them yourself.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        } else {
            // Any projection other than UTM shows the explicit Transverse Mercator parameters;
            // error keys cm, lat0, k0, fe and fn match these fields.
            AngleField("Central meridian", form.centralMeridian, errors["cm"])
            AngleField("Origin latitude", form.originLat, errors["lat0"])
            NumField("Scale factor", form.scale, { form.scale = it }, error = errors["k0"])
            NumField("False easting", form.falseEasting, { form.falseEasting = it }, unit = "m", error = errors["fe"], signed = true)
            NumField("False northing", form.falseNorthing, { form.falseNorthing = it }, unit = "m", error = errors["fn"], signed = true)
        }

        // Average latitude and projection height appear for every projection type. As an example
        // of the scale in the note below, a radius of 6,371,000 m and a height of 100 m give
        // 6,371,100 / 6,371,000 ≈ 1.0000157.
        AngleField("Average latitude", form.averageLat, errors["avgLat"])
        NumField("Projection height", form.projectionHeight, { form.projectionHeight = it }, unit = "m", error = errors["projH"], signed = true)
        Text(
            "Projection height applies a ground scale (radius + height) / radius about the false " +
                "origin. Leave it at 0 for a grid system.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}

@Composable
private fun DatumSection(form: CoordinateSystemForm) {
    val errors = form.errors
    SectionCard("Datum Transformation") {
        DropdownField(
            label = "Method",
            options = DatumChoice.entries,
            selected = form.datum,
            optionLabel = { it.label },
            onSelect = { form.datum = it },
        )
        // Every method except NONE shows the three translations. SEVEN also adds three rotations
        // in arc-seconds and a scale in ppm.
        if (form.datum != DatumChoice.NONE) {
            NumField("Translation X", form.tx, { form.tx = it }, unit = "m", error = errors["tx"], signed = true)
            NumField("Translation Y", form.ty, { form.ty = it }, unit = "m", error = errors["ty"], signed = true)
            NumField("Translation Z", form.tz, { form.tz = it }, unit = "m", error = errors["tz"], signed = true)
        }
        if (form.datum == DatumChoice.SEVEN) {
            NumField("Rotation X", form.rx, { form.rx = it }, unit = "arc-sec", error = errors["rx"], signed = true)
            NumField("Rotation Y", form.ry, { form.ry = it }, unit = "arc-sec", error = errors["ry"], signed = true)
            NumField("Rotation Z", form.rz, { form.rz = it }, unit = "arc-sec", error = errors["rz"], signed = true)
            NumField("Scale", form.scalePpm, { form.scalePpm = it }, unit = "ppm", error = errors["ppm"], signed = true)
        }
        // The convention note and the warning below it appear only when the form supplies a note.
        form.getConventionNote()?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
            Text(
                "Entered values are kept exactly as typed. Check the result against a known control point " +
                    "before surveying.",
                style = MaterialTheme.typography.bodySmall,
                color = StatusColors.warn,
            )
        }
    }
}

@Composable
private fun HorizontalSection(form: CoordinateSystemForm) {
    val errors = form.errors
    SectionCard("Horizontal Adjustment") {
        DropdownField(
            label = "Type",
            options = HAdjChoice.entries,
            selected = form.hAdj,
            optionLabel = { it.label },
            onSelect = { form.hAdj = it },
        )
        // Offsets are shown only for the translation type; other types need no inputs here.
        if (form.hAdj == HAdjChoice.TRANSLATION) {
            NumField("Easting offset", form.dE, { form.dE = it }, unit = "m", error = errors["dE"], signed = true)
            NumField("Northing offset", form.dN, { form.dN = it }, unit = "m", error = errors["dN"], signed = true)
        }
    }
}

@Composable
private fun VerticalSection(form: CoordinateSystemForm) {
    val errors = form.errors
    SectionCard("Vertical Adjustment") {
        DropdownField(
            label = "Type",
            options = VAdjChoice.entries,
            selected = form.vAdj,
            optionLabel = { it.label },
            onSelect = { form.vAdj = it },
        )
        // The height offset is shown only for the constant type.
        if (form.vAdj == VAdjChoice.CONSTANT) {
            NumField("Height offset", form.dZ, { form.dZ = it }, unit = "m", error = errors["dZ"], signed = true)
        }
    }
}

/** An angle field that shows parse errors or a normalised preview of the entered angle. */
@Composable
private fun AngleField(label: String, input: AngleInput, error: String?) {
    // The input is parsed again on each recomposition, so the preview follows every keystroke.
    val parsed = input.parse()
    // An error passed in from form validation takes priority over the field's own parse error.
    val err = error ?: (parsed as? AngleParse.Err)?.message
    val preview =
        (parsed as? AngleParse.Ok)?.let { GeoAngle.format(it.degrees, input.axis) }
    // A text keyboard is used because the input may contain hemisphere letters as well as numbers.
    // The helper text shows, in order of priority: the error; then the formatted preview, but only
    // when it differs from the trimmed input; then a hint naming the axis letters.
    OutlinedTextField(
        value = input.text,
        onValueChange = { input.text = it },
        label = { Text(label) },
        isError = err != null,
        supportingText = {
            Text(
                err
                    ?: preview?.takeIf { it != input.text.trim() }?.let { "= $it" }
                    ?: "Degrees, minutes, seconds and ${input.axis.positiveLetter}/${input.axis.negativeLetter}",
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
