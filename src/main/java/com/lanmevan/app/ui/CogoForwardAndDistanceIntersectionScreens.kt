/*
 * Two Compose screens for coordinate geometry: one places a new point from a known point, an
 * azimuth and a horizontal distance, the other intersects distances measured from two known
 * points. Each keeps its inputs in remembered state, can refill them from a reopened history
 * entry, and gets display settings for angles and distance units from CogoScreen. On Compute, the
 * forward screen checks its inputs, converts them to metres, calls CogoMath.forward and records
 * only a successful point. The intersection screen passes its state holders to a content function
 * built once.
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
import com.lanmevan.app.domain.cogo.AngleFormatter
import com.lanmevan.app.domain.cogo.CircleIntersection
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.cogo.CogoMath
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.cogo.CogoResult

@Composable
fun CogoForwardScreen(model: WorkspaceViewModel, onBack: () -> Unit, onStakeout: () -> Unit) {
    val known = remember { PointField() }
    var azimuth by remember { mutableStateOf("") }
    var distance by remember { mutableStateOf("") }
    var deltaZ by remember { mutableStateOf("") }
    var showErrors by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<CogoResult<CogoPoint>?>(null) }
    var historyId by remember { mutableStateOf<Long?>(null) }
    // A point handed over from CAD fills only easting and northing, clears the elevation and gets
    // the label "From CAD".
    rememberCadHandover(model) { p -> known.setRaw(p.x, p.y, null, "From CAD") }
    // Restores the inputs of a history entry that is reopened.
    rememberReopen(model, CogoTool.POINT_FROM_BEARING) { e ->
        known.setRaw(e.d("ae"), e.d("an"), e.d("az"), e["aname"] ?: "")
        // The history map holds the text as typed, in the display unit of that time; a missing key
        // leaves the field empty.
        azimuth = e["azimuth"] ?: ""; distance = e["distance"] ?: ""; deltaZ = e["dz"] ?: ""
    }
    CogoScreen(model, CogoTool.POINT_FROM_BEARING, onBack) { display ->
        PointInputCard("Known point", known, model, submitted = showErrors)
        SectionCard("Direction and distance") {
            CoordInput(azimuth, { azimuth = it },
                "Azimuth (${display.angleFormat.label.lowercase()})", showErrors = showErrors)
            CoordInput(distance, { distance = it },
                "Horizontal distance (${display.distanceUnit.suffix})",
                showErrors = showErrors)
            CoordInput(deltaZ, { deltaZ = it }, "Height difference (${display.distanceUnit.suffix}, optional)")
        }
        // Errors are switched on before validating, so invalid fields are marked even when the
        // result is an error.
        Button(onClick = {
            showErrors = true
            val a = known.toPoint()
            val az = AngleFormatter.parseAngle(azimuth, display.angleFormat)
            val dMetres = distance.trim().toDoubleOrNull()?.let { display.distanceUnit.toMetres(it) }
            val dz = deltaZ.trim().ifEmpty { null }?.toDoubleOrNull()?.let { display.distanceUnit.toMetres(it) }
            val r = when {
                // The checks run in order, so only the first failing input is reported.
                a == null -> CogoResult.Err("Enter a valid known point.")
                az == null -> CogoResult.Err("Enter a valid azimuth.")
                dMetres == null -> CogoResult.Err("Enter a valid distance.")
                deltaZ.isNotBlank() && dz == null -> CogoResult.Err("Enter a valid height difference, or leave it blank.")
                else -> CogoMath.forward(a, az, dMetres, dz).also { computed ->
                    computed.okValue?.let { p ->
                        model.cogo.record(CogoKind.POINT_FROM_BEARING,
                            "From ${known.label.ifBlank { "known point" }}",
                            "Azimuth ${plainAzimuth(az, display)}, distance ${plainDist(dMetres, display)}",
                            mapOf("ae" to known.easting, "an" to known.northing, "az" to known.elevation,
                                "aname" to known.label, "azimuth" to azimuth, "distance" to distance, "dz" to deltaZ), p) { historyId = it }
                    }
                }
            }
            result = r
        }, modifier = Modifier.fillMaxWidth()) { Text("Compute") }
        // The history id is set only by the record callback, so after a failed Compute it still
        // holds the id of the last success.
        ResultPointBlock(model, result, display, "COGO point from bearing and distance", historyId, onStakeout)
    }
}

@Composable
fun CogoDistanceIntersectionScreen(model: WorkspaceViewModel, onBack: () -> Unit, onStakeout: () -> Unit) {
    val a = remember { PointField() }
    val b = remember { PointField() }
    // The screen keeps MutableState holders, not delegated vars, so the content function can read
    // and write the same state.
    val rangeA = remember { mutableStateOf("") }
    val rangeB = remember { mutableStateOf("") }
    val showErrors = remember { mutableStateOf(false) }
    // Both solutions are kept; the body lets the user pick one of them.
    val result = remember { mutableStateOf<CogoResult<CircleIntersection>?>(null) }
    val pick = remember { mutableStateOf(0) }
    val historyId = remember { mutableStateOf<Long?>(null) }
    // Restores the inputs of a history entry that is reopened.
    rememberReopen(model, CogoTool.POINT_INTERSECTION) { e ->
        a.setRaw(e.d("ae"), e.d("an"), null, e["aname"] ?: "")
        b.setRaw(e.d("be"), e.d("bn"), null, e["bname"] ?: "")
        rangeA.value = e["ra"] ?: ""; rangeB.value = e["rb"] ?: ""
    }
    // The body computes with CogoMath.circleIntersection, shows both solutions and records the
    // chosen one (RecordIntersectionAction).
    val body = remember(model, onStakeout) {
        // Keyed only on model and onStakeout; the state holders are themselves remembered and stay
        // the same across recompositions.
        CogoDistanceIntersectionScreenContent(a, model, b, onStakeout, showErrors, rangeA, rangeB, pick, result, historyId)
    }
    CogoScreen(model, CogoTool.POINT_INTERSECTION, onBack) { display -> body(display) }
}
