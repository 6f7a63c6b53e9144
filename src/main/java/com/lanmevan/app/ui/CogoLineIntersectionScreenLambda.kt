/*
 * Lays out four point inputs, an extent picker, a compute button and the result, with all mutable
 * screen state held in MutableState objects owned by the caller. Pressing Compute validates the
 * four points, calls CogoMath.lineIntersection, records a successful result in the COGO history
 * through ws.cogo, and stores the outcome in result. The result branch then reads result and
 * historyId to show an error card, or the intersection with copy and save actions.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.cogo.CogoLine
import com.lanmevan.app.domain.cogo.CogoMath
import com.lanmevan.app.domain.cogo.CogoResult
import com.lanmevan.app.domain.cogo.LineExtent
import com.lanmevan.app.domain.cogo.LineIntersection
import kotlin.collections.listOf
import kotlin.collections.mapOf

/**
 * Body of the line-intersection screen: four point inputs (A-B and C-D),
 * the line extent choice, and the computed intersection once available.
 */
@Suppress("FunctionName")
internal class CogoLineIntersectionScreenLambda(
    private val line1Start: PointField,
    private val ws: WorkspaceViewModel,
    private val line1End: PointField,
    private val line2Start: PointField,
    private val line2End: PointField,
    private val onStakeout: () -> Unit,
    private val submitted: MutableState<Boolean>,
    private val extent: MutableState<LineExtent>,
    private val historyId: MutableState<Long?>,
    private val result: MutableState<CogoResult<LineIntersection.At>?>,
) {

    /**
     * d is given to fmtCoord for the on-screen values and to plainCoord for the history summary
     * and copy text, so both follow the same display settings.
     */
    @Composable
    operator fun invoke(d: CogoDisplay) {
        PointInputCard(
            "Line 1 - start (A)", line1Start, ws, showElevation = false, submitted = submitted.value,
        )
        PointInputCard(
            "Line 1 - end (B)", line1End, ws, showElevation = false, submitted = submitted.value,
        )
        PointInputCard(
            "Line 2 - start (C)", line2Start, ws, showElevation = false, submitted = submitted.value,
        )
        PointInputCard(
            "Line 2 - end (D)", line2End, ws, showElevation = false, submitted = submitted.value,
        )
        DropdownField(
            label = "Extent",
            options = LineExtent.entries,
            selected = extent.value,
            optionLabel = { it.label },
            onSelect = { extent.value = it },
        )
        Text(
            "Infinite lines extend both ways; line segments only meet between the " +
                "entered points.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )

        // The remembered lambda reads the point fields and state values only when clicked, so it
        // always sees current input; it is rebuilt only when ws or d changes.
        val compute = remember(ws, d) {
            {
                // Set before validation so every PointInputCard receives submitted = true even
                // when a point is invalid and no intersection is computed.
                submitted.value = true
                val computed = run {
                    val a = line1Start.toPoint()
                    val b = line1End.toPoint()
                    val c = line2Start.toPoint()
                    val e = line2End.toPoint()
                    // Any point whose toPoint() gives null stops the calculation and yields one
                    // error covering all four, without calling CogoMath.
                    if (a == null || b == null || c == null || e == null) {
                        CogoResult.Err("Enter valid coordinates for all four points.")
                    } else {
                        CogoMath.lineIntersection(
                            CogoLine(a, b), CogoLine(c, e), extent.value,
                        )
                    }
                }
                // Only a successful result is recorded: the summary joins the point labels, using
                // A, B, C and D for blank ones, so four blank labels give "AB with CD"; the map
                // keeps the raw field values and labels under keys prefixed a to d, and the
                // callback stores the new history id for SaveResultSection.
                computed.okValue?.let { r ->
                    ws.cogo.record(
                        CogoKind.LINE_INTERSECTION,
                        "${line1Start.label.ifBlank { "A" }}${line1End.label.ifBlank { "B" }} " +
                            "with ${line2Start.label.ifBlank { "C" }}${line2End.label.ifBlank { "D" }}",
                        "E ${plainCoord(r.point.easting, d)}, N ${plainCoord(r.point.northing, d)}",
                        mapOf(
                            "ae" to line1Start.easting, "an" to line1Start.northing, "aname" to line1Start.label,
                            "be" to line1End.easting, "bn" to line1End.northing, "bname" to line1End.label,
                            "ce" to line2Start.easting, "cn" to line2Start.northing, "cname" to line2Start.label,
                            "de" to line2End.easting, "dn" to line2End.northing, "dname" to line2End.label,
                        ),
                        r.point,
                    ) { historyId.value = it }
                }
                // Assigned on every press, so an error replaces any earlier intersection and its
                // card.
                result.value = computed
            }
        }
        Button(compute, Modifier.fillMaxWidth()) { Text("Compute") }

        when (val r = result.value) {
            null -> {}
            is CogoResult.Err -> CogoErrorCard(r.reason)
            is CogoResult.Ok -> {
                val hit = r.value
                CogoResultCard(
                    title = "Intersection",
                    lines = listOf(
                        "Easting" to fmtCoord(hit.point.easting, d),
                        "Northing" to fmtCoord(hit.point.northing, d),
                    ),
                    copyText =
                        "COGO line intersection\nE ${plainCoord(hit.point.easting, d)}\n" +
                            "N ${plainCoord(hit.point.northing, d)}",
                ) {
                    // When withinBoth is false the point is still shown, with a warning that it
                    // lies outside the entered segments.
                    if (!hit.withinBoth) {
                        Text(
                            "The lines cross outside the entered segments; this is " +
                                "the infinite-line intersection.",
                            style = MaterialTheme.typography.bodySmall,
                            color = StatusColors.warn,
                        )
                    }
                }
                // Passes whatever history id the latest record callback stored, so saving can
                // refer to that entry, and forwards onStakeout unchanged.
                SaveResultSection(ws, hit.point, historyId.value, "COGO line intersection", onStakeout)
            }
        }
    }
}
