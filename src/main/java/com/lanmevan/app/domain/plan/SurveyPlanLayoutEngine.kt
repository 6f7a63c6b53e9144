/*
 * Builds one survey-plan sheet as an ordered list of shapes in page millimetres, then wraps it
 * with the legs, area, scale, warnings and an SVG preview. The title block grows down from the top
 * of the inner frame and the footer grows up from its bottom. The optional coordinate table sits
 * just above the footer, and the band left between them becomes the drawing area. The scale is
 * chosen only after that band is known, so the title's scale line is written as a placeholder and
 * patched by index later. Column widths and note wrapping use PlanPdfWriter.textWidth, so measured
 * text matches the PDF fonts.
 */
package com.lanmevan.app.domain.plan

import com.lanmevan.app.domain.cogo.AreaResult
import com.lanmevan.app.domain.cogo.CogoMath
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.cogo.CogoResult
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Lays out a survey-plan sheet: frame, title block, the boundary drawn to scale in the drawing
 * area with its beacons, labels, bearings and distances, north arrow, coordinate tie, optional
 * coordinate table and street, and the footer. All positions are page millimetres, origin at the
 * top-left corner, y down; text is placed by its vertical centre.
 */
object SurveyPlanLayoutEngine {

    /** Scales offered for manual choice, 1:N. */
    val MANUAL_SCALES: List<Int> = listOf(100, 200, 250, 500, 1000, 1250, 2000, 2500, 5000, 10000)

    /** Scale shown while there is nothing to fit. */
    private const val DEFAULT_SCALE = 500

    /** "Round" scale steps within each power of ten. */
    private val SCALE_STEPS = listOf(1.0, 1.25, 2.0, 2.5, 5.0)

