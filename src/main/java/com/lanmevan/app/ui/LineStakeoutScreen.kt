/*
 * Builds a line stakeout workflow. The user fixes endpoints A and B from typed coordinates,
 * project points or georeferenced CAD segments, chooses stations along or offset from the line,
 * and is then guided to one of them. Endpoint and input state feed a remembered LineStakeout and a
 * derived station list. Choosing a station goes through requireReceiver, saves or reuses a manual
 * stakeout target, and switches the screen into navigation. While navigating, the line tolerance
 * is passed to ws.stakeout and cleared again on leaving, and LineVector draws the line, stations,
 * chosen target and rover in a fitted plan view.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.CadState
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cad.CadConversion
import com.lanmevan.app.domain.cad.CadCoordinateConverter
import com.lanmevan.app.domain.cad.CadCrsChoice
import com.lanmevan.app.domain.cad.CadDetail
import com.lanmevan.app.domain.cad.CadGeoreference
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import com.lanmevan.app.domain.stakeout.LineEndpoint
import com.lanmevan.app.domain.stakeout.LineStakeout
import com.lanmevan.app.domain.stakeout.LineStation
import java.util.Locale

/**
 * Composes either the setup form with its endpoint picker dialog or, once guiding is on, the
 * navigation screen for the selected station; station selection runs only inside the block handed
 * to requireReceiver, and onSaved is passed through to the navigation screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LineStakeoutScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    requireReceiver: (() -> Unit) -> Unit,
    onSaved: () -> Unit = {},
) {
    // Workspace flows are collected lifecycle-aware; points feed the picker list, while the active
    // system and the CAD state, units and georeference decide whether CAD segments can be
    // converted.
    val points by ws.points.collectAsStateWithLifecycle()
    val system by ws.activeSystem.collectAsStateWithLifecycle()
    val cadState by ws.cad.state.collectAsStateWithLifecycle()
    val cadUnits by ws.cad.units.collectAsStateWithLifecycle()
    val cadGeoref by ws.cad.georeference.collectAsStateWithLifecycle()
    // A and B are plain-coordinate endpoints; picking holds 0 while choosing A, 1 while choosing
    // B, and null when the picker dialog is closed.
    var a by remember { mutableStateOf<LineEndpoint?>(null) }
    var b by remember { mutableStateOf<LineEndpoint?>(null) }
    var picking by remember { mutableStateOf<Int?>(null) }
    var manualE by remember { mutableStateOf("") }
    var manualN by remember { mutableStateOf("") }
    var manualZ by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(0) } // 0 station, 1 interval, 2 offset
    var station by remember { mutableStateOf("") }
    var interval by remember { mutableStateOf("") }
    var offset by remember { mutableStateOf("") }
    var right by remember { mutableStateOf(true) }
    var includeStart by remember { mutableStateOf(false) }
    var includeEnd by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val guidingState = remember { mutableStateOf(false) }
    var guiding by guidingState
    val selectedStationState = remember { mutableStateOf<Int?>(0) }
    var selectedStation by selectedStationState
    var toleranceText by remember { mutableStateOf("0.020") }
    // Maps an index in the current stations list to the id of the target saved for it, so a
    // station is saved only once; the indices mean nothing after stations changes, which is why
    // the effect below clears it.
    val stationTargetIds = remember { mutableStateMapOf<Int, Long?>() }
    // Rebuilt only when A or B changes; stays null until both are set, and an exception from the
    // LineStakeout constructor also yields null instead of failing the screen.
    val stakeout = remember(a, b) {
        val start = a
        val end = b
        if (start == null || end == null) null else runCatching { LineStakeout(start, end) }.getOrNull()
    }
    // Any parse failure (blank or non-numeric text) or exception from LineStakeout turns into an
    // empty list, so the form simply shows no stations until the inputs are valid.
    val stations = remember(stakeout, mode, station, interval, offset, right, includeStart, includeEnd) {
        if (stakeout == null) emptyList() else runCatching {
            when (mode) {
                1 -> stakeout.intervals(interval.toDouble(), includeStart, includeEnd)
                // The offset is signed by side: entering 1.5 with Left chosen passes -1.5, with
                // Right 1.5.
                2 -> listOf(stakeout.station(station.toDouble(), offset.toDouble() * if (right) 1.0 else -1.0))
                else -> listOf(stakeout.station(station.toDouble()))
            }
        }.getOrElse { emptyList() }
    }

    // Reuses a saved target for the station if one exists, otherwise saves a manual target first.
    fun selectStation(index: Int) =
        com.lanmevan.app.ui.selectStation(stations, requireReceiver, stationTargetIds, selectedStationState, ws, guidingState, index)

    // Assigns to A when the dialog was opened for A and to B otherwise, then closes the dialog.
    fun choose(endpoint: LineEndpoint) {
        if (picking == 0) a = endpoint else b = endpoint
        error = null
        picking = null
    }

    // Whenever the station list changes, cached target ids, selection and guidance are reset,
    // which keeps selectedStation a valid index into stations.
    LaunchedEffect(stations) {
        stationTargetIds.clear()
        selectedStation = 0
        guiding = false
    }
    // Keyed on both values, so editing the tolerance while guiding first clears it in onDispose
    // and then applies the new one; text that is not a finite positive number falls back to 0.020
    // m.
    DisposableEffect(guiding, toleranceText) {
        if (guiding) ws.stakeout.setLineTolerance(
            toleranceText.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: 0.020
        )
        onDispose { ws.stakeout.setLineTolerance(null) }
    }
    // The return below means the form and picker dialog are not composed while navigating; the
    // navigation screen's back action only clears guiding to come back here.
    if (guiding && stakeout != null && stations.isNotEmpty()) {
        StakeoutNavigationScreen(ws, { guiding = false }, onSaved, {
            val live by ws.stakeout.live.collectAsStateWithLifecycle()
            val results by ws.stakeout.results.collectAsStateWithLifecycle()
            val current = stations[selectedStation ?: 0]
            // A live fix is ignored when its coordinate system does not match, so no rover is
            // drawn in that case.
            val position = live.position?.projected?.takeUnless { live.systemMismatch }
            SectionCard("Line A→B") {
                Text("Chainage ${"%.3f".format(Locale.US, current.chainage)} m; right ${"%.3f".format(Locale.US, current.offsetRight)} m")
                // Where the rover stands along and across the line (LineStakeout.roverChainage / roverOffsetRight).
                position?.let { p ->
                    Text("Rover chainage ${"%.3f".format(Locale.US, stakeout.roverChainage(p.easting, p.northing))} m; right ${"%.3f".format(Locale.US, stakeout.roverOffsetRight(p.easting, p.northing))} m")
                }
                // Clicking a row or its radio button goes through selectStation, which reuses a
                // cached target or saves a new one.
                LineVector(stakeout, stations, current, position?.let { LineEndpoint(it.easting, it.northing) })
                stations.forEachIndexed { index, item ->
                    Row(Modifier.fillMaxWidth().clickable { selectStation(index) }.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = selectedStation == index, onClick = { selectStation(index) })
                        Text("Station ${"%.3f".format(Locale.US, item.chainage)} m")
                    }
                }
                Text("Capture ${results.size}")
            }
        }, "SAVE OCCUPIED STATION")
        return
    }
    SubScreen("Line stakeout", onBack) {
        SectionCard("Reference line") {
            Text("Pick earlier project points or manually enter two endpoints.")
            // Opening the picker sets which endpoint is being chosen; the label only reflects
            // whether that endpoint is already set.
            OutlinedButton(onClick = { picking = 0 }) { Text(if (a == null) "SELECT A" else "A selected") }
            OutlinedButton(onClick = { picking = 1 }) { Text(if (b == null) "SELECT B" else "B selected") }
        }
        SectionCard("Stations and offsets") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterChip(mode == 0, onClick = { mode = 0 }, label = { Text("Station") }); FilterChip(mode == 1, onClick = { mode = 1 }, label = { Text("Interval") }); FilterChip(mode == 2, onClick = { mode = 2 }, label = { Text("Offset") }) }
            if (mode == 1) {
                OutlinedTextField(interval, { interval = it }, label = { Text("Interval, meters") }, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) { Switch(includeStart, { includeStart = it }); Text("Start point") }
                Row(verticalAlignment = Alignment.CenterVertically) { Switch(includeEnd, { includeEnd = it }); Text("End point") }
            } else {
                OutlinedTextField(station, { station = it }, label = { Text("Station chainage, meters") }, modifier = Modifier.fillMaxWidth())
                if (mode == 2) {
                    OutlinedTextField(offset, { offset = it }, label = { Text("Offset, meters (enter 0 for centerline)") }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterChip(right, { right = true }, label = { Text("Right") }); FilterChip(!right, { right = false }, label = { Text("Left") }) }
                }
            }
            // Each row's button saves or reuses the target and starts guidance; the label shows
            // SELECTED once a target id is cached for that index.
            stations.forEachIndexed { stationIndex, item ->
                val targetId = stationTargetIds[stationIndex]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Station ${"%.3f".format(Locale.US, item.chainage)} m; right ${"%.3f".format(Locale.US, item.offsetRight)} m", modifier = Modifier.weight(1f))
                    TextButton(onClick = { selectStation(stationIndex) }) { Text(if (targetId == null) "TARGET" else "SELECTED") }
                }
            }
        }
        OutlinedTextField(toleranceText, { toleranceText = it }, label = { Text("On-line tolerance, meters") }, modifier = Modifier.fillMaxWidth())
        // Shows the message set by the picker dialog when manual input does not parse.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    picking?.let { index -> AlertDialog(onDismissRequest = { picking = null }, confirmButton = { TextButton(onClick = { picking = null }) { Text("Dismiss") } }, title = { Text(if (index == 0) "Select A" else "Select B") }, text = {
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            OutlinedTextField(manualE, { manualE = it }, label = { Text("Easting, project meters") }); OutlinedTextField(manualN, { manualN = it }, label = { Text("Northing, project meters") }); OutlinedTextField(manualZ, { manualZ = it }, label = { Text("Elevation, optional") })
            // Easting and northing must parse; elevation may be blank, giving a null z, but
            // non-blank elevation text that does not parse is rejected like a bad coordinate.
            TextButton(onClick = { val e = manualE.toDoubleOrNull(); val n = manualN.toDoubleOrNull(); val z = manualZ.takeIf(String::isNotBlank)?.toDoubleOrNull(); if (e != null && n != null && (manualZ.isBlank() || z != null)) { choose(LineEndpoint(e, n, z)) } else error = "Invalid coordinate" }) { Text("Use entered coordinate") }
            // Project points carry their elevation into the endpoint, unlike CAD segments below.
            points.forEach { point -> Text("${point.name}: ${"%.3f".format(Locale.US, point.projectX)} E, ${"%.3f".format(Locale.US, point.projectY)} N", modifier = Modifier.fillMaxWidth().clickable { choose(LineEndpoint(point.projectX, point.projectY, point.projectElevation)) }) }
            // CAD line segments become planar endpoints; elevations stay absent.
            val open = cadState as? CadState.Open; val georef = cadGeoref; val activeSystem = system
            // CAD segments are offered only when the drawing is georeferenced to the project grid
            // and an active coordinate system exists; otherwise the converter is null and the list
            // is skipped.
            val converter = if (georef is CadGeoreference.ProjectGrid && activeSystem != null) CadCoordinateConverter(CadCrsChoice.SameAsProject, cadUnits, CoordinateTransformer(activeSystem)) else null
            if (converter != null) {
                // A Line gives one segment and a Polyline one per consecutive vertex pair, so a
                // polyline with 4 vertices lists segments 1 to 3; other entity kinds add nothing.
                open?.drawing?.entities?.forEach { entity ->
                    val pairs = when (val detail = entity.detail) { is CadDetail.Line -> listOf(detail.start to detail.end); is CadDetail.Polyline -> detail.vertices.zipWithNext(); else -> emptyList() }
                    pairs.forEachIndexed { index, (start, end) ->
                        val s = converter.toProject(start); val e = converter.toProject(end)
                        // A segment is listed only if both ends convert; tapping it sets A and B
                        // together, whichever endpoint the dialog was opened for.
                        if (s is CadConversion.Ok && e is CadConversion.Ok) Text("CAD ${entity.layer} segment ${index + 1}", modifier = Modifier.fillMaxWidth().clickable { a = LineEndpoint(s.easting, s.northing); b = LineEndpoint(e.easting, e.northing); picking = null })
                    }
                }
            }
        }
    } ) }
}

/**
 * Draws a plan sketch in which A, B, the active station and the rover (when present) are fitted
 * into the canvas, with every station as a small dot.
 */
