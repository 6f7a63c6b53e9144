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
private fun HistoryRow(ws: WorkspaceViewModel, h: CogoHistoryEntity, onOpen: (CogoTool) -> Unit) {
    // fromName can return null for a stored kind name it does not recognise, so kind stays
    // nullable here.
    val kind = CogoKind.fromName(h.kind)
    // With no matching tool the Reopen button is not shown, though Delete still is.
    val tool = CogoTool.byKind(kind)
    SectionCard("") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // createdAt is read as epoch milliseconds; only hour and minute are shown, so entries
            // from different days look alike.
            Text(cogoTime.format(Date(h.createdAt)), color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium)
            // Falls back to the raw stored name when the kind is unknown.
            Text("  ${kind?.label ?: h.kind}", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            if (h.savedPointId != null) Text("saved",
                color = StatusColors.good, style = MaterialTheme.typography.labelMedium)
        }
        Text(h.title, style = MaterialTheme.typography.bodyMedium)
        Text(h.summary, color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The entry is passed to ws.cogo before navigating, so that call has already run when
            // the tool screen opens.
            if (tool != null) TextButton(onClick = { ws.cogo.openHistoryEntry(h); onOpen(tool) }) { Text("Reopen") }
            TextButton(onClick = { ws.cogo.deleteHistory(h.id) }) { Text("Delete") }
        }
    }
}

// ─────────────────────── COGO settings ───────────────────────

@Composable
fun CogoSettingsScreen(ws: WorkspaceViewModel, onBack: () -> Unit) {
    // Collection pauses while the screen's lifecycle is below STARTED.
    val display by ws.cogo.display.collectAsStateWithLifecycle()
    SubScreen("COGO units and precision", onBack) {
        SectionCard("Units") {
            // Settings are shown read-only as raw enum names.
            Field("Distance / coordinate", display.distanceUnit.name)
            Field("Area", display.areaUnit.name)
            Field("Bearing format", display.bearingFormat.name)
            Field("Angle unit", display.angularUnit.name)
        }
        SectionCard("Precision") {
            Field("Distance decimals", display.distanceDecimals.toString())
            Field("Coordinate decimals", display.coordDecimals.toString())
            Field("Bearing seconds", display.bearingSeconds.toString())
        }
    }
}
