/*
 * Shows the project's logged COGO calculations as a list, grouped under date headings, with a
 * CLEAR action behind a confirmation dialog. The list comes from a lifecycle-aware collection of
 * the workspace's history flow, so it redraws whenever that flow emits.
 */
package com.lanmevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formatted day strings serve as grouping keys, so two entries created hours apart on the same
 * date in the default time zone share one heading.
 */
private val cogoDay = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

// ---- History -------------------------------------------------------------

@Composable
fun CogoHistoryScreen(ws: WorkspaceViewModel, onBack: () -> Unit, onOpen: (CogoTool) -> Unit) {
    val history by ws.cogo.history.collectAsStateWithLifecycle()
    var confirmClear by remember { mutableStateOf(false) }
    SubScreen("COGO history", onBack, actions = {
        if (history.isNotEmpty()) {
            // Only raises the flag; nothing is removed until the dialog is confirmed.
            TextButton(onClick = { confirmClear = true }) { Text("CLEAR") }
        }
    }) {
        if (history.isEmpty()) {
            SectionCard("") {
                Text("No COGO calculations yet — run a tool and it will be logged here.")
            }
        }
        // A day heading is shown whenever the date changes between entries.
        var lastDay = ""
        // Grouping compares each entry only with the one before it, so same-day entries separated
        // by another day get a repeated heading.
        history.forEach { h ->
            val day = cogoDay.format(Date(h.createdAt))
            if (day != lastDay) {
                lastDay = day
                Text(day, style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold)
            }
            HistoryRow(ws, h, onOpen)
        }
    }
    if (confirmClear) {
        ConfirmDialog(
            title = "Clear COGO history?",
            message = "Every recorded calculation for this project will be removed. " +
                "Saved points are not affected.",
            confirmLabel = "CLEAR",
            onConfirm = { ws.cogo.clearHistory(); confirmClear = false },
            onDismiss = { confirmClear = false },
            destructive = true
        )
    }
}
