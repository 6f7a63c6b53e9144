/*
 * Renders a CAD drawing on a Compose Canvas and turns touch gestures into viewport changes and
 * world-coordinate callbacks. The viewport itself is held by the caller: gestures report each new
 * value through onViewportChange, and the caller passes it back in as viewport for the next frame.
 * The only mutable state kept here is the measured canvas size, which feeds the zoom limits and is
 * also forwarded to the caller. Each frame, drawCadFrame queries the drawing's spatial index for
 * the visible area, batches polylines and dots by color, draws labels up to a per-frame budget,
 * and then overlays the selection. The marker, scale bar and rover are drawn after that, inside
 * the same clip.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevan.app.domain.cad.CadDetail
import com.lanmevan.app.domain.cad.CadDrawing
import com.lanmevan.app.domain.cad.CadEntity
import com.lanmevan.app.domain.cad.CadEntityType
import com.lanmevan.app.domain.cad.CadPoint
import com.lanmevan.app.domain.cad.CadViewport

import java.util.Locale

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow

/**
 * drawCadFrame counts down from this limit, so in a dense view only the first 400 labels reached
 * in index order are drawn in that frame.
 */
private const val MAX_TEXT_PER_FRAME = 400

// AutoCAD Color Index (ACI) approximations for a subset of the index colors.
private val ACI: Map<Int, Color> = mapOf(
    1 to Color(0xFFFF0000),
    2 to Color(0xFFFFFF00),
    3 to Color(0xFF00FF00),
    4 to Color(0xFF00FFFF),
    5 to Color(0xFF0000FF),
    6 to Color(0xFFFF00FF),
    8 to Color(0xFF808080),
    9 to Color(0xFFC0C0C0),
    30 to Color(0xFFFF8000),
    40 to Color(0xFFFFBF00),
    250 to Color(0xFF333333),
    251 to Color(0xFF5B5B5B),
    252 to Color(0xFF848484),
    253 to Color(0xFFADADAD),
    254 to Color(0xFFD6D6D6),
)

/**
 * Pan/zoom CAD canvas.
 *
 * The drawing pass treats all coordinates as untrusted: non-finite or absurd values are
 * skipped, polylines are culled against the viewport, decimated below sub-pixel spacing,
 * and clipped to the canvas.
 */