    fun layout(spec: PlanSpec, points: List<PlanPoint>): SurveyPlanLayout {
        val (pageW, pageH) = pageSize(spec)
        // Text and margins grow with the paper: A4 is the unit.
        val f = (min(pageW, pageH) / 210.0).coerceIn(0.6, 4.0)
        // Shapes are appended in paint order, and the SVG writer emits them in list order, so
        // later shapes draw over earlier ones.
        val shapes = ArrayList<PlanShape>()
        // Collects non-fatal messages from areaOf and from the scale fit check; an error message
        // goes to the separate error field instead.
        val warnings = ArrayList<String>()

        // ── Frame ──
        val m = 8.0 * f
        // The outer frame is inset by m, which is 8 mm on A4 where f is 1; on A3 (short side 297)
        // f is about 1.414 and m about 11.3 mm. Line widths are fixed millimetres and are not
        // scaled by f.
        shapes += PlanShape.Rect(m, m, pageW - 2 * m, pageH - 2 * m, 0.6, PlanColors.BLUE)
        // The inner frame sits 1.5f inside the outer one, and inL, inT, inR and inB bound every
        // later shape.
        val inL = m + 1.5 * f
        val inT = m + 1.5 * f
        val inR = pageW - m - 1.5 * f
        val inB = pageH - m - 1.5 * f
        shapes += PlanShape.Rect(inL, inT, inR - inL, inB - inT, 0.25, PlanColors.BLUE)

        // The first matching case wins. Any message here empties the point list, but the frame,
        // title and footer are still laid out.
        val error = when {
            points.size < 2 -> "Select at least two points to build the plan."
            points.any { !it.easting.isFinite() || !it.northing.isFinite() } -> "A selected point has no valid coordinates."
            points.all { it.easting == points[0].easting && it.northing == points[0].northing } ->
                "The selected points all lie at one place."
            else -> null
        }
        // With an error, pts is empty, so there are no legs, no area, no beacons and the default
        // scale.
        val pts = if (error == null) points else emptyList()
        // Closing needs at least three points; two points give one open leg even when
        // closeBoundary is set.
        val closed = spec.closeBoundary && pts.size >= 3
        val legs = legsOf(pts, closed)
        // An area exists only for a closed ring and is null when CogoMath rejects the points.
        val area = if (closed) areaOf(pts, warnings) else null

        // ── Title block ──
        var y = inT + 4.0 * f
        // Each title line advances y by 0.8 size, places the text's centre there, and advances
        // again. For a heading of size 5 at f = 1, the centre lands 4 mm below the running y and
        // the next line starts 8 mm below it. Blank text leaves no gap.
        fun titleLine(text: String, size: Double, bold: Boolean) {
            if (text.isBlank()) return
            val sz = size * f
            y += sz * 0.8
            shapes += PlanShape.Text((inL + inR) / 2, y, text.trim(), sz, anchor = PlanShape.Anchor.CENTER, bold = bold, color = PlanColors.DARK_BLUE)
            y += sz * 0.8
        }
        titleLine(spec.heading.uppercase(Locale.US), 5.0, true)
        // When both parts are blank, the joined text is a single space, which is blank, so no line
        // appears.
        titleLine("${spec.saidToBelongTo} ${spec.client}".uppercase(Locale.US), 4.0, true)
        // Blank parts are filtered out before joining, so no stray commas appear.
        titleLine(listOf(spec.address, spec.street).filter { it.isNotBlank() }.joinToString(", ").uppercase(Locale.US), 3.2, false)
        titleLine(listOf(spec.lga, spec.state, spec.country).filter { it.isNotBlank() }.joinToString(", ").uppercase(Locale.US), 3.2, false)
        area?.let { titleLine("AREA = ${spec.areaUnit.format(it.areaM2)}", 3.5, true) }
        // Recorded before the placeholder is added, because titleLine appends exactly one Text for
        // non-blank input. The patch below needs a Text to still be at this index.
        val scaleLineIndex = shapes.size
        titleLine("SCALE 1 : 0", 3.5, true) // replaced below once the scale is known
        y += 2.0 * f
        // This rule separates the title block from the drawing, and its y becomes the drawing
        // area's top edge.
        shapes += PlanShape.Line(inL, y, inR, y, 0.25, color = PlanColors.BLUE)
        val drawTop = y

        // ── Footer, bottom up ──
        var yb = inB - 2.0 * f
        val footSize = 2.8 * f
        // Each footer line consumes 1.7 footSize even when both sides are blank. The left text is
        // indented 3f and the right text is END-anchored 3f inside the frame.
        fun footLine(left: String, right: String) {
            yb -= footSize * 0.8
            if (left.isNotBlank()) shapes += PlanShape.Text(inL + 3 * f, yb, left, footSize, color = PlanColors.DARK_BLUE)
            if (right.isNotBlank()) shapes += PlanShape.Text(inR - 3 * f, yb, right, footSize, anchor = PlanShape.Anchor.END, color = PlanColors.DARK_BLUE)
            yb -= footSize * 0.9
        }
        // The first call produces the lowest line, so plan number and branding sit at the very
        // bottom.
        footLine(spec.planNumber.takeIf { it.isNotBlank() }?.let { "PLAN NO. $it" }.orEmpty(), spec.branding)
        footLine(spec.surveyor.takeIf { it.isNotBlank() }?.let { "SURVEYED BY: $it" }.orEmpty(), spec.date.takeIf { it.isNotBlank() }?.let { "DATE: $it" }.orEmpty())
        if (spec.origin.isNotBlank()) footLine("ORIGIN: ${spec.origin}", "")
        // Wrapped lines are placed in reverse because the footer fills upwards, which keeps the
        // note reading top to bottom. The width subtracts the two 3f indents.
        wrap(spec.notes, inR - inL - 6 * f, footSize).asReversed().forEach { footLine(it, "") }
        yb -= 1.0 * f
        // yb now marks this separator, which is the ceiling of the footer.
        shapes += PlanShape.Line(inL, yb, inR, yb, 0.25, color = PlanColors.BLUE)

        // ── Coordinate table, above the footer ──
        val labels = pts.mapIndexed { i, p -> if (spec.pointLabel == PointLabelMode.NUMBER) "${i + 1}" else p.name }
        if (spec.showCoordinateTable && pts.isNotEmpty()) {
            // The table's bottom sits 2f above the separator, and the returned value moves yb
            // above the table.
            yb = coordinateTable(shapes, pts, labels, inL + 3 * f, yb - 2 * f, f)
        }
        val drawBottom = yb

        // ── Drawing area and scale ──
        val pad = 10.0 * f
        // The drawing area is inset by pad on every side. Width and height are floored at 1 mm so
        // the fit division stays finite when the title and footer overlap.
        val area4 = listOf(inL + pad, drawTop + pad, (inR - inL - 2 * pad).coerceAtLeast(1.0), (drawBottom - drawTop - 2 * pad).coerceAtLeast(1.0))
        val (ax, ay, aw, ah) = area4
        // These are the bounding-box extents in metres; with no points all four are 0.
        val minE = pts.minOfOrNull { it.easting } ?: 0.0
        val maxE = pts.maxOfOrNull { it.easting } ?: 0.0
        val minN = pts.minOfOrNull { it.northing } ?: 0.0
        val maxN = pts.maxOfOrNull { it.northing } ?: 0.0
        val dx = maxE - minE
        val dy = maxN - minN
        // Example: aw 170 mm, ah 200 mm, dx 400 m and dy 300 m give fit = min(0.425, 0.667) =
        // 0.425 mm per metre. 1000 / 0.425 ≈ 2352.9, which rounds up to 1:2500. A zero extent in
        // one direction leaves only the other to decide.
        val recommended = if (pts.isEmpty()) DEFAULT_SCALE else {
            // The largest drawing (mm per metre) that still fits both ways, then the next round
            // scale at or below it.
            val fit = min(if (dx > 0) aw / dx else Double.MAX_VALUE, if (dy > 0) ah / dy else Double.MAX_VALUE)
            roundScale(1000.0 / fit)
        }
        // A manual scale is only floored at 1 and is not checked against MANUAL_SCALES.
        val scale = if (spec.scaleMode == ScaleMode.MANUAL) spec.manualScale.coerceAtLeast(1) else recommended
        val mmPerMetre = 1000.0 / scale
        // Because roundScale never returns less than the needed denominator, the recommended scale
        // passes this check within its small tolerances.
        val fits = dx * mmPerMetre <= aw + 1e-6 && dy * mmPerMetre <= ah + 1e-6
        if (!fits) warnings += "At 1:$scale the boundary does not fit the drawing area; 1:$recommended fits."
        (shapes[scaleLineIndex] as PlanShape.Text).let { shapes[scaleLineIndex] = it.copy(text = "SCALE 1 : $scale") }

        // The bounding-box centre in metres maps to the drawing-area centre. Northing is
        // subtracted because page y runs down: a point 10 m east and 5 m north of centre at 1:500
        // lands at (cx + 20, cy − 10).
        val cx = ax + aw / 2
        val cy = ay + ah / 2
        val eC = (minE + maxE) / 2
        val nC = (minN + maxN) / 2
        val pos = pts.map { Pair(cx + (it.easting - eC) * mmPerMetre, cy - (it.northing - nC) * mmPerMetre) }
        // This is the mean of the beacon positions, not the box centre. Labels, the tie and the
        // street side are pushed away from it.
        val centre = if (pos.isEmpty()) Pair(cx, cy) else Pair(pos.sumOf { it.first } / pos.size, pos.sumOf { it.second } / pos.size)

        // ── Street along a boundary leg ──
        spec.frontageLeg?.takeIf { it in legs.indices }?.let { i ->
            street(shapes, pos[i], pos[(i + 1) % pos.size], centre, spec, mmPerMetre, f)
        }

        // ── Boundary, beacons and labels ──
        val legCount = legs.size
        // pos and legs are both indexed from pts; the modulo lets the last leg of a closed ring
        // return to pos[0].
        for (i in 0 until legCount) {
            val (x1, y1) = pos[i]
            val (x2, y2) = pos[(i + 1) % pos.size]
            shapes += PlanShape.Line(x1, y1, x2, y2, 0.5, color = PlanColors.PARCEL_RED)
        }
        pos.forEachIndexed { i, (px, py) ->
            shapes += PlanShape.Circle(px, py, 0.9 * f, 0.3, color = PlanColors.RED)
            if (spec.showPointLabels) {
                // The label sits 3.5f outward from the beacon, along the direction away from the
                // centre.
                val (ux, uy) = away(px, py, centre)
                shapes += PlanShape.Text(px + ux * 3.5 * f, py + uy * 3.5 * f, labels[i], 3.0 * f, anchor = PlanShape.Anchor.CENTER, bold = true, color = PlanColors.RED)
            }
        }

        // ── Bearings and distances along each leg ──
        if (spec.showBearingDistance) {
            // Leg i runs from pos[i] to the next position, matching legsOf.
            legs.forEachIndexed { i, leg ->
                val (x1, y1) = pos[i]
                val (x2, y2) = pos[(i + 1) % pos.size]
                // This page angle lies in −180..180 with y down. Folding it into −90..90 means a
                // leg drawn right to left (180°) gets text at 0°, reading left to right.
                var angle = Math.toDegrees(atan2(y2 - y1, x2 - x1))
                // Keep text upright: turn it half round when it would read downwards.
                if (angle > 90.0) angle -= 180.0
                if (angle < -90.0) angle += 180.0
                val rad = Math.toRadians(angle)
                // Unit normal pointing to the text's "below" side.
                val nx = -sin(rad)
                val ny = cos(rad)
                val mx = (x1 + x2) / 2
                val my = (y1 + y2) / 2
                val off = 2.2 * f
                shapes += PlanShape.Text(mx - nx * off, my - ny * off, "${leg.degreesText} ${leg.minutesText}", 2.5 * f, angle, PlanShape.Anchor.CENTER, color = PlanColors.BLUE)
                shapes += PlanShape.Text(mx + nx * off, my + ny * off, leg.distanceText, 2.5 * f, angle, PlanShape.Anchor.CENTER, color = PlanColors.BLUE)
            }
        }

        // ── North arrow, top right of the drawing area ──
        if (spec.showNorthArrow) {
            // The arrow points straight up the page, because positions map northing directly to
            // page up with no rotation.
            val nx = ax + aw - 4 * f
            val tip = ay + 4 * f
            val base = tip + 16 * f
            shapes += PlanShape.Line(nx, base, nx, tip, 0.4, color = PlanColors.DARK_BLUE)
            // The four vertices form a tip, left barb, notch and right barb, giving a notched
            // arrowhead filled in the line's colour.
            shapes += PlanShape.Polygon(listOf(Pair(nx, tip), Pair(nx - 1.8 * f, tip + 5 * f), Pair(nx, tip + 3.8 * f), Pair(nx + 1.8 * f, tip + 5 * f)), true, PlanColors.DARK_BLUE)
            shapes += PlanShape.Text(nx, tip - 3 * f, "N", 4.0 * f, anchor = PlanShape.Anchor.CENTER, bold = true, color = PlanColors.DARK_BLUE)
        }

        // ── Coordinate tie at one beacon ──
        if (spec.showCoordinateTie && pts.isNotEmpty()) {
            // An out-of-range index is clamped to the first or last beacon.
            val i = spec.tiePointIndex.coerceIn(0, pts.lastIndex)
            val (px, py) = pos[i]
            val (ux, uy) = away(px, py, centre)
            val tx = px + ux * 12 * f
            val ty = py + uy * 12 * f
            shapes += PlanShape.Line(px, py, tx, ty, 0.2, dashed = true, color = PlanColors.DARK_BLUE)
            // When the tie runs rightwards, the text is START-anchored just right of its end;
            // otherwise it is END-anchored just left. The easting goes 1.6f above the end and the
            // northing 1.6f below.
            val anchor = if (ux >= 0) PlanShape.Anchor.START else PlanShape.Anchor.END
            val gap = if (ux >= 0) 1.0 * f else -1.0 * f
            shapes += PlanShape.Text(tx + gap, ty - 1.6 * f, String.format(Locale.US, "%.3f mE", pts[i].easting), 2.4 * f, anchor = anchor, color = PlanColors.DARK_BLUE)
            shapes += PlanShape.Text(tx + gap, ty + 1.6 * f, String.format(Locale.US, "%.3f mN", pts[i].northing), 2.4 * f, anchor = anchor, color = PlanColors.DARK_BLUE)
        }

        val positions = LinkedHashMap<String, Pair<Double, Double>>()
        // Points keyed by name: a repeated name keeps its first insertion slot but takes the later
        // position.
        pts.forEachIndexed { i, p -> positions[p.name] = pos[i] }
        return SurveyPlanLayout(
            pageWidthMm = pageW,
            pageHeightMm = pageH,
            shapes = shapes,
            legs = legs,
            area = area,
            scaleDenominator = scale,
            recommendedScale = recommended,
            mmPerMetre = mmPerMetre,
            fits = fits,
            warnings = warnings,
            pointPositions = positions,
            drawingArea = area4,
            svgText = if (error == null) svg(pageW, pageH, shapes) else null,
            error = error,
        )
    }

