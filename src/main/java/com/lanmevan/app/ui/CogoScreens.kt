/*
 * Builds the COGO screens in Compose from state flows on a shared WorkspaceViewModel. A home
 * screen shows the tool list only once there is an active project and coordinate system. A
 * per-tool wrapper passes the current display state to each tool's content. A helper replays
 * stored inputs into a tool. Navigation is left to callbacks from the caller. The reopen request
 * is cleared from the view model only after a matching tool has applied it.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.CogoDisplay
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.repo.CogoInputs
import com.lanmevan.app.domain.cogo.CogoKind
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun CogoHomeScreen(
    ws: WorkspaceViewModel,
    onBack: () -> Unit,
    onOpenTool: (CogoTool) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    onSetCoordinateSystem: () -> Unit,
) {
    val system by ws.activeSystem.collectAsStateWithLifecycle()
    val active by ws.activeProject.collectAsStateWithLifecycle()
    val history by ws.cogo.history.collectAsStateWithLifecycle()

    SubScreen(
        title = "COGO",
        onBack = onBack,
        actions = { TextButton(onClick = onOpenSettings) { Text("Settings") } },
    ) {
        // Checks run in order: without a project the screen stops here, so the coordinate-system
        // prompt appears only once a project is open.
        if (active == null) {
            SectionCard("") { EmptyState("No active project", "Open a project from the workspace to begin.") }
            return@SubScreen
        }
        if (system == null) {
            SectionCard("") {
                EmptyState(
                    body = "Set a coordinate system for this project before running COGO.",
                    actionLabel = "Set coordinate system",
                    onAction = onSetCoordinateSystem,
                )
            }
            return@SubScreen
        }

        KeyValueRow("Coordinate system", system?.name ?: "-")
        Text(
            "Calculations are plane geometry on this system's grid, and work with the receiver " +
                "disconnected.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        // One full-width button per CogoTool entry, in declaration order; the chosen entry is
        // passed to onOpenTool.
        CogoTool.entries.forEach { tool ->
            OutlinedButton(onClick = { onOpenTool(tool) }, modifier = Modifier.fillMaxWidth()) {
                Text(tool.title)
            }
        }
        OutlinedButton(onClick = onOpenHistory, modifier = Modifier.fillMaxWidth()) {
            Text("Calculation history (${history.size})")
        }
    }
}

@Composable
internal fun CogoScreen(
    model: WorkspaceViewModel,
    tool: CogoTool,
    onBack: () -> Unit,
    content: @Composable (display: CogoDisplay) -> Unit,
) {
    val display by model.cogo.display.collectAsStateWithLifecycle()
    val system by model.activeSystem.collectAsStateWithLifecycle()

    SubScreen(title = tool.title, onBack = onBack) {
        // Unlike the home screen, this checks only the system, so the "No active project" message
        // also covers an open project that has no system set.
        if (system == null) {
            SectionCard("") { EmptyState("No active project", "A coordinate system is required.") }
            return@SubScreen
        }
        KeyValueRow("CRS", system?.name ?: "-")
        content(display)
    }
}

/** Consumes a pending "reopen with these inputs" request for the given tool. */
@Composable
internal fun rememberReopen(model: WorkspaceViewModel, tool: CogoTool, apply: (Map<String, String>) -> Unit) {
    val pending by model.cogo.reopen.collectAsStateWithLifecycle()
    // Keyed on the request id, so the effect reruns only when a new request arrives; a request for
    // a different tool kind stays pending for that tool's screen to consume.
    LaunchedEffect(pending?.id) {
        val entry = pending ?: return@LaunchedEffect
        if (CogoKind.fromName(entry.kind) == tool.kind) {
            apply(CogoInputs.decode(entry.inputs))
            model.cogo.consumeReopen()
        }
    }
}

/**
 * Returns null when the key is absent or the value does not parse, for example "12.5" gives 12.5
 * and "abc" gives null.
 */
internal fun Map<String, String>.d(key: String): Double? = this[key]?.toDoubleOrNull()

private val cogoTime = SimpleDateFormat("HH:mm", Locale.getDefault())

private val cogoDay = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
