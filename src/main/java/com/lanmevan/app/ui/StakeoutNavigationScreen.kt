/*
 * Shows live guidance toward the current stakeout target by collecting the workspace view model's
 * stakeout, coordinate-system and receiver flows and laying them out as cards inside SubScreen.
 * With no target it shows only a notice. With a coordinate-system mismatch it stops after the CRS
 * row, so no distances and no measure button appear. Otherwise it shows the offset to the target,
 * the design coordinates, receiver quality and, when a status exists, the tolerance figures, plus
 * a button that calls the stakeout's measurePoint. A few small helpers read or set a
 * MutableState's value.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.survey.toSolution
import com.lanmevan.app.nmea.PositionFreshness

/**
 * Returns the text currently held in the state; the other Text helpers below do the same.
 */
fun stakeoutTargetEditText59(state: MutableState<String>): String {
    return state.value
}

private fun stakeoutTargetEditText63(state: MutableState<String>): String {
    return state.value
}

private fun stakeoutTargetEditText67(state: MutableState<String>): String {
    return state.value
}

private fun stakeoutTargetEditText71(state: MutableState<String>): String {
    return state.value
}

private fun stakeoutTargetEditText74(state: MutableState<String>): String {
    return state.value
}

fun stakeoutTargetEditFlag77(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes z into the state, so anything reading it sees the new flag.
 */
private fun stakeoutTargetEditFlag78(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Live navigation to a staked target.
 */
@Composable
fun StakeoutNavigationScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    onOpenQc: () -> Unit,
    lineHeader: @Composable () -> Unit = {},
    measureLabel: String = "MEASURE POINT",
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new emission
    // recomposes this screen.
    val stakeoutLive by ws.stakeout.live.collectAsStateWithLifecycle()
    val tolerance by ws.stakeout.activeTolerance.collectAsStateWithLifecycle()
    val measureUi by ws.stakeout.measure.collectAsStateWithLifecycle()
    val system by ws.activeSystem.collectAsStateWithLifecycle()
    val connected by ws.receiverConnected.collectAsStateWithLifecycle()
    val target = stakeoutLive.target
    // Returning here also skips the measure dialog at the end, so the dialog composes only while a
    // target exists.
    if (target == null) {
        SubScreen("Point stakeout", onBack) { Text("No active stakeout target.") }
        return
    }
    val delta = stakeoutLive.delta
    val status = stakeoutLive.status
    val position = stakeoutLive.position
    val fix = position?.fix
    SubScreen(
        "Stakeout ${target.name}",
        onBack,
        actions = { TextButton(onClick = onOpenQc) { Text("QC") } },
    ) {
        lineHeader()
        if (target.description.isNotBlank()) {
            Text(target.description, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)
        }
        KeyValueRow("CRS", system?.name ?: "-")
        if (stakeoutLive.systemMismatch) {
            SectionCard("") { Text("Live receiver position uses a different coordinate system than this workspace.", color = StatusColors.bad) }
            // This leaves only the SubScreen content lambda, so the measure dialog after SubScreen
            // still composes.
            return@SubScreen
        }
        val lastKnownFixAt by ws.lastKnownFixAt.collectAsStateWithLifecycle()
        val link by ws.receiverLink.collectAsStateWithLifecycle()
        // Only the first matching branch is shown. For example, with no position and a known last
        // fix, the last-fix notice wins even when the receiver is disconnected. With a connected
        // receiver and a fresh position, no notice appears.
        when {
            stakeoutLive.position == null && lastKnownFixAt != null -> SectionCard("") { LastKnownFixNotice(lastKnownFixAt, link) }
            !connected -> SectionCard("") { Text("No GNSS receiver — connect on the login screen.") }
            stakeoutLive.position == null || stakeoutLive.freshness == PositionFreshness.NO_DATA -> SectionCard("") { Text("Waiting for receiver position.") }
        }
        StakeoutCompassNavigation(ws, stakeoutLive)
        SectionCard("To target") {
            val heading = delta?.azimuthDeg
            KeyValueRow("Horizontal", if (delta != null) formatMeters(delta.horizontalM) else "-")
            // toInt truncates toward zero, so 359.7 shows as "359 deg", while NaN or infinite
            // bearings show "-".
            KeyValueRow("Target bearing", if (heading != null && heading.isFinite()) "${heading.toInt()} deg" else "-")
            KeyValueRow("Vertical", if (delta != null) formatMeters(delta.deltaZ) else "-")
        }
        SectionCard("Design") {
            KeyValueRow("Easting", formatMeters(target.easting))
            KeyValueRow("Northing", formatMeters(target.northing))
            KeyValueRow("Height", formatMeters(target.elevation))
        }
        SectionCard("Receiver") {
            KeyValueRow("Fix", fix?.fixQuality?.toSolution()?.label ?: "No fix")
            KeyValueRow("HRMS / VRMS", if (position?.hrmsM != null) "${position.hrmsM} m / ${formatMeters(position.vrmsM)}" else "-")
            KeyValueRow("Speed", recordingSpeedText(stakeoutLive))
            // Integer division drops the remainder, so 2500 ms shows as "2 s".
            KeyValueRow("Age", stakeoutLive.ageMs?.let { "${it / 1000} s" } ?: "-")
            // An enum name such as NO_DATA shows as "no data".
            KeyValueRow("Freshness", stakeoutLive.freshness?.name?.replace('_', ' ')?.lowercase() ?: "-")
            RawCorrectionKeyValueRow(fix)
        }
        if (status != null) {
            SectionCard("Target tolerance") {
                // The status carries only pass/fail flags; the figures come from the delta and
                // the tolerance in force (a line stakeout's own tolerance while it runs).
                KeyValueRow("Target", target.name)
                KeyValueRow("Horizontal", "${formatMeters(delta?.horizontalM)} / ${formatMeters(tolerance.horizontalToleranceM)}")
                KeyValueRow("Vertical", "${formatMeters(delta?.verticalErrorM)} / ${if (tolerance.checkVertical) formatMeters(tolerance.verticalToleranceM) else "not checked"}")
                KeyValueRow("Direct distance", formatMeters(delta?.distance3dM))
                // Branch order decides the message. A status that is within tolerance but fails QC
                // falls to blockedByQc, and one that is reached only horizontally gets the height
                // message before any QC check.
                val message = when {
                    status.withinTolerance && status.qcOk -> "Within tolerance"
                    status.blockedByQc -> "Within tolerance, but QC blocks it: ${status.qcFailures.joinToString("; ")}"
                    status.reached -> "Horizontally within tolerance; height out of tolerance"
                    !status.qcOk -> "Out of tolerance; QC: ${status.qcFailures.joinToString("; ")}"
                    else -> "Out of tolerance"
                }
                // The colour follows reached alone, so a horizontally reached target is green even
                // when the height is out of tolerance.
                Text(message, color = if (status.reached) StatusColors.good else MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.SemiBold)
            }
        }
        val stakeout = ws.stakeout
        // Keyed on stakeout, the bound reference keeps one identity across recompositions and is
        // rebuilt only when ws.stakeout changes.
        val measure = remember(stakeout) { stakeout::measurePoint }
        // A null status leaves the button disabled, and its colour turns green once the target is
        // reached.
        Button(
            onClick = measure,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = status?.canMeasure == true,
            colors = ButtonDefaults.buttonColors(containerColor = if (status?.reached == true) StatusColors.good else MaterialTheme.colorScheme.primary),
        ) { Text(measureLabel) }
        // Uses the inverse of the button's enabled condition, so this hint shows exactly when
        // measuring is off.
        if (status == null || !status.canMeasure) {
            Text("Measuring is disabled until the receiver meets the stakeout QC limits.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Composed outside SubScreen, so it draws even when the content lambda returned early on a
    // system mismatch.
    StakeoutMeasureDialog(measureUi, ws)
}