@Composable
fun CadCanvas(
    drawing: CadDrawing,
    viewport: CadViewport?,
    onViewportChange: (CadViewport) -> Unit,
    onSizeChange: (IntSize) -> Unit,
    isLayerVisible: (String) -> Boolean,
    selectedEntity: CadEntity?,
    roverPoint: CadPoint?,
    onTap: (worldX: Double, worldY: Double) -> Unit,
    onManualPan: () -> Unit,
    modifier: Modifier = Modifier,
    /** Optional marker rendered at a world coordinate. */
    overlayMarker: CadPoint? = null,
    /** When set, single taps go to this screen-coordinate handler instead of [onTap]. */
    onScreenTap: ((CadViewport, Float, Float) -> Unit)? = null,
    onLongPress: ((worldX: Double, worldY: Double) -> Unit)? = null,
) {
    // One measurer serves both the labels and the scale-bar text, and keeps up to 32 recent
    // measurements.
    val measurer = rememberTextMeasurer(cacheSize = 32)
    // Theme colors are read here, during composition, because the DrawScope helpers cannot reach
    // MaterialTheme; the base color also serves as the fallback for unmapped colors.
    val baseColor = MaterialTheme.colorScheme.onSurface
    val gridColor = MaterialTheme.colorScheme.surfaceVariant
    val warnColor = StatusColors.warn
    val accentColor = MaterialTheme.colorScheme.primary
    val surface = MaterialTheme.colorScheme.surface

    // ACI → Compose color, memoized per drawing (unknown indexes fall back to the base color).
    val layerColorCache = remember(drawing, baseColor) {
        // The map is keyed on both drawing and baseColor, so a theme change rebuilds it. When
        // layers share a name, associate keeps the last one.
        drawing.layers.associate { layer -> layer.name to (ACI[layer.colorIndex] ?: baseColor) }
    }

    // This starts at zero, so limits are first computed for a 0×0 canvas and are recomputed once
    // onSizeChanged delivers the real size.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Zoom limits depend on both the drawing's extent and the canvas size; they are recomputed
    // when either changes and are read by every zoom gesture.
    val limits = remember(drawing, size) {
        CadViewport.limitsFor(drawing.extent, size.width.toFloat(), size.height.toFloat())
    }

    // Gesture handlers read the latest viewport, limits and callbacks through
    // rememberUpdatedState, since the pointerInput blocks only restart when their keys change.
    val currentViewport by rememberUpdatedState(viewport)
    val currentLimits by rememberUpdatedState(limits)
    val currentTap by rememberUpdatedState(onTap)
    val currentScreenTap by rememberUpdatedState(onScreenTap)
    val currentLongPress by rememberUpdatedState(onLongPress)
    val currentChange by rememberUpdatedState(onViewportChange)
    val currentPan by rememberUpdatedState(onManualPan)

    Box(
        modifier = modifier
            .background(surface, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag("cad_drawing")
                .onSizeChanged {
                    // The size is stored locally for the limits and also forwarded to the caller.
                    size = it
                    onSizeChange(it)
                }
                .pointerInput(drawing, viewport == null) {
                    // This block restarts only when the drawing changes or the viewport switches
                    // between null and non-null, which is why it reads currentViewport. It fires
                    // on each move of a pan or pinch, with pan given in pixels and zoom as that
                    // step's scale ratio.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val current = currentViewport ?: return@detectTransformGestures
                        // Only total movement above one pixel, measured as |x|+|y|, counts as a
                        // manual pan. For example, a pan of (0.4, 0.5) sums to 0.9 and is ignored,
                        // while (0.8, 0.5) sums to 1.3 and is reported.
                        if (pan != Offset.Zero && (abs(pan.x) + abs(pan.y)) > 1f) {
                            currentPan.invoke()
                        }
                        // The pan is applied before the zoom, so zoomAt pivots at the centroid of
                        // the already-panned view.
                        val panned = current.panByPixels(pan.x, pan.y)
                        // A ratio of exactly 1 is a pure pan and skips zoomAt. Otherwise zoomAt
                        // receives the ratio, the centroid and the current limits.
                        val newVp = if (zoom == 1f) panned
                                    else panned.zoomAt(zoom.toDouble(), centroid.x, centroid.y, currentLimits)
                        // The result is only reported here; it takes effect once the caller passes
                        // it back as viewport.
                        currentChange.invoke(newVp)
                    }
                }
                .pointerInput(drawing, onLongPress == null) {
                    // The key includes whether onLongPress is null because the long-press handler
                    // is chosen once, when the block starts; passing null lets the detector skip
                    // long-press handling. A double tap zooms by 2 at the tap position.
                    detectTapGestures(
                        onDoubleTap = { pos ->
                            currentViewport?.let { current ->
                                currentChange.invoke(current.zoomAt(2.0, pos.x, pos.y, currentLimits))
                            }
                        },
                        onLongPress = onLongPress?.let { _ ->
                            { pos: Offset ->
                                currentViewport?.let { current ->
                                    if (current.isUsable) {
                                        // The press position is converted to world units with the
                                        // viewport that is current at the moment of the press.
                                        currentLongPress?.invoke(current.worldX(pos.x), current.worldY(pos.y))
                                    }
                                }
                                // The explicit Unit gives this lambda the (Offset) -> Unit type,
                                // since the let above yields a nullable value.
                                Unit
                            }
                        },
                        onTap = { pos ->
                            currentViewport?.let { current ->
                                if (current.isUsable) {
                                    // When a screen-tap handler is set, its invoke returns Unit
                                    // rather than null, so the elvis falls through to onTap only
                                    // when currentScreenTap is null.
                                    currentScreenTap?.invoke(current, pos.x, pos.y)
                                        ?: currentTap.invoke(current.worldX(pos.x), current.worldY(pos.y))
                                }
                            }
                        },
                    )
                }
        ) {
            // With no viewport, or an unusable one, nothing is drawn and only the Box background
            // shows.
            val current = viewport ?: return@Canvas
            if (!current.isUsable) return@Canvas

            // Hard clip: nothing ever draws outside the canvas, whatever the cull missed.
            val canvasW = this.size.width
            val canvasH = this.size.height
            clipRect(0f, 0f, canvasW, canvasH, ClipOp.Intersect) {
                drawCadFrame(
                    drawing = drawing,
                    v = current,
                    layerColors = layerColorCache,
                    isLayerVisible = isLayerVisible,
                    selected = selectedEntity,
                    fallback = baseColor,
                    selectionColor = warnColor,
                    measurer = measurer,
                )

                overlayMarker?.let { marker ->
                    val sx = current.screenX(marker.x).toFloat()
                    val sy = current.screenY(marker.y).toFloat()
                    // Inside this lambda, size resolves to the remembered IntSize state, so the
                    // marker is kept only when it is finite and within 48px of that size.
                    if (sx.isFinite() && sy.isFinite() && sx in -48f..(size.width + 48f) && sy in -48f..(size.height + 48f)) {
                        drawCircle(
                            color = warnColor,
                            radius = 14.dp.toPx(),
                            center = Offset(sx, sy),
                            style = Stroke(width = 3.dp.toPx())
                        )
                    }
                }

                // The scale bar and rover are drawn after the entities, so they paint over drawing
                // content; the rover is drawn last of all.
                drawScaleBar(current, baseColor, gridColor, measurer)

                if (roverPoint != null) drawRover(current, roverPoint, accentColor)
            }
        }
    }
}