    /** Paper size in mm after orientation: landscape puts the long side across. */
    private fun pageSize(spec: PlanSpec): Pair<Double, Double> {
        // Custom sizes are also reoriented. For example, A4 at 210 by 297 in landscape becomes
        // (297, 210).
        val (w, h) = if (spec.paper == PaperSize.CUSTOM) Pair(spec.customWidthMm, spec.customHeightMm)
        else Pair(spec.paper.widthMm, spec.paper.heightMm)
        val short = min(w, h)
        val long = max(w, h)
        return if (spec.orientation == PageOrientation.LANDSCAPE) Pair(long, short) else Pair(short, long)
    }

    private fun legsOf(pts: List<PlanPoint>, closed: Boolean): List<PlanLeg> {
        // An open line has n − 1 legs, floored at 0 for an empty list. A closed ring has n legs.
        val count = if (closed) pts.size else (pts.size - 1).coerceAtLeast(0)
        return (0 until count).map { i ->
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            // The azimuth comes from CogoMath using easting and northing differences, and the
            // distance is the plain grid distance in metres.
            PlanLeg(a.name, b.name, CogoMath.azimuthOf(b.easting - a.easting, b.northing - a.northing), hypot(b.easting - a.easting, b.northing - a.northing))
        }
    }

    /**
     * CogoMath's error reason becomes a warning and a null area, which also drops the AREA title
     * line. A self-intersecting result keeps its area but adds a warning.
     */
    private fun areaOf(pts: List<PlanPoint>, warnings: MutableList<String>): AreaResult? =
        when (val r = CogoMath.area(pts.map { CogoPoint(it.easting, it.northing, name = it.name) })) {
            is CogoResult.Ok -> r.value.also {
                if (it.selfIntersecting) warnings += "The boundary crosses itself; the area shown is not the area it appears to enclose."
            }
            is CogoResult.Err -> { warnings += r.reason; null }
        }

