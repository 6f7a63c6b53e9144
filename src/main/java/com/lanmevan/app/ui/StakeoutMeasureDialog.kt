/*
 * Shows at most one alert dialog for the current stakeout measure state: a failure message, a list
 * of QC reasons when the measurement was blocked, or a summary of the saved as-staked point. In
 * every dialog, both the OK button and dismissing the dialog call the stakeout's
 * dismissMeasureMessage, so the dialog is redrawn from whatever state is passed in next.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanmevan.app.StakeoutMeasureUi
import com.lanmevan.app.WorkspaceViewModel

// Dialog that reports the result of a stakeout measurement: idle, blocked, failed or saved.
// --- Measure dialog ------------------------------------------------------------------------------

@Composable
internal fun StakeoutMeasureDialog(m: StakeoutMeasureUi, ws: WorkspaceViewModel) {
    when (m) {
        // In the idle state nothing is composed, so no dialog appears.
        StakeoutMeasureUi.Idle -> Unit
        is StakeoutMeasureUi.Failed -> AlertDialog(
            onDismissRequest = ws.stakeout::dismissMeasureMessage,
            confirmButton = {
                TextButton(onClick = ws.stakeout::dismissMeasureMessage) { Text("OK") }
            },
            title = { Text("Measure failed") },
            text = { Text(m.message) },
        )
        is StakeoutMeasureUi.Blocked -> AlertDialog(
            onDismissRequest = ws.stakeout::dismissMeasureMessage,
            confirmButton = {
                TextButton(onClick = ws.stakeout::dismissMeasureMessage) { Text("OK") }
            },
            title = { Text("Measurement blocked — QC failed") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This fixed sentence always comes before the reasons, so the dialog still
                    // explains itself when the reason list is empty.
                    Text("The receiver does not meet the stakeout QC limits, so no as-staked point was saved.")
                    // Each reason string becomes its own Text line, in list order, spaced 6dp
                    // apart by the enclosing Column.
                    m.reasons.forEach {
                        Text(it, color = StatusColors.bad, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
        )
        is StakeoutMeasureUi.Saved -> AlertDialog(
            onDismissRequest = ws.stakeout::dismissMeasureMessage,
            confirmButton = {
                TextButton(onClick = ws.stakeout::dismissMeasureMessage) { Text("OK") }
            },
            title = { Text("As-staked point saved") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { AsStakedBody(m.result) } },
        )
    }
}
