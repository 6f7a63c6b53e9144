/*
 * Provides the shared Compose pieces for the COGO screens: value formatters, a coordinate entry
 * card with a point picker, an error card, a result card with Copy and Share, and a section that
 * saves a point result to the project. Point data enters through PointPickerDialog, either from
 * the project list in ws.points or from a tap on the plan view, and is written into a PointField
 * that PointInputCard shows for editing. Results leave either as plain text through the clipboard
 * and shareCogoText, or as a saved point through ws.cogo.saveAsPoint. The outcome of a save comes
 * back through the ws.cogo.save state flow. SaveResultSection shows a dialog for that outcome and
 * can hand the new point to ws.stakeout.
 */
package com.lanmevan.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.CogoSaveUi
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.AngleFormatter
import com.lanmevan.app.domain.cogo.CogoPoint
import java.util.Locale

/**
 * Shared building blocks used by the COGO screens: formatted values,
 * point pickers, a standard result card with "Copy" and "Share", and
 * saving a point result as a project point (see [SaveResultSection]).
 */

@Composable
internal fun fmtCoord(value: Double?, display: CogoDisplay, signed: Boolean = false): String =
    if (value == null || value.isInfinite() || value.isNaN()) "-"
    else AngleFormatter.coordinate(value, display.distanceUnit, display.precision.coordinateDecimals, signed)

/**
 * Each formatter returns "-" for null, infinite or NaN input, so a failed or undefined result
 * never reaches AngleFormatter; any finite value is formatted with the unit and decimal count
 * taken from display.
 */
@Composable
internal fun fmtDist(value: Double?, display: CogoDisplay): String =
    if (value == null || value.isInfinite() || value.isNaN()) "-"
    else AngleFormatter.distance(value, display.distanceUnit, display.precision.distanceDecimals)

@Composable
internal fun fmtAzimuth(value: Double?, display: CogoDisplay): String =
    if (value == null || value.isInfinite() || value.isNaN()) "-"
    else AngleFormatter.format(value, display.angleFormat, display.precision.angleDecimals)

internal fun plainCoord(value: Double?, display: CogoDisplay, signed: Boolean = false): String =
    if (value == null || value.isInfinite() || value.isNaN()) "-"
    else AngleFormatter.coordinate(value, display.distanceUnit, display.precision.coordinateDecimals, signed)

internal fun plainDist(value: Double?, display: CogoDisplay): String =
    if (value == null || value.isInfinite() || value.isNaN()) "-"
    else AngleFormatter.distance(value, display.distanceUnit, display.precision.distanceDecimals)

/**
 * Angles use display.angleFormat and angleDecimals rather than the distance unit; a NaN azimuth
 * shows "-" like the other values.
 */
internal fun plainAzimuth(value: Double?, display: CogoDisplay): String =
    if (value == null || value.isInfinite() || value.isNaN()) "-"
    else AngleFormatter.format(value, display.angleFormat, display.precision.angleDecimals)

/**
 * Coordinate entry + optional picker from the project point list /
 * plan map. Picking only fills the fields; the user always sees (and can
 * edit) the values before calculating.
 */
@Composable
internal fun PointInputCard(
    title: String,
    field: PointField,
    ws: WorkspaceViewModel,
    showElevation: Boolean = true,
    submitted: Boolean = false,
) {
    // Local UI state that controls the picker dialog; both closing the dialog and picking a point
    // set it back to false.
    var picking by remember { mutableStateOf(false) }
    SectionCard(title) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                field.label.ifBlank { "Typed coordinates" },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Opens the picker only; nothing is written to the fields until a point is actually
            // picked.
            OutlinedButton(onClick = { picking = true }) { Text("Select…") }
        }
        // Easting and northing errors stay hidden until submitted is true, so a fresh, untouched
        // form is not flagged. After that, a null field.e or field.n shows the message.
        NumField("Easting", field.easting, { field.easting = it }, unit = "m",
            error = if (submitted && field.e == null) "Enter a valid easting" else null, signed = true)
        NumField("Northing", field.northing, { field.northing = it }, unit = "m",
            error = if (submitted && field.n == null) "Enter a valid northing" else null, signed = true)
        if (showElevation) {
            // Unlike easting and northing, the elevation error does not wait for submitted: it
            // follows field.zInvalid at once, because a blank elevation is allowed.
            NumField("Elevation (optional)", field.elevation, { field.elevation = it }, unit = "m",
                error = if (field.zInvalid) "Enter a valid elevation or leave it blank" else null, signed = true)
        }
    }
    // On a pick, field.set receives the point and the dialog closes, so the user can still see and
    // edit the filled values before calculating.
    if (picking) {
        PointPickerDialog(
            ws = ws,
            onDismiss = { picking = false },
            onPicked = { picked ->
                field.set(picked)
                picking = false
            },
        )
    }
}

