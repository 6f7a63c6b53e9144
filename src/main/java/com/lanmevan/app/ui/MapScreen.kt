/*
 * Renders a survey map screen that shows either a pannable, zoomable, north-up canvas in grid
 * metres or, when a base map is chosen, the imagery pane with tools for measuring how far the
 * imagery sits from surveyed points. Points, live rover position, active project, imagery
 * alignment and coordinate system are collected from WorkspaceViewModel flows. The view centre
 * cx/cy and the pixels-per-metre scale are local state, which fitView and centerOnPosition write
 * through setter lambdas. The centre starts as NaN, and gestures, taps, zoom buttons and drawing
 * all do nothing until a first fit has set it. Offset readings collected while measuring are
 * diagnosed together, and their mean translation can be saved as a display-only alignment.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import com.lanmevan.app.domain.coordinates.ProjectedPosition
import com.lanmevan.app.domain.survey.Solution

import java.util.Locale

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * A lightweight 2D map: surveyed points, a rover position cursor, the staked target,
 * and a measure-to-target line with a distance label.
 *
 * Drawn in survey-grid metres (easting → x, northing → y). Pan by dragging, zoom by pinching
 * or with the +/- buttons. With a base map selected, an imagery pane is shown instead.
 *
 * When [target] is set (staking), the view frames the target↔position pair and draws a live
 * line with the metre label.
 */