    /** The smallest whole-number round scale (1, 1.25, 2, 2.5 or 5 times a power of ten) at or above [minimum]. */
    private fun roundScale(minimum: Double): Int {
        // Steps are tried in ascending order within each power of ten. The whole-number test skips
        // 1.25 and 12.5, so 125 is the first such step. A minimum of 2352.9 returns 2500, a
        // minimum at or below 1 returns 1, and past 1e9 the result is Int.MAX_VALUE.
        var power = 1.0
        while (true) {
            for (step in SCALE_STEPS) {
                val candidate = step * power
                if (candidate >= minimum - 1e-9 && candidate >= 1.0 && candidate % 1.0 == 0.0) return candidate.toInt()
            }
            power *= 10.0
            if (power > 1e9) return Int.MAX_VALUE
        }
    }

    /** Unit vector from [centre] towards the point, or up-right when they coincide. */
    private fun away(px: Double, py: Double, centre: Pair<Double, Double>): Pair<Double, Double> {
        val dx = px - centre.first
        val dy = py - centre.second
        val d = hypot(dx, dy)
        // The fallback points up-right on the y-down page.
        return if (d < 1e-9) Pair(0.7071, -0.7071) else Pair(dx / d, dy / d)
    }

    /** A road of the spec's width along the leg a→b, on the side away from the parcel. */
    private fun street(
        shapes: MutableList<PlanShape>,
        a: Pair<Double, Double>,
        b: Pair<Double, Double>,
        centre: Pair<Double, Double>,
        spec: PlanSpec,
        mmPerMetre: Double,
        f: Double,
    ) {
        val len = hypot(b.first - a.first, b.second - a.second)
        // A zero-length leg has no direction, so no road is drawn.
        if (len < 1e-9) return
        val ux = (b.first - a.first) / len
        val uy = (b.second - a.second) / len
        // Takes one perpendicular to the leg. The dot product with the vector to the centre flips
        // it when it faces the parcel, so the road lies outside.
        var nx = -uy
        var ny = ux
        // Flip the normal when it points into the parcel.
        val mx = (a.first + b.first) / 2
        val my = (a.second + b.second) / 2
        if ((centre.first - mx) * nx + (centre.second - my) * ny > 0) { nx = -nx; ny = -ny }
        // The road line is offset by the full road width at drawing scale: 15 m at 1:500 (2 mm per
        // metre) gives 30 mm. It extends 15% of the leg's length beyond each end.
        val width = spec.roadWidthM * mmPerMetre
        val ext = 0.15 * len
        val x1 = a.first - ux * ext + nx * width
        val y1 = a.second - uy * ext + ny * width
        val x2 = b.first + ux * ext + nx * width
        val y2 = b.second + uy * ext + ny * width
        shapes += PlanShape.Line(x1, y1, x2, y2, 0.35, dashed = spec.roadExisting, color = PlanColors.BLUE)
        // The road label is kept upright with the same folding as the bearing text.
        var angle = Math.toDegrees(atan2(uy, ux))
        if (angle > 90.0) angle -= 180.0
        if (angle < -90.0) angle += 180.0
        val name = spec.roadName.ifBlank { "ROAD" }.uppercase(Locale.US)
        val label = String.format(Locale.US, "%s (%.1fm WIDE)", name, spec.roadWidthM)
        // Half way across the road, clear of the bearing and distance text.
        val off = max(width / 2, 6.0 * f)
        shapes += PlanShape.Text(mx + nx * off, my + ny * off, label, 2.8 * f, angle, PlanShape.Anchor.CENTER, bold = true, color = PlanColors.BLUE)
    }