/**
 * Only labels and partial flushes of oversized batches draw while entities are being gathered.
 * Batched lines and dots draw afterwards, so labels end up beneath them.
 */
private fun DrawScope.drawCadFrame(
    drawing: CadDrawing,
    v: CadViewport,
    layerColors: Map<String, Color>,
    isLayerVisible: (String) -> Boolean,
    selected: CadEntity?,
    fallback: Color,
    selectionColor: Color,
    measurer: TextMeasurer,
) {
    // This world-space area is requested with 48f and is used both for the index query and for the
    // per-entity bounds test.
    val worldView = v.visibleBounds(48f)

    // Visible polylines are batched by color into flat segment lists, drawn once per
    // color at the end of the frame. Segments are clipped to the frame first.
    val paths = HashMap<Color, MutableList<Float>>(8) // flattened segment list per color
    // Each list holds flat x,y pairs for one color, collected from sub-pixel entities and nodes
    // and drawn as 3px circles after the lines.
    val dots = HashMap<Color, MutableList<Float>>(4)
    var textBudget = MAX_TEXT_PER_FRAME

    // The index only narrows the candidates. Any idx outside entities is skipped by getOrNull, and
    // each entity's own bounds are tested again below.
    for (idx in drawing.index.query(worldView)) {
        val e = drawing.entities.getOrNull(idx) ?: continue
        if (!isLayerVisible(e.layer)) continue
        if (!e.bounds.intersects(worldView)) continue

        val color = colorFor(e, layerColors, fallback)
        // Worked example: bounds of 0.5 × 0.3 units at scale 4 give 2.0 × 1.2 px. The width is not
        // below 2, so the entity is drawn in full.
        val pxW = e.bounds.width * v.scale
        val pxH = e.bounds.height * v.scale

        // Sub-pixel entities collapse into a single mark.
        if (e.paths.isNotEmpty() && pxW < 2.0 && pxH < 2.0) {
            // Only entities that have paths collapse here, into one dot at their bounds center.
            // Pathless nodes and labels go on to their own branches.
            val list = dots.getOrPut(color) { ArrayList(64) }
            list += v.screenX(e.bounds.centerX).toFloat()
            list += v.screenY(e.bounds.centerY).toFloat()
            continue
        }

        // Node becomes a dot at its position, Label is drawn as text right away, and any other
        // detail contributes its paths to the color batch.
        when (val detail = e.detail) {
            is CadDetail.Node -> {
                val list = dots.getOrPut(color) { ArrayList(64) }
                list += v.screenX(detail.position.x).toFloat()
                list += v.screenY(detail.position.y).toFloat()
            }
            is CadDetail.Label -> {
                // Example: a height of 2.5 units at scale 3 is 7.5px, so the label is drawn.
                // Labels under 7px are skipped, as is every label once the budget reaches zero.
                val heightPx = detail.heightUnits * v.scale
                if (heightPx >= 7.0 && textBudget > 0) {
                    drawCadText(detail, v, color, measurer, heightPx)
                    textBudget--
                }
            }
            else -> {
                // Segments of one color accumulate across entities. Whenever the list reaches 8192
                // floats, the flush draws it and appendSegments clears it, so the final loop draws
                // only what remains.
                val list = paths.getOrPut(color) { ArrayList(256) }
                for (path in e.paths) appendSegments(path, v, list) { flush ->
                    // Partial flush so one enormous polyline cannot produce an
                    // unbounded allocation.
                    drawSegments(flush, color, width = 1.4f)
                }
            }
        }
    }

    // Remaining segments are drawn one color at a time; HashMap iteration order decides which
    // color lands on top.
    for ((color, segments) in paths) drawSegments(segments, color, 1.4f)
    for ((color, points) in dots) {
        var i = 0
        // The i + 1 check stops at a trailing unpaired value.
        while (i + 1 < points.size) {
            drawCircle(color, radius = 3f, center = Offset(points[i], points[i + 1]))
            i += 2
        }
    }

    // Selection is drawn on top and thicker.
    if (selected != null && isLayerVisible(selected.layer) && selected.bounds.intersects(worldView)) {
        // The selection is redrawn from its own paths at 3.5px, separately from the batches above.
        // It is skipped when its layer is hidden or it lies outside the visible area.
        val selectionSegments = ArrayList<Float>(64)
        for (path in selected.paths) {
            appendSegments(path, v, selectionSegments) { flush ->
                drawSegments(flush, selectionColor, width = 3.5f)
            }
        }
        if (selectionSegments.isNotEmpty()) {
            drawSegments(selectionSegments, selectionColor, 3.5f)
        }
        // Nodes and labels also get a ring at their position, which marks them even where they
        // have no path segments.
        when (val detail = selected.detail) {
            is CadDetail.Node -> drawSelectionMarker(v, detail.position, selectionColor)
            is CadDetail.Label -> drawSelectionMarker(v, detail.position, selectionColor)
            else -> {}
        }
        // A 1.5px outline of the selection's bounding box, drawn only when the bounds are
        // usable, fully inside the visible area and larger than a few pixels.
        val b = selected.bounds
        // Example: 3 × 1 units at scale 4 gives 12 × 4 px, which passes because one side exceeds
        // 8.
        val boxW = b.width * v.scale
        val boxH = b.height * v.scale
        if (b.isUsable && b.minX >= worldView.minX && b.maxX <= worldView.maxX &&
            b.minY >= worldView.minY && b.maxY <= worldView.maxY &&
            (boxW > 8.0 || boxH > 8.0)
        ) {
            val left = v.screenX(b.minX).toFloat()
            val right = v.screenX(b.maxX).toFloat()
            // Top uses maxY and bottom uses minY because the y mapping flips world up to screen
            // up.
            val top = v.screenY(b.maxY).toFloat()
            val bottom = v.screenY(b.minY).toFloat()
            // The rectangle is padded by 6px on each side, which is why 12 is added to each
            // dimension.
            drawRect(
                color = selectionColor.copy(alpha = 0.5f),
                topLeft = Offset(left - 6f, top - 6f),
                size = Size((right - left) + 12f, (bottom - top) + 12f),
                style = Stroke(width = 1.5f),
            )
        }
    }
}

