/*
 * Renders one COGO history entry as a card and the COGO units and precision settings screen, both
 * backed by the cogo part of WorkspaceViewModel. The history row turns the stored kind string into
 * a CogoKind and a CogoTool, which set the row's label and whether Reopen is offered. The settings
 * screen collects the display flow and sends each stepper press back through the ws.cogo setters,
 * so the numbers shown change only when the flow emits again.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.CogoHistoryEntity
import com.lanmevan.app.domain.cogo.CogoKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ─────────────────────── History ───────────────────────

private val cogoTime = SimpleDateFormat("HH:mm", Locale.getDefault())

@Composable
internal fun HistoryRow(ws: WorkspaceViewModel, h: CogoHistoryEntity, onOpen: (CogoTool) -> Unit) {
    // fromName can give null, and the label line then falls back to the raw stored string.
    val kind = CogoKind.fromName(h.kind)
    // A null tool hides the Reopen button, so an unknown kind can only be deleted.
    val tool = CogoTool.byKind(kind)
    SectionCard("") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // createdAt is read as epoch milliseconds and shown only as hour and minute in the
            // device locale, with no date.
            Text(cogoTime.format(Date(h.createdAt)), color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium)
            Text("  ${kind?.label ?: h.kind}", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The saved tag appears only when the entry is linked to a stored point.
            if (h.savedPointId != null) Text("saved",
                color = StatusColors.good, style = MaterialTheme.typography.labelMedium)
        }
        Text(h.title, style = MaterialTheme.typography.bodyMedium)
        Text(h.summary, color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The entry is loaded through ws.cogo first, and only then is the tool passed to
            // onOpen.
            if (tool != null) TextButton(onClick = { ws.cogo.openHistoryEntry(h); onOpen(tool) }) { Text("Reopen") }
            TextButton(onClick = { ws.cogo.deleteHistory(h.id) }) { Text("Delete") }
        }
    }
}

// ─────────────────────── COGO settings ───────────────────────

@Composable
fun CogoSettingsScreen(ws: WorkspaceViewModel, onBack: () -> Unit) {
    // The State object is kept along with its delegated value because CogoSettingsDropdowns takes
    // the State itself.
    val displayState = ws.cogo.display.collectAsStateWithLifecycle()
    val display by displayState
    SubScreen("COGO units and precision", onBack) {
        SectionCard("Units") {
            // Distance unit and angle format pickers; a choice is stored through ws.cogo.
            CogoSettingsDropdowns(ws, displayState)()
        }
        SectionCard("Precision") {
            // Decimal places: distances 0..6, angles (seconds) 0..4, as CogoSession clamps them.
            val distance = display.precision.distanceDecimals
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Distance decimals", modifier = Modifier.weight(1f))
                // At 3 decimals, − sends 2 and + sends 4; the buttons are disabled at 0 and 6, so
                // they never ask for a value outside that range.
                TextButton(onClick = { ws.cogo.setDistanceDecimals(distance - 1) }, enabled = distance > 0) { Text("−") }
                with(CogoSettingsNumberLabel1(distance)) { invoke() }
                TextButton(onClick = { ws.cogo.setDistanceDecimals(distance + 1) }, enabled = distance < 6) { Text("+") }
            }
            val angle = display.precision.angleDecimals
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Angle decimals", modifier = Modifier.weight(1f))
                // This stepper works the same way as the distance stepper but stops at 4.
                TextButton(onClick = { ws.cogo.setAngleDecimals(angle - 1) }, enabled = angle > 0) { Text("−") }
                with(CogoSettingsNumberLabel2(angle)) { invoke() }
                TextButton(onClick = { ws.cogo.setAngleDecimals(angle + 1) }, enabled = angle < 4) { Text("+") }
            }
        }
    }
}
