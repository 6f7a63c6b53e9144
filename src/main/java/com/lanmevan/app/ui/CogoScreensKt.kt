/*
 * Computes the inverse (bearing and distance) between two entered points and shows the result, and
 * provides a helper that applies points handed over from the CAD view. Point fields can be filled
 * by the user, by reopening a recorded calculation through the same map keys that a successful run
 * records, or by a CAD hand-over into point A. Pressing the button parses both points, runs
 * CogoMath.inverse and records only successful results. The outcome is then rendered as rows plus
 * a plain-text copy.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cad.CadPoint
import com.lanmevan.app.domain.cogo.AngleFormatter
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.cogo.CogoMath
import com.lanmevan.app.domain.cogo.CogoResult
import com.lanmevan.app.domain.cogo.InverseResult

@Composable
fun CogoInverseScreen(ws: WorkspaceViewModel, onBack: () -> Unit) {
    val a = remember { PointField() }
    val b = remember { PointField() }
    // Set on the first press and passed to both input cards, so they know a calculation has been
    // attempted.
    var submitted by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<CogoResult<InverseResult>?>(null) }
    rememberReopen(ws, CogoTool.BEARING_DISTANCE) { m ->
        a.setRaw(m.d("ae"), m.d("an"), m.d("az"), m["aname"].orEmpty())
        b.setRaw(m.d("be"), m.d("bn"), m.d("bz"), m["bname"].orEmpty())
    }
    // A hand-over only ever fills point A, with no elevation and a fixed label.
    rememberCadHandover(ws) { a.setRaw(it.x, it.y, null, "From CAD") }
    CogoScreen(ws, CogoTool.BEARING_DISTANCE, onBack) { d ->
        PointInputCard("Point A", a, ws, submitted = submitted)
        PointInputCard("Point B", b, ws, submitted = submitted)
        Button(onClick = {
            submitted = true
            val pa = a.toPoint(); val pb = b.toPoint()
            result = if (pa == null || pb == null) CogoResult.Err("Enter valid coordinates for both points.")
            else CogoMath.inverse(pa, pb).also { r ->
                r.okValue?.let { v ->
                    ws.cogo.record(CogoKind.BEARING_DISTANCE, "${a.label.ifBlank { "A" }} to ${b.label.ifBlank { "B" }}",
                        "Distance ${plainDist(v.horizontalM, d)}, azimuth ${plainAzimuth(v.azimuthDeg, d)}",
                        mapOf("ae" to a.easting, "an" to a.northing, "az" to a.elevation, "aname" to a.label,
                            "be" to b.easting, "bn" to b.northing, "bz" to b.elevation, "bname" to b.label))
                }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Calculate bearing and distance") }
        when (val r = result) {
            null -> Unit
            is CogoResult.Err -> CogoErrorCard(r.reason)
            is CogoResult.Ok -> {
                val v = r.value
                val rows = buildList {
                    add("dE" to fmtCoord(v.deltaE, d, signed = true))
                    add("dN" to fmtCoord(v.deltaN, d, signed = true))
                    // The dZ row and the 3D distance row appear only when inverse returns non-null
                    // values for them.
                    if (v.deltaZ != null) add("dZ" to fmtCoord(v.deltaZ, d, signed = true))
                    add("Horizontal distance" to fmtDist(v.horizontalM, d))
                    if (v.distance3dM != null) add("3D (slope) distance" to fmtDist(v.distance3dM, d))
                    add("Azimuth" to fmtAzimuth(v.azimuthDeg, d))
                    // Adds 180 degrees to the azimuth, so an azimuth of 45.0 gives a back azimuth
                    // of 225.0.
                    add("Back azimuth" to fmtAzimuth(v.azimuthDeg + 180.0, d))
                    add("Quadrant bearing" to AngleFormatter.quadrant(v.azimuthDeg, d.precision.angleDecimals))
                }
                // Lists both input coordinates, then every row in the same order as the card.
                val copy = buildString {
                    appendLine("COGO RESULT - bearing and distance")
                    appendLine()
                    appendLine("Point A: E ${plainCoord(a.e, d)}  N ${plainCoord(a.n, d)}")
                    appendLine("Point B: E ${plainCoord(b.e, d)}  N ${plainCoord(b.n, d)}")
                    appendLine()
                    for ((l, s) in rows) appendLine("$l: $s")
                }
                CogoResultCard("Result", rows, copy)
            }
        }
    }
}

/** Applies a point handed over from the CAD view, then clears the hand-over. */
@Composable
internal fun rememberCadHandover(model: WorkspaceViewModel, onPoint: (CadPoint) -> Unit) {
    val pending = model.cad.toCogo.collectAsStateWithLifecycle()
    // Keyed on the pending point, so the effect reruns whenever a new hand-over arrives. Consuming
    // it after onPoint ensures each point is applied once.
    LaunchedEffect(pending.value) {
        val point = pending.value ?: return@LaunchedEffect
        onPoint(point)
        model.cad.consumeCogoHandover()
    }
}