private fun colorFor(e: CadEntity, layerColors: Map<String, Color>, fallback: Color): Color {
    return when {
        // Indexes 0 and 256 take the layer color. Any other index tries the ACI table, then the
        // layer color, then the fallback, so an index missing from the table, such as 100, takes
        // its layer's color.
        e.colorIndex == 256 || e.colorIndex == 0 -> layerColors[e.layer] ?: fallback
        else -> ACI[e.colorIndex] ?: layerColors[e.layer] ?: fallback
    }
}

/**
 * Appends clipped, decimated segments of one world-space path to [out] as flat
 * screen-coordinate quads (x1,y1,x2,y2,...). Points within ~0.7px of the previous kept
 * point are dropped (except the last one); segments fully outside the frame are rejected
 * by [CadViewport.clippedSegment].
 */
private inline fun appendSegments(
    path: DoubleArray,
    v: CadViewport,
    out: MutableList<Float>,
    flush: (List<Float>) -> Unit,
) {
    // Paths are flat x,y pairs, and fewer than four values make no segment.
    if (path.size < 4) return
    // One scratch array is reused for every segment of this path. A null result from
    // clippedSegment means the segment is rejected and skipped.
    val clipped = FloatArray(4)
    var lastX = path[0]
    var lastY = path[1]
    var i = 2
    // lastX and lastY hold the previous kept point, not the previous point in the array.
    while (i + 1 < path.size) {
        val isLast = i + 2 >= path.size
        // Nearness is measured per axis in pixels. At scale 10, a step of 0.05 units is 0.5px and
        // is dropped, while a step of 0.08 units is 0.8px and is kept.
        val nearPrevious = abs((path[i] - lastX) * v.scale) < 0.7 &&
            abs((path[i + 1] - lastY) * v.scale) < 0.7
        // The last point is connected even when it is near, so the path's endpoint is not lost to
        // decimation.
        if (!nearPrevious || isLast) {
            v.clippedSegment(lastX, lastY, path[i], path[i + 1], clipped)?.let { seg ->
                if (out.size >= 8192) {
                    // Partial flush keeps both memory and the per-draw segment count bounded.
                    flush(out)
                    // The check runs before adding, so a flush happens once the list holds 8192
                    // floats, which is 2048 segments. Clearing afterwards stops the caller's final
                    // pass from drawing them again.
                    out.clear()
                }
                for (value in seg) out += value
            }
            // The reference point moves only when a point is kept, so many tiny steps add up until
            // together they pass the threshold.
            lastX = path[i]
            lastY = path[i + 1]
        }
        i += 2
    }
}