    /** Draws the station/easting/northing table with its bottom edge at [bottom]; returns the y above it. */
    private fun coordinateTable(
        shapes: MutableList<PlanShape>,
        pts: List<PlanPoint>,
        labels: List<String>,
        left: Double,
        bottom: Double,
        f: Double,
    ): Double {
        val size = 2.4 * f
        // Each row is 1.8 times the text size tall, and text is centred in its row.
        val rowH = size * 1.8
        val header = listOf("STN", "EASTING (m)", "NORTHING (m)")
        val rows = pts.mapIndexed { i, p ->
            listOf(labels[i], String.format(Locale.US, "%.3f", p.easting), String.format(Locale.US, "%.3f", p.northing))
        }
        // Each column is as wide as its widest cell, with the header measured in bold, plus 3f
        // padding. The header is always in the list, so max() has an element.
        val widths = (0..2).map { c ->
            (rows.map { PlanPdfWriter.textWidth(it[c], false) * size } + PlanPdfWriter.textWidth(header[c], true) * size).max() + 3 * f
        }
        val totalW = widths.sum()
        // The table's height covers the header row plus one row per point, measured up from the
        // bottom edge.
        val top = bottom - rowH * (rows.size + 1)
        shapes += PlanShape.Rect(left, top, totalW, bottom - top, 0.25, PlanColors.DARK_BLUE)
        shapes += PlanShape.Line(left, top + rowH, left + totalW, top + rowH, 0.25, color = PlanColors.DARK_BLUE)
        var colX = left
        // Rules are drawn between columns only, since the outer rectangle already closes the right
        // side.
        widths.dropLast(1).forEach { w -> colX += w; shapes += PlanShape.Line(colX, top, colX, bottom, 0.25, color = PlanColors.DARK_BLUE) }
        (listOf(header) + rows).forEachIndexed { r, cells ->
            var x = left
            cells.forEachIndexed { c, text ->
                // Coordinates are right-aligned so their decimal points line up.
                val rightAligned = c > 0
                // The STN column is left-aligned and the coordinate columns right-aligned, each
                // 1.5f inside its cell.
                val tx = if (rightAligned) x + widths[c] - 1.5 * f else x + 1.5 * f
                shapes += PlanShape.Text(
                    tx, top + rowH * (r + 0.5), text, size,
                    anchor = if (rightAligned) PlanShape.Anchor.END else PlanShape.Anchor.START,
                    bold = r == 0, color = PlanColors.DARK_BLUE,
                )
                x += widths[c]
            }
        }
        // The returned value leaves 2f between the drawing area and the table's top.
        return top - 2 * f
    }