/** Picks a [CogoPoint] from the project point list or by tapping the map. */
@Composable
internal fun PointPickerDialog(
    ws: WorkspaceViewModel,
    onDismiss: () -> Unit,
    onPicked: (CogoPoint) -> Unit,
) {
    // Collected with lifecycle awareness, so the list stops updating while the screen is not at
    // least started.
    val points by ws.points.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    var mapMode by remember { mutableStateOf(false) }
    // Recomputed only when points or query change. A blank query shows every point; otherwise a
    // case-insensitive match on name or notes counts, e.g. query "bm" keeps a point named "BM1" or
    // one whose note is "near bm".
    val filtered = remember(points, query) {
        if (query.isBlank()) points
        else points.filter {
            it.name.contains(query, ignoreCase = true) ||
                it.notes.contains(query, ignoreCase = true)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (mapMode) "Pick from the map" else "Select point") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.heightIn(max = 460.dp)) {
                // The same dialog shows either the plan view or the searchable list, toggled by
                // the confirm button below.
                if (mapMode) {
                    Text("Tap a position on the plan view.", style = MaterialTheme.typography.bodySmall)
                    // The plan view hands over the tapped position in
                    // projected map metres.
                    Box(modifier = Modifier.fillMaxWidth().height(340.dp)) {
                        // A map tap gives only easting and northing; the picked CogoPoint has a
                        // null elevation and a null name, so the entry card gets no elevation from
                        // it.
                        MapScreen(
                            ws = ws,
                            onOpenPoint = {},
                            title = "Plan view",
                            showBottomBar = false,
                            onPickCoordinate = { e, n -> onPicked(CogoPoint(e, n, null, null)) },
                        )
                    }
                } else {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Search by name or note") },
                        singleLine = true,
                    )
                    // The hint is shown in addition to the list; with no points the list below
                    // simply renders nothing.
                    if (points.isEmpty()) {
                        Text("This project has no points yet. Type the coordinates instead.")
                    }
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        // Only the first 100 matches are rendered, to bound the scrolling column;
                        // the user reaches the rest by narrowing the search.
                        filtered.take(100).forEach { p ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Project coordinates are passed on, and a NaN
                                        // projectElevation becomes null so the point counts as
                                        // having no elevation.
                                        onPicked(
                                            CogoPoint(
                                                easting = p.projectX,
                                                northing = p.projectY,
                                                elevation = p.projectElevation.takeIf { !it.isNaN() },
                                                name = p.name,
                                            ),
                                        )
                                    }
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(p.name, fontWeight = FontWeight.Medium)
                                    // Locale.US keeps a dot as the decimal separator whatever the
                                    // device locale, e.g. "E 1234.500  N 987.250".
                                    Text(
                                        "E %.3f  N %.3f".format(Locale.US, p.projectX, p.projectY),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.secondary,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { mapMode = !mapMode }) {
                // This confirm slot only switches between list and map; the dialog closes through
                // a pick or through Close.
                Text(if (mapMode) "Choose from list" else "Pick from the map")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
    )
}

/** Error/edge state card shown when a calculation cannot be done. */
@Composable
internal fun CogoErrorCard(reason: String) {
    // A plain card with a fixed heading; the reason text comes from the caller as is.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Cannot calculate", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = StatusColors.bad)
            Text(reason, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Standard result card: labelled (label, value) pairs, optional extra
 * content, and "Copy" + "Share" actions over [copyText] (plain text
 * summary of the same values).
 */
@Composable
internal fun CogoResultCard(
    title: String,
    lines: List<Pair<String, String>>,
    copyText: String,
    extra: @Composable () -> Unit = {},
) {
    // Clipboard and context are read here, during composition, because CompositionLocal values
    // cannot be read inside the click lambdas.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    SectionCard(title) {
        // Rows appear in the order of lines; the Copy and Share actions below ignore these pairs
        // and use copyText, so callers must keep both in step.
        lines.forEach { (label, value) -> KeyValueRow(label, value) }
        extra()
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Copy and Share both use copyText, so the clipboard and the share sheet always carry
            // the same summary.
            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(copyText)) }, modifier = Modifier.weight(1f)) {
                Text("Copy")
            }
            OutlinedButton(onClick = { shareCogoText(context, copyText) }, modifier = Modifier.weight(1f)) {
                Text("Share")
            }
        }
    }
}

