/*
 * Lets the user enter a line from A to B and an offset point P, then computes and shows where P
 * falls relative to that line. A "Compute and save" press turns the three PointField holders into
 * points, passes them to CogoMath.perpendicularOffset, and keeps the returned CogoResult in state.
 * A successful result is also recorded in the workspace COGO history, together with the raw
 * inputs, and the history id that comes back is handed to the save section as its source.
 * Reopening a history entry refills the fields from the same keys that record writes.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.cogo.CogoLine
import com.lanmevan.app.domain.cogo.CogoMath
import com.lanmevan.app.domain.cogo.CogoResult
import com.lanmevan.app.domain.cogo.OffsetResult
import kotlin.math.abs

// ----- Perpendicular offset ----------------------------------------------------

/**
 * Perpendicular offset of a point off a line (A to B). The foot of the
 * perpendicular, the offset, the side, the along-line distance and the
 * line length are reported. Reopens pre-fill the three points A, B and P.
 */
@Composable
fun CogoPerpendicularScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    onStakeout: () -> Unit,
) {
    // These holders persist across recompositions; they are read at submit and written by the
    // reopen block.
    val a = remember { PointField() }
    val b = remember { PointField() }
    val p = remember { PointField() }
    // Only ever set to true here, so once the button is pressed every input card stays in
    // submitted mode.
    var submitted by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<CogoResult<OffsetResult>?>(null) }
    // Stays null until the record call's onDone reports an id, so a foot saved before then has a
    // null sourceId.
    var historyId by remember { mutableStateOf<Long?>(null) }

    // Reopen: pre-fill the three points.
    rememberReopen(ws, CogoTool.PERPENDICULAR) { m ->
        a.setRaw(m.d("ae"), m.d("an"), m.d("az"), m["aname"].orEmpty())
        // Keys use a point prefix plus e, n or z, matching the map passed to record below, so a
        // recorded entry round-trips into the same fields.
        b.setRaw(m.d("be"), m.d("bn"), m.d("bz"), m["bname"].orEmpty())
        p.setRaw(m.d("pe"), m.d("pn"), m.d("pz"), m["pname"].orEmpty())
    }

    CogoScreen(ws, CogoTool.PERPENDICULAR, onBack) { display ->
        PointInputCard("Line start (A)", a, ws, submitted = submitted)
        PointInputCard("Line end (B)", b, ws, submitted = submitted)
        PointInputCard("Offset point", p, ws, submitted = submitted)
        Button(
            onClick = {
                submitted = true
                result = run {
                    val pa = a.toPoint()
                    val pb = b.toPoint()
                    val pp = p.toPoint()
                    // If any point fails to parse, no math runs, nothing is recorded and an error
                    // result is shown instead.
                    if (pa == null || pb == null || pp == null) {
                        CogoResult.Err("Enter valid coordinates for all three points.")
                    } else {
                        val out = CogoMath.perpendicularOffset(
                            CogoLine(pa, pb), pp,
                        )
                        // Only an Ok result is written to history; an Err is still displayed but
                        // never saved.
                        out.okValue?.let { r ->
                            ws.cogo.record(
                                CogoKind.PERPENDICULAR_OFFSET,
                                "${p.label.ifBlank { "Point" }} onto " +
                                    "${a.label.ifBlank { "A" }}${b.label.ifBlank { "B" }}",
                                "Offset ${plainDist(abs(r.offsetM), display)} " +
                                    "${r.side.label}, along ${plainDist(r.alongM, display)}",
                                mapOf(
                                    "ae" to a.easting, "an" to a.northing, "az" to a.elevation,
                                    "aname" to a.label, "be" to b.easting, "bn" to b.northing,
                                    "bz" to b.elevation, "bname" to b.label,
                                    "pe" to p.easting, "pn" to p.northing, "pz" to p.elevation,
                                    "pname" to p.label,
                                ),
                                result = r.foot,
                                onDone = { id -> historyId = id },
                            )
                        }
                        // Both Ok and Err outcomes become the displayed result.
                        out
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Compute and save") }
        when (val r = result) {
            // Before the first press nothing is rendered below the button.
            null -> Unit
            is CogoResult.Err -> CogoErrorCard(r.reason)
            is CogoResult.Ok -> {
                val rr = r.value
                val rows = buildList {
                    add("Foot easting" to fmtCoord(rr.foot.easting, display))
                    add("Foot northing" to fmtCoord(rr.foot.northing, display))
                    // A foot elevation row is added only when the foot has an elevation, so the
                    // list has either six or seven rows.
                    rr.foot.elevation?.let {
                        add("Foot elevation" to fmtCoord(it, display))
                    }
                    add("Perpendicular offset" to fmtDist(abs(rr.offsetM), display))
                    add("Side" to rr.side.label)
                    add("Along-line distance" to fmtDist(rr.alongM, display))
                    add("Line length" to fmtDist(rr.lineLengthM, display))
                }
                CogoResultCard(
                    title = "Result",
                    lines = rows,
                    copyText = buildString {
                        appendLine("COGO perpendicular offset")
                        rows.forEach { appendLine("${it.first}: ${it.second}") }
                    },
                ) { CogoPerpendicularSignNotes(rr, display)() }
                // Save card for the computed foot point.
                SaveResultSection(
                    ws = ws,
                    point = rr.foot,
                    sourceId = historyId,
                    defaultDescription = "COGO perpendicular foot",
                    onStakeout = onStakeout,
                )
            }
        }
    }
}