    /** Splits [text] into lines no wider than [widthMm] at [sizeMm]. */
    private fun wrap(text: String, widthMm: Double, sizeMm: Double): List<String> {
        // Each text line is wrapped on its own, and empty lines produce nothing. A word wider than
        // the width stays whole on its own line.
        if (text.isBlank()) return emptyList()
        val lines = ArrayList<String>()
        text.lines().forEach { paragraph ->
            var line = ""
            paragraph.split(' ').filter { it.isNotEmpty() }.forEach { word ->
                val candidate = if (line.isEmpty()) word else "$line $word"
                // Widths are measured in the regular font in ems, and multiplying by the size
                // gives millimetres.
                if (line.isNotEmpty() && PlanPdfWriter.textWidth(candidate, false) * sizeMm > widthMm) {
                    lines += line; line = word
                } else line = candidate
            }
            if (line.isNotEmpty()) lines += line
        }
        return lines
    }

    /** SVG markup of the sheet, in millimetres, for previews. */
    private fun svg(pageW: Double, pageH: Double, shapes: List<PlanShape>): String {
        // Colours drop the alpha byte, and esc escapes the XML-special characters in text.
        fun n(v: Double) = String.format(Locale.US, "%.2f", v)
        fun c(argb: Int) = String.format(Locale.US, "#%06X", argb and 0xFFFFFF)
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val s = StringBuilder()
        s.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"${n(pageW)}mm\" height=\"${n(pageH)}mm\" viewBox=\"0 0 ${n(pageW)} ${n(pageH)}\">\n")
        s.append("<rect x=\"0\" y=\"0\" width=\"${n(pageW)}\" height=\"${n(pageH)}\" fill=\"${c(PlanColors.PAPER)}\"/>\n")
        // Polygons get a fixed 0.25 stroke width, the same as the PDF writer's polygon outline.
        for (shape in shapes) {
            when (shape) {
                is PlanShape.Line -> s.append("<line x1=\"${n(shape.x1)}\" y1=\"${n(shape.y1)}\" x2=\"${n(shape.x2)}\" y2=\"${n(shape.y2)}\" stroke=\"${c(shape.color)}\" stroke-width=\"${n(shape.widthMm)}\"" +
                    (if (shape.dashed) " stroke-dasharray=\"1.5 1\"" else "") + "/>\n")
                is PlanShape.Rect -> s.append("<rect x=\"${n(shape.x)}\" y=\"${n(shape.y)}\" width=\"${n(shape.w)}\" height=\"${n(shape.h)}\" fill=\"none\" stroke=\"${c(shape.color)}\" stroke-width=\"${n(shape.widthMm)}\"/>\n")
                is PlanShape.Circle -> s.append("<circle cx=\"${n(shape.cx)}\" cy=\"${n(shape.cy)}\" r=\"${n(shape.r)}\" " +
                    (if (shape.filled) "fill=\"${c(shape.color)}\"" else "fill=\"none\" stroke=\"${c(shape.color)}\" stroke-width=\"${n(shape.widthMm)}\"") + "/>\n")
                is PlanShape.Polygon -> s.append("<polygon points=\"${shape.xy.joinToString(" ") { "${n(it.first)},${n(it.second)}" }}\" " +
                    (if (shape.filled) "fill=\"${c(shape.color)}\"" else "fill=\"none\" stroke=\"${c(shape.color)}\" stroke-width=\"0.25\"") + "/>\n")
                is PlanShape.Text -> {
                    val anchor = when (shape.anchor) {
                        PlanShape.Anchor.START -> "start"
                        PlanShape.Anchor.CENTER -> "middle"
                        PlanShape.Anchor.END -> "end"
                    }
                    // A central dominant-baseline matches placement by vertical centre. The
                    // rotation turns about the anchor point, clockwise on the y-down SVG page, as
                    // the PDF writer's sign flip reproduces.
                    s.append("<text x=\"${n(shape.x)}\" y=\"${n(shape.y)}\" font-family=\"Helvetica, Arial, sans-serif\" font-size=\"${n(shape.sizeMm)}\" text-anchor=\"$anchor\" dominant-baseline=\"central\" fill=\"${c(shape.color)}\"" +
                        (if (shape.bold) " font-weight=\"bold\"" else "") +
                        (if (shape.rotationDeg != 0.0) " transform=\"rotate(${n(shape.rotationDeg)} ${n(shape.x)} ${n(shape.y)})\"" else "") +
                        ">${esc(shape.text)}</text>\n")
                }
            }
        }
        return s.append("</svg>\n").toString()
    }
}