/** Share sheet for COGO result text (plain-text only). */
internal fun shareCogoText(context: Context, text: String) {
    // A text/plain ACTION_SEND intent carries the result as EXTRA_TEXT.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser always lets the user pick the target app. FLAG_ACTIVITY_NEW_TASK lets
    // startActivity work even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, "Share COGO result").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Explicit, optional actions on a COGO *point* result: save it as a
 * normal project point (marked COGO) or save-and-stakeout it. These
 * never create anything automatically — the user always confirms.
 */
@Composable
internal fun SaveResultSection(
    ws: WorkspaceViewModel,
    point: CogoPoint?,
    sourceId: Long?,
    defaultDescription: String,
    onStakeout: () -> Unit,
) {
    // Nothing is shown for a missing result or one whose isFinite is false, so only usable points
    // can be saved.
    if (point == null || !point.isFinite) return
    var show by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // Keyed on defaultDescription, so a new default from the caller replaces any edited
    // description.
    var description by remember(defaultDescription) { mutableStateOf(defaultDescription) }
    // The dialog edits the point's own elevation (e.g. the COGO
    // intersection's Z).
    var elevationText by remember(point.elevation) {
        // Keyed on point.elevation. For example, 12.34567 becomes "12.346", and a null or
        // non-finite elevation starts as blank.
        mutableStateOf(point.elevation?.takeIf { it.isFinite() }?.let { "%.3f".format(Locale.US, it) } ?: "")
    }
    // Set only by the "Save and stake out" button; every close path resets it to false.
    var stakeAfter by remember { mutableStateOf(false) }
    // Closing either save message also clears the stake flag, so the next plain save is not
    // shown or saved as a save-and-stake-out.
    val closeSaveMessage = { ws.cogo.dismissSaveMessage(); stakeAfter = false }
    // Blank saves the point as horizontal only; other text must parse as a number.
    val elevationValid = elevationText.isBlank() || elevationText.trim().toDoubleOrNull() != null

    // The result of saveAsPoint comes back here, and the when block at the end turns it into a
    // dialog.
    val saveUi by ws.cogo.save.collectAsStateWithLifecycle()

    // Runs when the dialog opens. A suggested name is filled in only if the field is blank, so a
    // name the user typed survives closing and reopening.
    LaunchedEffect(show) {
        if (show && name.isBlank()) name = ws.cogo.suggestPointName()
    }

    // Both buttons only open the dialog; nothing is saved until it is confirmed.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        Button(onClick = { show = true }, modifier = Modifier.weight(1f)) { Text("Save as project point") }
        OutlinedButton(
            onClick = {
                stakeAfter = true
                show = true
            },
            modifier = Modifier.weight(1f),
        ) { Text("Save and stake out") }
    }

    // On confirm, elevationText is trimmed and parsed, so " 5.2 " is saved as 5.2 and blank is
    // saved as null. The button is disabled while the text is not a number. The dialog closes at
    // once, and the outcome arrives later through saveUi.
    if (show) {
        AlertDialog(
            onDismissRequest = { show = false; stakeAfter = false },
            title = { Text(if (stakeAfter) "Save and stake out" else "Save as project point") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Point name") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Description (optional)") },
                    )
                    // Pre-filled from the point's own elevation; editable;
                    // blank saves the point as horizontal only.
                    NumField(
                        "Elevation",
                        elevationText,
                        { elevationText = it },
                        unit = "m",
                        error = if (elevationValid) null else "Enter a valid elevation or leave it blank",
                        signed = true,
                    )
                    // The note switches on a blank elevation and warns that a horizontal-only
                    // point is stored with 0.000 m plus a note.
                    Text(
                        if (elevationText.isBlank()) {
                            "No elevation: the point will be stored as horizontal only, with 0.000 m and a note saying the elevation was not calculated."
                        } else {
                            "It is saved as an ordinary project point, marked COGO so it is never mistaken for a measured position."
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (elevationText.isBlank()) StatusColors.warn else MaterialTheme.colorScheme.secondary,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = elevationValid,
                    onClick = {
                        ws.cogo.saveAsPoint(
                            point = point,
                            name = name,
                            description = description,
                            historyId = sourceId,
                            alsoStakeout = stakeAfter,
                            elevationOverride = elevationText.trim().toDoubleOrNull(),
                        )
                        show = false
                    },
                ) { Text(if (stakeAfter) "Save and stake out" else "Save point") }
            },
            dismissButton = { TextButton(onClick = { show = false; stakeAfter = false }) { Text("Cancel") } },
        )
    }

    // Idle shows nothing. Saved and Failed each show a dialog, and closing either one goes through
    // dismissSaveMessage, which also clears stakeAfter.
    when (val s = saveUi) {
        CogoSaveUi.Idle -> {}
        is CogoSaveUi.Saved -> AlertDialog(
            onDismissRequest = closeSaveMessage,
            title = { Text("Point saved", style = MaterialTheme.typography.titleLarge) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Shows the stored point's name and project coordinates, formatted with
                    // Locale.US and three decimals, as a check of what was written.
                    Text(s.point.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("E %.3f".format(Locale.US, s.point.projectX))
                    Text("N %.3f".format(Locale.US, s.point.projectY))
                    Text(
                        "It is now in the project point list, on the map and available for stakeout.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val alsoStake = s.alsoStakeout
                    val id = s.point.id
                    ws.cogo.dismissSaveMessage()
                    stakeAfter = false
                    if (alsoStake) {
                        // The id and alsoStakeout are copied from this Saved state before it is
                        // dismissed. Only a save-and-stake-out makes the new point the stakeout
                        // target. onStakeout is then called straight away, without waiting for the
                        // selectTarget callback.
                        ws.stakeout.saveTargetFromPoint(id) { ws.stakeout.selectTarget(it) }
                        onStakeout()
                    }
                }) { Text(if (s.alsoStakeout) "Go to stake out" else "OK") }
            },
        )
        is CogoSaveUi.Failed -> AlertDialog(
            onDismissRequest = closeSaveMessage,
            title = { Text("Could not save point") },
            text = { Text(s.message) },
            confirmButton = { TextButton(onClick = closeSaveMessage) { Text("OK") } },
        )
    }
}
