/*
 * Renders the distance-intersection form: two point cards, each with a distance field, a Compute
 * button, and a result area below them. Compute converts both distances to metres and passes them
 * to CogoMath.circleIntersection. It stores the result in outcome and starts a fresh history
 * record. The result area then shows an error card, a single tangent point, or two
 * radio-selectable solutions. All state lives in MutableState objects supplied by the caller, so
 * it survives recomposition. The button writes chosen, historyId and outcome, and the result area
 * and its effect read them.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.repo.CogoInputs
import com.lanmevan.app.domain.cogo.CircleIntersection
import com.lanmevan.app.domain.cogo.CogoMath
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.cogo.CogoResult

/**
 * Body of [CogoDistanceIntersectionScreen]: known point A with a distance from A and known point B with a
 * distance from B; lets the user pick one of two solutions and save the chosen point.
 */
internal class CogoDistanceIntersectionScreenContent(
    private val pointA: PointField,
    private val model: WorkspaceViewModel,
    private val pointB: PointField,
    private val onStakeout: () -> Unit,
    private val submitted: MutableState<Boolean>,
    private val ra: MutableState<String>,
    private val rb: MutableState<String>,
    private val chosen: MutableState<Int>,
    private val outcome: MutableState<CogoResult<CircleIntersection>?>,
    private val historyId: MutableState<Long?>,
) : @Composable (CogoDisplay) -> Unit {
    @Composable
    override fun invoke(d: CogoDisplay) {
        // Passing submitted lets the card flag bad coordinates only after Compute has been pressed
        // once, the same as the distance fields.
        PointInputCard("Known point A", pointA, model, false, submitted = submitted.value)
        NumField(label = "Distance from A", value = ra.value, onValueChange = { ra.value = it }, unit = d.distanceUnit.suffix,
            error = if (submitted.value && ra.value.trim().toDoubleOrNull() == null) "Enter a valid distance" else null)
        PointInputCard("Known point B", pointB, model, false, submitted = submitted.value)
        NumField(label = "Distance from B", value = rb.value, onValueChange = { rb.value = it }, unit = d.distanceUnit.suffix,
            error = if (submitted.value && rb.value.trim().toDoubleOrNull() == null) "Enter a valid distance" else null)
        // Compute resets chosen to 0 so each new result starts on solution 1, which matches the
        // point recorded below. Distances typed in the display unit are converted to metres, and a
        // field that does not parse becomes null.
        Button(
            onClick = {
                submitted.value = true; chosen.value = 0
                val a = pointA.toPoint(); val b = pointB.toPoint()
                val rA = ra.value.trim().toDoubleOrNull()?.let { d.distanceUnit.toMetres(it) }
                val rBm = rb.value.trim().toDoubleOrNull()?.let { d.distanceUnit.toMetres(it) }
                outcome.value = when {
                    // Coordinates are checked before distances, so when both are invalid only the
                    // coordinate message appears.
                    a == null || b == null -> CogoResult.Err("Enter valid coordinates for both known points.")
                    rA == null || rBm == null -> CogoResult.Err("Enter both distances.")
                    else -> CogoMath.circleIntersection(a, rA, b, rBm)
                }
                // A new result gets its own history entry, recorded with solution 1 (or the
                // tangent point); the effect below updates it when another solution is chosen.
                historyId.value = null
                outcome.value?.okValue?.let { ci ->
                    val first = when (ci) {
                        is CircleIntersection.Two -> ci.first
                        is CircleIntersection.Tangent -> ci.point
                    }
                    // This runs only when okValue is non-null. The callback stores the new record
                    // id in historyId, which is what lets the effect below update that entry
                    // later.
                    RecordIntersectionAction(model, pointA, pointB, first, d, chosen, ra, rb) { historyId.value = it }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Compute") }

        // Reading outcome once into a local lets the when smart-cast it to Err or Ok.
        val result = outcome.value
        when (result) {
            null -> {}
            is CogoResult.Err -> CogoErrorCard(result.reason)
            is CogoResult.Ok -> when (val ci = result.value) {
                is CircleIntersection.Tangent -> {
                    CogoResultCard(
                        "One solution (tangent)",
                        listOf("Easting" to fmtCoord(ci.point.easting, d), "Northing" to fmtCoord(ci.point.northing, d)),
                        "COGO distance intersection (tangent)\nE ${plainCoord(ci.point.easting, d)}\nN ${plainCoord(ci.point.northing, d)}",
                    ) { Text("The two distances meet at a single point.", style = MaterialTheme.typography.bodyMedium) }
                    // historyId is still null until the record callback has delivered an id.
                    SaveResultSection(model, ci.point, historyId.value, "COGO distance intersection", onStakeout)
                }
                is CircleIntersection.Two -> {
                    SectionCard("Two possible solutions") {
                        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // chosen uses 0 for the first solution and 1 for the second, and
                            // labels show it plus one.
                            RadioButton(selected = chosen.value == 0, onClick = { chosen.value = 0 })
                            Text("Solution 1 — E ${fmtCoord(ci.first.easting, d)}  N ${fmtCoord(ci.first.northing, d)}", style = MaterialTheme.typography.bodyMedium)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = chosen.value == 1, onClick = { chosen.value = 1 })
                            Text("Solution 2 — E ${fmtCoord(ci.second.easting, d)}  N ${fmtCoord(ci.second.northing, d)}", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // Any chosen value other than 0 selects the second solution.
                    val picked: CogoPoint = if (chosen.value == 0) ci.first else ci.second
                    CogoResultCard(
                        "Selected: solution ${chosen.value + 1}",
                        listOf("Easting" to fmtCoord(picked.easting, d), "Northing" to fmtCoord(picked.northing, d)),
                        buildString {
                            // Unlike the tangent text, this copy text lists both solutions as well
                            // as the current selection.
                            appendLine("COGO distance intersection")
                            appendLine("Solution 1: E ${plainCoord(ci.first.easting, d)}  N ${plainCoord(ci.first.northing, d)}")
                            appendLine("Solution 2: E ${plainCoord(ci.second.easting, d)}  N ${plainCoord(ci.second.northing, d)}")
                            appendLine("Selected: solution ${chosen.value + 1}")
                        },
                    )
                    // Reruns when the result or the selected solution changes. It only updates the
                    // history entry once one exists, which is when historyId is non-null. The
                    // inputs are read from the fields at the moment it runs, not from when
                    // Compute was pressed, and stored as RecordIntersectionAction stores them, so
                    // a reopen fills the fields again.
                    LaunchedEffect(ci, chosen.value) {
                        // Because historyId is read here at run time, an effect that fires before
                        // the record callback returns does nothing.
                        if (historyId.value != null) {
                            val aLive = pointA.toPoint(); val bLive = pointB.toPoint()
                            // The title falls back to "A" or "B" when a label is blank. The
                            // summary ends with the 1-based choice, so picking the second solution
                            // gives "(solution 2)".
                            model.updateCogoCalculation(
                                id = historyId.value!!,
                                title = "Distance intersection (${pointA.label.ifBlank { "A" }}, ${pointB.label.ifBlank { "B" }})",
                                resultSummary = "E ${plainCoord(picked.easting, d)}  N ${plainCoord(picked.northing, d)} (solution ${chosen.value + 1})",
                                inputParams = CogoInputs.encode(intersectionInputs(pointA, pointB, ra, rb)),
                                resultN = picked.northing, resultE = picked.easting,
                            )
                        }
                    }
                    // picked is recomputed on every recomposition, so saving always uses the
                    // currently selected radio option.
                    SaveResultSection(model, picked, historyId.value, "COGO distance intersection", onStakeout)
                }
            }
        }
    }
}
