/*
 * Builds a screen that finds where two bearings cross: one from known point A and one from known
 * point B. Pressing Calculate parses both points and both azimuths, then passes them to
 * CogoMath.bearingIntersection. A successful result is written to the workspace history, together
 * with the raw inputs under short keys. Reopening that history entry reads the same keys back
 * through rememberReopen to refill the form.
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
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.cogo.CogoMath
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.cogo.CogoResult

// Bearing–bearing intersection.
@Composable
fun CogoBearingIntersectionScreen(ws: WorkspaceViewModel, onBack: () -> Unit, onStakeout: () -> Unit) {
    val a = remember { PointField() }
    val b = remember { PointField() }
    var azA by remember { mutableStateOf("") }
    var azB by remember { mutableStateOf("") }
    // Becomes true on the first Calculate press and is never reset here; every input field
    // receives it.
    var submitted by remember { mutableStateOf(false) }
    // Null until the first press; it then holds either an error message or the intersected point.
    var result by remember { mutableStateOf<CogoResult<CogoPoint>?>(null) }
    // Set only by the record callback, so it stays null until a successful result is stored.
    var historyId by remember { mutableStateOf<Long?>(null) }
    // Restores the inputs of a reopened history entry.
    rememberReopen(ws, CogoTool.BEARING_INTERSECTION) { p ->
        a.setRaw(p.d("ae"), p.d("an"), null, p["aname"].orEmpty())
        b.setRaw(p.d("be"), p.d("bn"), null, p["bname"].orEmpty())
        // The raw azimuth text is restored as typed, so it is parsed again with the current angle
        // format.
        azA = p["aza"].orEmpty(); azB = p["azb"].orEmpty()
    }
    CogoScreen(ws, CogoTool.BEARING_INTERSECTION, onBack) { d ->
        PointInputCard("Known point A", a, ws, false, submitted)
        AngleField("Azimuth from A", azA, { azA = it }, d.angleFormat, submitted)
        PointInputCard("Known point B", b, ws, false, submitted)
        AngleField("Azimuth from B", azB, { azB = it }, d.angleFormat, submitted)
        // Keyed on d and ws, so the handler is rebuilt when the display settings change; it reads
        // the field values at click time.
        val submit = remember(d, ws) { {
            submitted = true
            val pa = a.toPoint(); val pb = b.toPoint()
            val ba = AngleFormatter.parseAngle(azA, d.angleFormat)
            val bb = AngleFormatter.parseAngle(azB, d.angleFormat)
            // Coordinates are checked before azimuths, so a form with both missing shows only the
            // coordinate message.
            result = when {
                pa == null || pb == null -> CogoResult.Err("Enter valid coordinates for both known points.")
                // Only an Ok result is recorded, and its map keys match those read when the entry
                // is reopened.
                ba == null || bb == null -> CogoResult.Err("Enter both azimuths.")
                else -> CogoMath.bearingIntersection(pa, ba, pb, bb).also { r ->
                    r.okValue?.let { np -> ws.cogo.record(CogoKind.BEARING_INTERSECTION,
                        "From ${a.label.ifBlank { "A" }} and ${b.label.ifBlank { "B" }}",
                        "E ${plainCoord(np.easting, d)}, N ${plainCoord(np.northing, d)}",
                        mapOf("ae" to a.easting, "an" to a.northing, "aname" to a.label,
                            "be" to b.easting, "bn" to b.northing, "bname" to b.label,
                            "aza" to azA, "azb" to azB), np) { historyId = it } }
                }
            }
        } }
        Button(onClick = submit,
            modifier = Modifier.fillMaxWidth()) { Text("Calculate intersection") }
        ResultPointBlock(ws, result, d, "COGO bearing intersection", historyId, onStakeout)
    }
}
