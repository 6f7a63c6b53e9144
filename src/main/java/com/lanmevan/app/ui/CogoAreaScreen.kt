/*
 * Composable screen for computing the area and perimeter of a boundary picked from the project's
 * points. The user ticks points, and the order of ticking becomes the boundary order. The button
 * turns those ids into projected CogoPoints and passes them to CogoMath.area. A successful result
 * is logged through ws.cogo.record, and any result, success or error, is kept in local state for
 * display. The screen stops early when no coordinate system is active or the project has no
 * points.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cogo.AreaResult
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.cogo.CogoMath
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.cogo.CogoResult
import java.util.Locale

/**
 * Area and perimeter of a closed boundary picked from the project's points, computed on the
 * projected grid coordinates.
 */
@Composable
fun CogoAreaScreen(ws: WorkspaceViewModel, onBack: () -> Unit) {
    val points by ws.points.collectAsStateWithLifecycle()
    val display by ws.cogo.display.collectAsStateWithLifecycle()
    val system by ws.activeSystem.collectAsStateWithLifecycle()
    // Ordered list of point ids. Ticking appends to the end and unticking removes, so re-ticking a
    // point moves it to the last vertex. The checkbox shows membership, so the same id is never
    // added twice.
    val selected = remember { mutableStateListOf<Long>() }
    // 0 = square metres, 1 = hectares, otherwise acres
    val areaUnitState = remember { mutableStateOf(0) }
    // Delegates to the same state object that is passed to CogoAreaResultContent, so a unit button
    // pressed there recomposes the headline area text below.
    var areaUnit by areaUnitState
    // Stays null until the first compute and is not cleared when the selection changes, so the
    // card can show a boundary that differs from the current ticks.
    var result by remember { mutableStateOf<CogoResult<AreaResult>?>(null) }

    SubScreen("Area and perimeter", onBack) {
        // return@SubScreen leaves only the content lambda, so the message card is all that renders
        // inside SubScreen.
        if (system == null) {
            SectionCard("") {
                Text("No coordinate system is active.")
            }
            return@SubScreen
        }
        KeyValueRow("CRS", system?.name ?: "-")
        Text(
            "Select the boundary points in order. The figure closes automatically, and the area is computed on the projected grid, not from latitude and longitude.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Checked after the CRS row and hint, so both still show above this message.
        if (points.isEmpty()) {
            SectionCard("") {
                Text("There are no points in this project.")
            }
            return@SubScreen
        }
        // The header count is the number of selected ids, which can include ids whose points have
        // since left the project.
        SectionCard("Boundary (${selected.size} selected)") {
            points.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = p.id in selected,
                        onCheckedChange = { checked ->
                            if (checked) selected.add(p.id) else selected.remove(p.id)
                        },
                    )
                    Text(p.name)
                }
            }
        }
        // The button is enabled by the raw selection size, but ids missing from points are dropped
        // first, so fewer than three vertices can reach CogoMath.area. NaN elevations become null.
        // The recorded entry stores the selected ids, comma-joined in boundary order.
        Button(
            onClick = {
                // Selection order is the boundary order; ids no longer in the project are skipped.
                val chosen = selected.mapNotNull { id -> points.firstOrNull { it.id == id } }
                val input = chosen.map { p ->
                    CogoPoint(p.projectX, p.projectY, p.projectElevation.takeIf { !it.isNaN() }, p.name)
                }
                val computed = CogoMath.area(input)
                computed.okValue?.let { ok ->
                    ws.cogo.record(
                        CogoKind.AREA,
                        "${ok.vertexCount} point boundary",
                        String.format(
                            Locale.US,
                            "Area %.3f m2, perimeter %s",
                            ok.areaM2,
                            plainDist(ok.perimeterM, display),
                        ),
                        mapOf("ids" to selected.joinToString(",")),
                    )
                }
                result = computed
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = selected.size >= 3,
        ) {
            Text("Compute area")
        }
        // The match is null before any compute, Err shows the reason, and Ok shows the figures.
        when (val r = result) {
            null -> {}
            is CogoResult.Err -> CogoErrorCard(r.reason)
            is CogoResult.Ok -> {
                val value = r.value
                // The selected unit picks the headline format and precision. For example, unit 1
                // with 12.5 hectares gives "12.5000 ha", and any index other than 0 or 1 falls to
                // acres.
                val areaText = when (areaUnit) {
                    0 -> String.format(Locale.US, "%,.2f m\u00b2", value.areaM2)
                    1 -> String.format(Locale.US, "%,.4f ha", value.hectares)
                    else -> String.format(Locale.US, "%,.3f acres", value.acres)
                }
                val rows = listOf(
                    "Area" to areaText,
                    "Square metres" to String.format(Locale.US, "%,.3f m\u00b2", value.areaM2),
                    "Hectares" to String.format(Locale.US, "%,.4f ha", value.hectares),
                    "Acres" to String.format(Locale.US, "%,.4f acres", value.acres),
                    "Perimeter" to fmtDist(value.perimeterM, display),
                    "Vertices" to value.vertexCount.toString(),
                )
                // The plain-text copy writes "m2" instead of the superscript sign and ignores the
                // chosen unit, always listing all three area units.
                val text = buildString {
                    appendLine("COGO AREA RESULT")
                    appendLine(String.format(Locale.US, "Area: %,.3f m2", value.areaM2))
                    appendLine(String.format(Locale.US, "Hectares: %,.4f ha", value.hectares))
                    appendLine(String.format(Locale.US, "Acres: %,.4f acres", value.acres))
                    appendLine("Perimeter: " + plainDist(value.perimeterM, display))
                    appendLine("Vertices: " + value.vertexCount)
                }
                CogoResultCard("Result", rows, text) {
                    // Unit buttons (index 0 m², 1 ha, 2 acres, matching the 0/1/else branches of
                    // the area format) and the self-intersection warning.
                    CogoAreaResultContent(value, areaUnitState)()
                }
            }
        }
    }
}