@Composable private fun LineVector(stakeout: LineStakeout, stations: List<LineStation>, activeStation: LineStation, rover: LineEndpoint?) {
    val primary = MaterialTheme.colorScheme.primary; val error = MaterialTheme.colorScheme.error; val tertiary = MaterialTheme.colorScheme.tertiary
    // The colours travel as their packed Long values, as the draw callback class takes them.
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(1.8f).padding(12.dp),
        LineStakeoutDrawLambda(stakeout, activeStation, rover, primary.value.toLong(), stations, tertiary.value.toLong(), error.value.toLong()),
    )
    // The legend is plain text, so its symbols are not drawn in the canvas colors.
    Text("A ●     B ●     Target ○     Rover ●", style = MaterialTheme.typography.labelSmall)
}

/**
 * Draws the plan sketch of [LineVector]: A, B, the active station and the rover (when present)
 * are fitted into the canvas, with every station as a small dot. Nothing is drawn without a line
 * or an active station. Colours are packed [Color] values.
 */
internal fun drawLineStakeout(
    stakeout: LineStakeout?,
    activeStation: LineStation?,
    rover: LineEndpoint?,
    strokeColor: Long,
    stations: List<LineStation>,
    pointColor: Long,
    guideColor: Long,
    scope: DrawScope,
) = with(scope) {
    if (stakeout == null || activeStation == null) return@with
    val stroke = Color(strokeColor.toULong()); val point = Color(pointColor.toULong()); val guide = Color(guideColor.toULong())
    // Only these points set the bounds, so stations other than the active one can fall outside
    // the drawn area.
    val values = listOfNotNull(stakeout.a, stakeout.b, activeStation.point, rover)
    val minE = values.minOf { it.e }; val maxE = values.maxOf { it.e }; val minN = values.minOf { it.n }; val maxN = values.maxOf { it.n }
    // The larger of the east and north extents serves as one span for both axes, at least 1 m
    // so coincident points do not divide by zero.
    val span = (maxOf(maxE - minE, maxN - minN)).coerceAtLeast(1.0)
    // Each axis maps the span onto 76% of its pixel size after a 12% margin, and north is
    // flipped to point up; with minE 100, span 50 and e 150, x is 0.88 of the width, and n
    // equal to minN lands at 0.88 of the height.
    fun xy(item: LineEndpoint) = Offset((size.width * ((item.e - minE) * .76 / span + .12)).toFloat(), (size.height * (.88 - (item.n - minN) * .76 / span)).toFloat())
    drawLine(stroke, xy(stakeout.a), xy(stakeout.b), 4f)
    stations.forEach { item -> drawCircle(stroke, 4f, xy(item.point)) }
    drawCircle(stroke, 8f, xy(stakeout.a)); drawCircle(stroke, 8f, xy(stakeout.b))
    drawCircle(point, 10f, xy(activeStation.point), style = Stroke(3f))
    // When a rover position is known it gets a dot and a line to the active station, showing
    // the remaining vector.
    rover?.let { current ->
        drawCircle(guide, 8f, xy(current)); drawLine(guide, xy(current), xy(activeStation.point), 2f)
    }
}