@Composable
fun MapScreen(
    ws: WorkspaceViewModel,
    onOpenPoint: (Long) -> Unit,
    target: MapTarget? = null,
    title: String = "Map",
    /** Apply the tab insets (top-level tab). */
    showBottomBar: Boolean = true,
    /**
     * Field point picker: when non-null, tapping the map picks that grid coordinate
     * instead of selecting a point.
     */
    onPickCoordinate: ((easting: Double, northing: Double) -> Unit)? = null,
) {
    // Each flow is collected with lifecycle awareness, so every new emission recomposes the screen
    // and redraws the canvas with fresh data.
    val points by ws.points.collectAsStateWithLifecycle()
    val position by ws.livePosition.collectAsStateWithLifecycle()
    val project by ws.activeProject.collectAsStateWithLifecycle()
    val activeAlignment by ws.imageryAlignment.collectAsStateWithLifecycle()
    val activeDef by ws.activeSystem.collectAsStateWithLifecycle()
    // NaN marks the view as not framed yet; the gesture handlers, the tap handler, the zoom
    // buttons and the Canvas all test cx for NaN and bail out until fitView has written a real
    // centre.
    var cx by remember { mutableDoubleStateOf(Double.NaN) }
    var cy by remember { mutableDoubleStateOf(Double.NaN) }
    // Pixels per grid metre; sx/sy multiply metre offsets by it, and drag deltas are divided by it
    // to get metres.
    var scale by remember { mutableDoubleStateOf(1.0) }
    // Valid only once the canvas has been measured.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    var selectedId by remember { mutableStateOf<Long?>(null) }
    // Keyed on the project id, so switching projects recreates this flag as false and triggers a
    // fresh automatic fit for the new data.
    var hasFit by remember(project?.id) { mutableStateOf(false) }
    // Name of the target that was last framed; comparing it with targetKey re-frames the view when
    // staking switches to another target or ends (null).
    var fittedTarget by remember { mutableStateOf<String?>(null) }
    // Stored as the enum name string so it survives recreation through rememberSaveable; it is
    // resolved back to a BaseMap further down, falling back to NONE for an unknown name.
    var baseMap by rememberSaveable { mutableStateOf(BaseMap.NONE.name) }
    // Imagery requests: counters, so tapping the same button again is a new request.
    var centerReq by remember { mutableStateOf(0) }
    // Read by the imagery pane together with centerReq; only a change of value matters, which is
    // why the buttons increment instead of setting a flag.
    var fitReq by remember { mutableStateOf(0) }
    var imageryNotice by remember { mutableStateOf<String?>(null) }
    // Map Imagery Alignment (screen-identified offset; display-only).
    var measuring by remember { mutableStateOf(false) }
    // Id of the surveyed point chosen as the first half of an offset measurement; the reading is
    // computed once the same feature is tapped on the imagery.
    var measureFirstId by remember { mutableStateOf<Long?>(null) }
    var measureReading by remember { mutableStateOf<MapOffsetReading?>(null) }
    // Several point readings for the consistency diagnosis (translation vs rotation vs scale).
    val readings = remember { mutableStateListOf<MapOffsetReading>() }

    // Only the projected grid part of the live fix is used for drawing and framing; it can be null
    // even when a fix exists, in which case no cursor or measure line is drawn.
    val position2 = position?.projected
    val theme = MaterialTheme.colorScheme
    val textMeasurer = rememberTextMeasurer()
    val surfaceColor = theme.onSurface
    val gridColor = theme.surfaceVariant
    val dotColor = theme.primary
    val lineColor = StatusColors.warn
    // Maps every Solution value to the container colour of its style level once per composition,
    // so the draw loop only looks up a colour per point.
    val solutionColors = Solution.entries.associateWith { solutionStyle(it.level).container }

    // Frame the view only once we know the canvas size and have data, and re-frame when the
    // staking target changes.
    val targetKey = target?.name
    // Runs during composition rather than in an effect: it needs a measured canvas (width above
    // zero) and something to frame, and fires again only when no fit has happened or the target
    // changed. hasFit is set even if fitView returned early, so bad input is not retried on every
    // recomposition.
    if (viewSize.width > 0 && (points.isNotEmpty() || position2 != null || target != null) &&
        (!hasFit || fittedTarget != targetKey)
    ) {
        // fitView is a plain function and cannot assign these delegated locals directly, so it
        // receives one setter lambda per state value.
        fitView(target, position2, points, viewSize, { cx = it }, { cy = it }) { scale = it }
        hasFit = true
        fittedTarget = targetKey
    }

    val rootModifier = Modifier
        .fillMaxSize()
        .let { if (showBottomBar) it.tabInsets() else it }

    // Column layout: header row, rover status line, base-map chips, the map pane taking the
    // remaining height, then an optional selected-point card.
    Column(modifier = rootModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // The Fit button reframes the canvas immediately and bumps fitReq so the imagery pane
            // fits as well. It is enabled only with points or a target, even though fitView would
            // also frame a lone rover position.
            TextButton(
                onClick = {
                    fitView(target, position2, points, viewSize, { cx = it }, { cy = it }) { scale = it }
                    fitReq++ // also asks the imagery pane to fit
                },
                enabled = points.isNotEmpty() || target != null,
            ) { Text("Fit") }
            // Centres the canvas on the rover and bumps centerReq so the imagery pane re-centres
            // too; disabled when there is no projected position.
            TextButton(
                onClick = { centerOnPosition(position2, scale, { cx = it }, { cy = it }) { scale = it }; centerReq++ },
                enabled = position2 != null,
            ) { Text("GPS") }
        }

        // Shown only when no live fix exists at all, not when a fix lacks a projected position.
        if (position == null) {
            Text(
                "Live rover: NO DATA",
                color = theme.secondary,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Base-map (imagery) selector; only maps the default provider supports are offered.
        val selectedBaseMap = BaseMap.entries.find { it.name == baseMap } ?: BaseMap.NONE
        // Scrolls horizontally so any number of base-map chips fit on narrow screens without
        // wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Base map",
                color = theme.secondary,
                style = MaterialTheme.typography.labelMedium,
                softWrap = false,
                maxLines = 1,
            )
            // A chip is offered only for base maps that DefaultMapProvider::supports accepts;
            // tapping one stores its name, which switches the pane below.
            BaseMap.entries.filter(DefaultMapProvider::supports).forEach { map ->
                FilterChip(
                    selected = selectedBaseMap == map,
                    onClick = { baseMap = map.name },
                    label = { Text(map.label, softWrap = false, maxLines = 1) },
                )
            }
        }

        // weight(1f) lets the map pane take whatever height remains after the header rows and
        // before the selected-point card.
        val paneModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .background(theme.surface, RoundedCornerShape(12.dp))

        // Any base map other than NONE shows the imagery pane and the offset-measuring tools; NONE
        // shows the survey canvas in the else branch.
        if (selectedBaseMap != BaseMap.NONE) {
            // ---- Imagery pane; replaced by the survey canvas when the base map is NONE. ----
            Box(modifier = paneModifier, contentAlignment = Alignment.TopStart) {
                // The imagery pane gets the same points and target as the canvas and reports point
                // selections, screen picks and messages back through these callbacks.
                ImageryPane(
                    model = ws,
                    baseMap = selectedBaseMap,
                    points = points,
                    target = target,
                    centerRequest = centerReq,
                    fitRequest = fitReq,
                    onSelect = { id ->
                        selectedId = id
                        if (measuring && id != null) {
                            // Alignment pick: this point will be identified on the imagery.
                            measureFirstId = id
                            // Choosing a new first point discards the previous reading, so the
                            // status prompt moves back to step 2.
                            measureReading = null
                        }
                    },
                    onPickCoordinate = onPickCoordinate,
                    // While measuring, every screen-identified point feeds the diagnosis.
                    onScreenPick = { g ->
                        val first = points.find { it.id == measureFirstId }
                        val def = activeDef
                        if (measuring && first != null && def != null) {
                            // A transformer is built from the active system definition on every
                            // pick, so a changed system is used from the next pick on.
                            val transformer = CoordinateTransformer(def)
                            measureReading = MapOffsetCheck.compute(
                                transformer, first.name,
                                first.projectX, first.projectY, first.projectElevation,
                                g.lat, g.lon,
                            )
                            // compute can yield null, in which case the readings list is left
                            // untouched.
                            measureReading?.let { reading ->
                                // Latest reading per point (re-tapping replaces, never accumulates).
                                readings.removeAll { it.pointName == reading.pointName }
                                readings.add(reading)
                            }
                        }
                    },
                    onMessage = { imageryNotice = it },
                )
            }
            // The last message from the imagery pane stays on screen until the pane reports
            // another one.
            imageryNotice?.let {
                Text(
                    it,
                    color = theme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Toggling the mode in either direction clears the pending first point and the
                // current reading, but keeps the accumulated readings list; only Reset empties it.
                FilterChip(
                    selected = measuring,
                    onClick = {
                        measuring = !measuring
                        measureFirstId = null
                        measureReading = null
                    },
                    label = { Text("Measure offset") },
                )
                // Step prompt driven by the measurement state: nothing when not measuring, then
                // pick a point, then tap the imagery, then an offer to re-measure.
                Text(
                    when {
                        !measuring -> ""
                        measureFirstId == null -> "  1. Tap a surveyed point"
                        measureReading == null -> "  2. Tap the same feature on the imagery"
                        else -> "  Tap again to re-measure"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shows the latest single reading line by line in a monospace font so the figures line
            // up in columns.
            measureReading?.let { r ->
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
                    r.lines().forEach { line ->
                        Text(line, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    }
                    Text(
                        "A consistent ΔE/ΔN at several points is the imagery's own offset; " +
                            "the survey coordinates are not changed.",
                        color = theme.secondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The diagnosis is recomputed from all stored readings on each recomposition while
            // measuring, so it follows every new or replaced reading.
            if (measuring) {
                // Diagnosis from several screen-identified points (MapImageryAlignment).
                val d = MapImageryAlignment.diagnose(readings)
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
                    // Lists every stored reading with its easting and northing offsets, signed to
                    // two decimals; Locale.US keeps a dot as the decimal separator.
                    Text(
                        "${readings.size} point(s) measured: " +
                            readings.joinToString { "${it.pointName} ΔE ${"%+.2f".format(Locale.US, it.dE)} ΔN ${"%+.2f".format(Locale.US, it.dN)}" },
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The summary is skipped when there are no readings, leaving just the count
                    // line and the buttons.
                    if (readings.isNotEmpty()) {
                        Text(
                            "${d.kind.label}. Mean ΔE ${"%+.2f".format(Locale.US, d.meanDE)} m, " +
                                "ΔN ${"%+.2f".format(Locale.US, d.meanDN)} m; spread ${"%.2f".format(Locale.US, d.residualRms)} m " +
                                "(after rotation/scale ${"%.2f".format(Locale.US, d.helmertResidualRms)} m, " +
                                "${"%.3f".format(Locale.US, d.rotationDeg)}°, ${"%.0f".format(Locale.US, d.scalePpm)} ppm)",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Saves the diagnosis mean translation together with the number of
                        // readings as the active alignment; enabled only when the diagnosis says
                        // it can be applied.
                        TextButton(
                            onClick = {
                                ws.setImageryAlignment(
                                    ImageryAlignment(d.meanDE, d.meanDN, readings.size),
                                )
                            },
                            enabled = d.canApply,
                        ) { Text("Apply translation") }
                        // Clears all readings and the current reading, but keeps the chosen first
                        // point, so the next imagery tap measures it again.
                        TextButton(onClick = { readings.clear(); measureReading = null }) {
                            Text("Reset")
                        }
                    }
                }
            }
            Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Describes the alignment currently stored in the view model; Clear appears only
                // when one is set and stores ImageryAlignment.NONE.
                val label = if (activeAlignment.isNone) "Map Imagery Alignment: none"
                else "Map Imagery Alignment: E ${"%+.2f".format(Locale.US, activeAlignment.dE)} m, " +
                    "N ${"%+.2f".format(Locale.US, activeAlignment.dN)} m (from ${activeAlignment.readings} points) - " +
                    "imagery display correction only"
                Text(label, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                if (!activeAlignment.isNone) {
                    TextButton(onClick = { ws.setImageryAlignment(ImageryAlignment.NONE) }) { Text("Clear") }
                }
            }
        } else {
        Box(modifier = paneModifier, contentAlignment = Alignment.TopStart) {
            // Canvas mode: survey data drawn in grid metres around the view centre, with
            // drag/pinch and tap handling layered on through pointerInput.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { viewSize = it }
                    .pointerInput(Unit) {
                        // Pan and pinch zoom act on the view centre; the gesture centroid is
                        // ignored, so pinching always zooms about the middle of the canvas.
                        detectTransformGestures { _, pan, zoom, _ ->
                            // No view yet = no coordinates to move/zoom (guards the blank map).
                            if (cx.isNaN()) return@detectTransformGestures
                            // A non-finite pan must never poison the view.
                            if (pan.x.isFinite() && pan.y.isFinite()) {
                                // Dragging content right moves the centre west: at scale 2 px/m a
                                // 100 px drag right lowers cx by 50 m. Screen y grows downward
                                // while northing grows upward, so a downward drag raises cy.
                                cx -= pan.x / scale
                                cy += pan.y / scale
                            }
                            // The new scale comes from MapSafety.safeScale, given the current
                            // scale and the pinch factor of this gesture step.
                            scale = MapSafety.safeScale(scale, zoom)
                        }
                    }
                    .pointerInput(points, onPickCoordinate) {
                        // This pointerInput is keyed on points and the picker callback, so the
                        // handler restarts with the current list and callback whenever either
                        // changes.
                        detectTapGestures { tap ->
                            if (cx.isNaN()) return@detectTapGestures // no view yet (nothing drawn anyway)
                            val halfW = viewSize.width / 2f
                            val halfH = viewSize.height / 2f
                            // Example: a 1000x800 canvas centred at E 500, N 200 with scale 2,
                            // tapped at (600, 300), picks E 500 + 100/2 = 550 and N 200 - 100/2 =
                            // 150.
                            if (onPickCoordinate != null) {
                                // Picker mode: the tap position IS the picked coordinate.
                                // Inverse of the canvas sx/sy mapping below.
                                onPickCoordinate(
                                    cx + (tap.x - halfW) / scale,
                                    cy - (tap.y - halfH) / scale,
                                )
                                return@detectTapGestures
                            }
                            // Hit-test the surveyed point nearest the tap (within a finger's width).
                            selectedId = points
                                .minByOrNull { p ->
                                    val sx = halfW + ((p.projectX - cx) * scale).toFloat()
                                    val sy = halfH - ((p.projectY - cy) * scale).toFloat()
                                    hypot((sx - tap.x).toDouble(), (sy - tap.y).toDouble()).toFloat()
                                }
                                ?.takeIf { p ->
                                    val sx = halfW + ((p.projectX - cx) * scale).toFloat()
                                    val sy = halfH - ((p.projectY - cy) * scale).toFloat()
                                    hypot((sx - tap.x).toDouble(), (sy - tap.y).toDouble()).toFloat() < 48f
                                }
                                ?.id
                        }
                    },
            ) {
                // Nothing is drawn until a fit has set the centre, so NaN never reaches the
                // coordinate maths below.
                if (cx.isNaN()) return@Canvas // not framed yet: draw nothing

                val halfW = size.width / 2f
                val halfH = size.height / 2f
                // Grid to screen mapping: x = halfW + (E - cx) * scale and y = halfH - (N - cy) *
                // scale, with y negated so north points up; the tap picker applies the inverse.
                fun sx(e: Double) = halfW + ((e - cx) * scale).toFloat()
                fun sy(n: Double) = halfH - ((n - cy) * scale).toFloat() // north up

                // Grid at a "nice" spacing.
                val targetStep = 100.0 / scale
                val pow10 = 10.0.pow(floor(log10(targetStep)))
                val gridStep = listOf(1.0, 2.0, 5.0, 10.0).map { it * pow10 }.minBy { abs(it - targetStep) }
                run {
                    // Begins at the largest multiple of gridStep at or left of the visible west
                    // edge (cx - halfW / scale) and steps east past the east edge; the guard caps
                    // the loop at 200 lines.
                    var g = floor((cx - halfW / scale) / gridStep) * gridStep
                    var guard = 0
                    while (g < cx + halfW / scale && guard++ < 200) {
                        drawLine(gridColor, Offset(sx(g), 0f), Offset(sx(g), size.height), strokeWidth = 1f)
                        g += gridStep
                    }
                }
                run {
                    // Same walk for horizontal lines, from the southern visible edge northward; sy
                    // puts each northing at its screen row.
                    var g = floor((cy - halfH / scale) / gridStep) * gridStep
                    var guard = 0
                    while (g < cy + halfH / scale && guard++ < 200) {
                        drawLine(gridColor, Offset(0f, sy(g)), Offset(size.width, sy(g)), strokeWidth = 1f)
                        g += gridStep
                    }
                }

                // Surveyed points. Names drawn only when zoomed in enough to stay readable.
                val tiny = scale > 0.05
                points.forEach { p ->
                    val x = sx(p.projectX)
                    val y = sy(p.projectY)
                    // Points MapSafety.inView rejects for this canvas size are skipped before any
                    // colour lookup or drawing.
                    if (!MapSafety.inView(x, y, size.width, size.height)) return@forEach
                    // The stored solution is matched to a Solution by enum name; an unknown or
                    // missing value draws the point grey.
                    val color = Solution.entries.find { it.name == p.solution }
                        ?.let { solutionColors[it] } ?: Color.Gray
                    // The selected point gets a larger fill and a thicker outline ring, both in
                    // the surface text colour.
                    val sel = p.id == selectedId
                    drawCircle(color, radius = if (sel) 11f else 7f, center = Offset(x, y))
                    drawCircle(surfaceColor, radius = if (sel) 11f else 7f, center = Offset(x, y),
                        style = Stroke(width = if (sel) 3f else 1.5f))
                    if (tiny) {
                        drawText(textMeasurer, p.name, topLeft = Offset(x + 12f, y - 22f),
                            style = TextStyle(color = surfaceColor, fontSize = 11.sp))
                    }
                }

                // Staking target + measure line.
                if (target != null) {
                    val tx = sx(target.easting)
                    val ty = sy(target.northing)
                    val vw = size.width
                    val vh = size.height
                    if (position2 != null) {
                        val rx = sx(position2.easting)
                        val ry = sy(position2.northing)
                        // Clip the measure line to the viewport.
                        MapSafety.clipLine(rx, ry, tx, ty, vw, vh)?.let {
                            drawLine(lineColor, Offset(it[0], it[1]), Offset(it[2], it[3]), strokeWidth = 3f, cap = StrokeCap.Round)
                        }
                        // The distance label sits at the screen midpoint of the rover-target pair
                        // and is drawn only when that midpoint is in view.
                        val mx = (rx + tx) / 2f
                        val my = (ry + ty) / 2f
                        // Distance is measured in grid metres, not pixels, so the label does not
                        // change with zoom. Example: target (1000, 2000) and rover (1003, 2004)
                        // give 5.000 m.
                        val dist = hypot(target.easting - position2.easting, target.northing - position2.northing)
                        if (MapSafety.inView(mx, my, vw, vh)) drawText(
                            textMeasurer, "%.3f m".format(Locale.US, dist), topLeft = Offset(mx + 8f, my - 24f),
                            style = TextStyle(color = surfaceColor, fontSize = 12.sp),
                        )
                    }
                    // Target marker: a ring, a cross and the target name in the warning colour,
                    // drawn after the points so it sits on top of them.
                    if (MapSafety.inView(tx, ty, vw, vh)) {
                        drawCircle(lineColor, radius = 13f, center = Offset(tx, ty), style = Stroke(width = 3f))
                        drawLine(lineColor, Offset(tx - 20f, ty), Offset(tx + 20f, ty), strokeWidth = 2f)
                        drawLine(lineColor, Offset(tx, ty - 20f), Offset(tx, ty + 20f), strokeWidth = 2f)
                        drawText(textMeasurer, target.name, topLeft = Offset(tx + 16f, ty - 34f),
                            style = TextStyle(color = lineColor, fontSize = 12.sp))
                    }
                }

                // Rover position cursor.
                if (position2 != null) {
                    // The rover cursor is drawn last among the markers, so it stays on top of
                    // points and the target.
                    val rx = sx(position2.easting)
                    val ry = sy(position2.northing)
                    if (MapSafety.inView(rx, ry, size.width, size.height)) {
                        drawCircle(dotColor.copy(alpha = 0.2f), radius = 22f, center = Offset(rx, ry))
                        drawCircle(dotColor, radius = 8f, center = Offset(rx, ry))
                        drawLine(dotColor, Offset(rx - 16f, ry), Offset(rx + 16f, ry), strokeWidth = 2f, cap = StrokeCap.Round)
                        drawLine(dotColor, Offset(rx, ry - 16f), Offset(rx, ry + 16f), strokeWidth = 2f, cap = StrokeCap.Round)
                    }
                }

                // Scale bar (metres) in the bottom-left.
                val barPx = (gridStep * scale).toFloat()
                val barY = size.height - 24f
                drawLine(surfaceColor, Offset(20f, barY), Offset(20f + barPx, barY), strokeWidth = 3f)
                // Spacings of 1000 m and up are shown in whole kilometres, 1 m up to 1000 m in
                // whole metres, and anything below 1 m to two decimals, such as 0.50 m.
                val barLabel = when {
                    gridStep >= 1000 -> "%.0f km".format(Locale.US, gridStep / 1000)
                    gridStep >= 1 -> "%.0f m".format(Locale.US, gridStep)
                    else -> "%.2f m".format(Locale.US, gridStep)
                }
                drawText(textMeasurer, barLabel, topLeft = Offset(20f, barY - 22f),
                    style = TextStyle(color = surfaceColor, fontSize = 11.sp))
            }

            // Placeholder shown only when there are no points, no projected rover position and no
            // target, which are also the cases where the automatic fit cannot run.
            if (points.isEmpty() && position2 == null && target == null) {
                Text(
                    "No points yet. Points you survey appear here.",
                    color = theme.secondary,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
            }

            // Zoom buttons.
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each tap changes the zoom through MapSafety.safeScale by a factor of 1.5 or
                // 1/1.5 about the view centre; the buttons do nothing before the first fit.
                OutlinedButton(onClick = { if (!cx.isNaN()) scale = MapSafety.safeScale(scale, 1.5f) }) { Text("+") }
                OutlinedButton(onClick = { if (!cx.isNaN()) scale = MapSafety.safeScale(scale, 1f / 1.5f) }) { Text("−") }
            }
        }
        } // end else (survey-canvas map)

        // Selected-point card.
        if (selectedId != null) {
            // The card needs the selected id to still exist in the current points, so it
            // disappears if that point leaves the list even though selectedId is not cleared.
            val p = points.find { it.id == selectedId }
            if (p != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(p.name, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "E %.3f  N %.3f  Z %.3f".format(Locale.US, p.projectX, p.projectY, p.projectElevation),
                            color = theme.secondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    OutlinedButton(onClick = { onOpenPoint(p.id) }) { Text("Details") }
                }
            }
        }
    }
}

/**
 * Frame the staking pair (target + position) or, with no target, all survey points and the
 * rover. Requires a measured canvas and finite, non-empty input; spans are clamped to a
 * minimum and the scale to a sane range.
 */
private fun fitView(
    target: MapTarget?,
    position: ProjectedPosition?,
    points: List<SurveyPointEntity>,
    viewSize: IntSize,
    setCx: (Double) -> Unit,
    setCy: (Double) -> Unit,
    setScale: (Double) -> Unit,
) {
    // Both lists are assigned exactly once in either branch, which is why they can be vals
    // declared without a value.
    val xs: List<Double>; val ys: List<Double>
    // While staking, only the target and the rover are framed and the survey points are ignored;
    // with no rover the target alone is centred.
    if (target != null) {
        xs = listOfNotNull(target.easting, position?.easting)
        ys = listOfNotNull(target.northing, position?.northing)
    } else {
        xs = points.map { it.projectX } + listOfNotNull(position?.easting)
        ys = points.map { it.projectY } + listOfNotNull(position?.northing)
    }
    // Nothing to frame, or an unmeasured canvas: the view is left as it was, which keeps cx at NaN
    // if no fit has happened yet.
    if (xs.isEmpty() || viewSize.width == 0) return
    // The check covers every collected coordinate, so one non-finite value skips the whole fit
    // rather than framing around it.
    if (!MapSafety.finite(*(xs + ys).toDoubleArray())) return
    // The centre is the midpoint of the bounding box, written before the scale is validated, so a
    // rejected scale still recentres the view.
    setCx((xs.min() + xs.max()) / 2)
    setCy((ys.min() + ys.max()) / 2)
    // Spans are floored at 2 m when staking and at 10 m otherwise, so a single point or a pair at
    // the same spot does not divide by zero. A lone point in a 1000 px wide view gets 1000 / (10 *
    // 1.4) ≈ 71.4 px/m.
    val minSpan = if (target != null) 2.0 else 10.0
    val spanX = max(xs.max() - xs.min(), minSpan)
    val spanY = max(ys.max() - ys.min(), minSpan)
    // The 1.4 factor leaves a margin around the data, and the tighter axis decides. Example: a 100
    // m by 50 m spread on a 1000x800 canvas gives min(1000/140, 800/70) ≈ 7.14 px/m.
    val scale = min(
        viewSize.width / (spanX * 1.4),
        viewSize.height / (spanY * 1.4),
    )
    // A zero canvas height gives a scale of 0, which is rejected here, so only the centre changes;
    // accepted values are clamped to 0.001 to 5000 px/m.
    if (!(scale.isInfinite() || scale.isNaN() || scale <= 0.0)) {
        setScale(scale.coerceIn(0.001, 5000.0))
    }
}

/** Center on the rover; zooms in only when the view is zoomed far out. */
private fun centerOnPosition(
    position: ProjectedPosition?,
    scale: Double,
    setCx: (Double) -> Unit,
    setCy: (Double) -> Unit,
    setScale: (Double) -> Unit,
) {
    // With no projected position, nothing changes.
    if (position != null) {
        setCx(position.easting); setCy(position.northing)
        // Below 0.2 px/m (over 5 m per pixel) the view jumps to 2 px/m so the area around the
        // rover is readable; at any larger scale the current zoom is kept.
        if (scale < 0.2) {
            setScale(2.0)
        }
    }
}