/**
 * Floats are read in groups of four. A group with any non-finite value is skipped, and a trailing
 * incomplete group is ignored.
 */
private fun DrawScope.drawSegments(points: List<Float>, color: Color, width: Float) {
    var i = 0
    while (i + 3 < points.size) {
        if (points[i].isFinite() && points[i + 1].isFinite() &&
            points[i + 2].isFinite() && points[i + 3].isFinite()
        ) {
            drawLine(
                color = color,
                start = Offset(points[i], points[i + 1]),
                end = Offset(points[i + 2], points[i + 3]),
                strokeWidth = width,
            )
        }
        i += 4
    }
}

private fun DrawScope.drawCadText(
    d: CadDetail.Label,
    v: CadViewport,
    color: Color,
    measurer: TextMeasurer,
    heightPx: Double,
) {
    // The world-to-screen mapping is written out in Double so it can be checked before conversion.
    // Example: centerX 100, scale 2 and widthPx 800 put x = 110 at 420.
    val sx = (d.position.x - v.centerX) * v.scale + v.widthPx / 2.0
    val sy = v.heightPx / 2.0 - (d.position.y - v.centerY) * v.scale
    // Untrusted CAD text can be non-finite or absurd, so require finite, bounded inputs
    // before any text measurement.
    if (!sx.isFinite() || !sy.isFinite() || !heightPx.isFinite() || !d.rotationDeg.isFinite() ||
        sx < -8192.0 || sx > size.width + 8192.0 || sy < -8192.0 || sy > size.height + 8192.0
    ) return
    // Font size is clamped to 7..400px, so a 1000px label is drawn at 400px.
    val fontPx = heightPx.coerceIn(7.0, 400.0).toFloat()
    // Only the first line is drawn, cut to at most 80 characters.
    val firstLine = d.content.lineSequence().firstOrNull()?.take(80) ?: return
    val measured = measurer.measure(
        text = firstLine,
        style = TextStyle(color = color, fontSize = fontPx.toSp()),
        softWrap = false,
        overflow = TextOverflow.Clip,
        maxLines = 1,
        // Bounded constraints keep the measured text size limited.
        constraints = Constraints(maxWidth = 4096, maxHeight = 1024),
    )
    val anchor = Offset(sx.toFloat(), sy.toFloat())
    // Screen y points down, so the angle is negated to keep the rotation direction seen in world
    // space; % keeps it within ±360, so 450° becomes -90.
    val angle = (-(d.rotationDeg % 360.0)).toFloat()
    // Rotate around the anchor point so text keeps its baseline position.
    rotate(degrees = angle, pivot = anchor) {
        // The top-left is placed one font height above the anchor, which sets the text just above
        // the anchor point.
        drawText(measured, color, topLeft = Offset(anchor.x, anchor.y - fontPx))
    }
}