/**
 * Reuses a saved target for the station if one exists, otherwise saves a manual target first.
 * Shared by the line stakeout screen and its [LineStakeoutControls] body.
 */
internal fun selectStation(
    stations: List<LineStation>,
    requireReceiver: (() -> Unit) -> Unit,
    stationTargetIds: SnapshotStateMap<Int, Long?>,
    selectedStation: MutableState<Int?>,
    ws: WorkspaceViewModel,
    guiding: MutableState<Boolean>,
    index: Int,
) {
    val target = stations.getOrNull(index) ?: return
    // Everything below runs only when requireReceiver invokes this block, not directly on the
    // tap.
    requireReceiver {
        selectedStation.value = index
        val existing = stationTargetIds[index]
        if (existing != null) {
            ws.stakeout.selectTarget(existing)
            guiding.value = true
        } else {
            val point = target.point
            // The save reports its id through the callback; the id is cached and selected only
            // when it arrives, and the name includes the chainage and current milliseconds so
            // repeated saves at the same chainage get distinct names.
            ws.stakeout.saveManualTarget(
                0L,
                "LINE %.3f %d".format(Locale.US, target.chainage, System.currentTimeMillis()),
                point.e,
                point.n,
                point.z,
                "A→B chainage %.3f m; offset right %+.3f m".format(Locale.US, target.chainage, target.offsetRight),
            ) { id ->
                stationTargetIds[index] = id
                ws.stakeout.selectTarget(id)
                guiding.value = true
            }
        }
    }
}

/**
 * Click on a station row of the navigation header: the same as [selectStation] (receiver check,
 * then reuse or save the station's target and guide to it).
 */
internal fun handleRow5Click(
    index: Int,
    stations: List<LineStation>,
    requireReceiver: (() -> Unit) -> Unit,
    stationTargetIds: SnapshotStateMap<Int, Long?>,
    selectedStation: MutableState<Int?>,
    ws: WorkspaceViewModel,
    guiding: MutableState<Boolean>,
) = selectStation(stations, requireReceiver, stationTargetIds, selectedStation, ws, guiding, index)

/** Click on a station row's radio button; the same action as [handleRow5Click]. */
internal fun handleRow7Click(
    index: Int,
    stations: List<LineStation>,
    requireReceiver: (() -> Unit) -> Unit,
    stationTargetIds: SnapshotStateMap<Int, Long?>,
    selectedStation: MutableState<Int?>,
    ws: WorkspaceViewModel,
    guiding: MutableState<Boolean>,
) = selectStation(stations, requireReceiver, stationTargetIds, selectedStation, ws, guiding, index)
