/*
 * Builds a Compose screen that finds a point at a given station along a line between two entered
 * points, shifted sideways by an offset. Typed station and offset text is converted to metres from
 * the display unit and passed to CogoMath.offsetPoint. Only a successful result is recorded in the
 * COGO history, along with the raw inputs. That stored map is what the reopen callback reads back
 * to refill the form. The record callback's id and the result then flow into ResultPointBlock.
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
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.cogo.CogoResult

/**
 * Station-and-offset point: the point at a station along the line from start to end, offset
 * perpendicular to it (+ right). Typed distances are converted to metres before computing;
 * a successful result is recorded in the COGO history.
 */
@Composable
fun CogoOffsetPointScreen(
    ws: WorkspaceViewModel, onBack: () -> Unit, onStakeout: () -> Unit,
) {
    val pA = remember { PointField() }
    val pB = remember { PointField() }
    var station by remember { mutableStateOf("") }
    var offset by remember { mutableStateOf("") }
    // Stays false until the first compute press, so fields show no validation errors while the
    // form is still blank.
    var submitted by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<CogoResult<CogoPoint>?>(null) }
    // Filled asynchronously by the record callback, so it may still be null just after a
    // successful compute.
    var historyId by remember { mutableStateOf<Long?>(null) }

    val tool = CogoTool.OFFSET_POINT
    // Rebuilds the inputs from a reopened history record.
    val reopen = remember<(Map<String, String>) -> Unit> {
        { p ->
            pA.setRaw(p.d("ae"), p.d("an"), p.d("az"), p["aname"].orEmpty())
            pB.setRaw(p.d("be"), p.d("bn"), p.d("bz"), p["bname"].orEmpty())
            // The raw typed strings are restored, not metres, because the record stores the text
            // the user entered.
            station = p["station"].orEmpty(); offset = p["offset"].orEmpty()
        }
    }
    rememberReopen(ws, tool, reopen)
    CogoScreen(ws, tool, onBack) { disp ->
        PointInputCard("Line start", pA, ws, submitted = submitted)
        PointInputCard("Line end", pB, ws, submitted = submitted)
        SectionCard("Station and offset") {
            NumberField(station, { Text("Station along baseline (${disp.distanceUnit.suffix})") }, { station = it }, showError = submitted)
            NumberField(offset, { Text("Offset, + right of the line (${disp.distanceUnit.suffix})") }, { offset = it }, showError = submitted)
        }
        Button(onClick = {
            submitted = true
            val a = pA.toPoint()
            val b = pB.toPoint()
            val st = station.trim().toDoubleOrNull()?.let(disp.distanceUnit::toMetres)
            val off = offset.trim().toDoubleOrNull()?.let(disp.distanceUnit::toMetres)
            result = when {
                // Coordinates are checked before numbers, so if both are invalid only the
                // coordinate message appears.
                a == null || b == null -> CogoResult.Err("Enter valid coordinates for the line.")
                // Input such as " 12.5 " is trimmed, giving 12.5, then converted to metres. Text
                // that does not parse leaves the value null and lands here.
                st == null || off == null -> CogoResult.Err("Enter a valid station and offset.")
                else -> CogoMath.offsetPoint(CogoLine(a, b), st, off).also { r ->
                    r.okValue?.let { ok ->
                        ws.cogo.record(CogoKind.OFFSET_POINT, "Along ${pA.label.ifBlank {"start"}} to ${pB.label.ifBlank {"end"}}",
                            "Station ${plainDist(st, disp)}, offset ${plainDist(off, disp)} (${if (off >= 0) "right" else "left"})",
                            mapOf("ae" to pA.easting, "an" to pA.northing, "az" to pA.elevation, "aname" to pA.label,
                                "be" to pB.easting, "bn" to pB.northing, "bz" to pB.elevation, "bname" to pB.label,
                                "station" to station, "offset" to offset), ok) { historyId = it }
                    }
                }
            }
        }, Modifier.fillMaxWidth()) { Text("Compute station and offset point") }
        // The result is null before the first press, and an Err after a failed one.
        ResultPointBlock(ws, result, disp, "COGO station and offset point", historyId, onStakeout)
    }
}