private fun DrawScope.drawSelectionMarker(v: CadViewport, point: CadPoint, color: Color) {
    val sx = v.screenX(point.x).toFloat()
    val sy = v.screenY(point.y).toFloat()
    // The 10px selection ring is drawn only when its center is finite and within 16px of the
    // canvas.
    if (sx.isFinite() && sy.isFinite() && sx >= -16f && sx <= size.width + 16f &&
        sy >= -16f && sy <= size.height + 16f) {
        drawCircle(color, radius = 10f, center = Offset(sx, sy), style = Stroke(width = 3f))
    }
}

private fun DrawScope.drawRover(v: CadViewport, p: CadPoint, color: Color) {
    val sx = v.screenX(p.x).toFloat()
    val sy = v.screenY(p.y).toFloat()
    // The rover is skipped when its center is non-finite or more than 50px outside the canvas.
    // Otherwise it draws a faint 26px halo, a 9px dot and a 36px crosshair.
    if (!sx.isFinite() || !sy.isFinite() || sx < -50f || sy < -50f ||
        sx > size.width + 50f || sy > size.height + 50f) return
    drawCircle(color.copy(alpha = 0.18f), radius = 26f, center = Offset(sx, sy))
    drawCircle(color, radius = 9f, center = Offset(sx, sy))
    drawLine(color, Offset(sx - 18f, sy), Offset(sx + 18f, sy), strokeWidth = 2f, cap = StrokeCap.Round)
    drawLine(color, Offset(sx, sy - 18f), Offset(sx, sy + 18f), strokeWidth = 2f, cap = StrokeCap.Round)
}

private fun DrawScope.drawScaleBar(
    v: CadViewport,
    textColor: Color,
    barColor: Color,
    measurer: TextMeasurer,
) {
    if (v.scale <= 0.0 || !v.scale.isFinite()) return
    val targetPx = 120.0
    // This is the world length of a 120px bar; for example, scale 0.5 gives 240 units.
    val rawWorld = targetPx / v.scale
    if (!rawWorld.isFinite() || rawWorld <= 0.0) return
    // Snap to a 1-2-5 ladder so the label reads as a round units value.
    val magnitude = 10.0.pow(floor(log10(rawWorld)))
    // For 240, magnitude is 100 and the candidates are 100, 200, 500 and 1000. The closest is 200,
    // which is drawn as 100px at scale 0.5.
    val world = listOf(1.0, 2.0, 5.0, 10.0).map { it * magnitude }.minByOrNull { kotlin.math.abs(it - rawWorld) } ?: magnitude
    val barPx = (world * v.scale).toFloat()
    // A bar shorter than 8px or wider than the canvas is not drawn.
    if (!barPx.isFinite() || barPx < 8f || barPx > size.width) return
    // The bar sits 18px from the left edge and 34px above the bottom, with its label just below
    // it.
    val origin = Offset(18f, size.height - 34f)
    drawLine(textColor, origin, Offset(origin.x + barPx, origin.y), strokeWidth = 3f)
    drawLine(textColor, Offset(origin.x, origin.y - 5f), Offset(origin.x, origin.y + 5f), strokeWidth = 2f)
    drawLine(textColor, Offset(origin.x + barPx, origin.y - 5f), Offset(origin.x + barPx, origin.y + 5f), strokeWidth = 2f)
    // Values of 1 and above show whole units; smaller values show three decimals. Locale.US keeps
    // the decimal mark a point.
    val label = if (world >= 1.0) "%.0f units".format(Locale.US, world)
                else "%.3f units".format(Locale.US, world)
    val measured = measurer.measure(
        text = label,
        style = TextStyle(color = textColor, fontSize = 11.sp),
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = 512, maxHeight = 256),
    )
    drawText(
        measured,
        textColor,
        topLeft = Offset(origin.x, origin.y + 4f),
    )
}

/**
 * This is the straight-line distance in world units; hypot avoids overflow in the intermediate
 * squares.
 */
fun distanceBetween(a: CadPoint, b: CadPoint): Double = hypot(b.x - a.x, b.y - a.y)

/**
 * Only POINT returns true.
 */
fun CadEntityType.isPointLike(): Boolean = this == CadEntityType.POINT
