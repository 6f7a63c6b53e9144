/*
 * Builds the scrollable body of one survey point's detail view: three read-only sections drawn
 * from the point, an editable notes field, then action buttons. Data changes go straight to the
 * workspace view model, while rename, duplicate and delete only set MutableState flags owned by
 * the caller, which decides what to show next. The notes text also lives in caller-owned state, so
 * typed edits persist across recompositions until saved.
 */
package com.lanmevan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.SurveyPointEntity

internal class PointDetailsBody(
    private val notes: MutableState<String>,
    private val point: SurveyPointEntity,
    private val ws: WorkspaceViewModel,
    private val onBack: () -> Unit,
    private val context: Context,
    private val renaming: MutableState<Boolean>,
    private val duplicating: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on ColumnScope so the caller invokes it inside its own Column and
     * every element stacks vertically there.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Project coordinates
        SectionCard("Project coordinates") {
            ProjectCoordinatesContent(point)
        }

        // Raw GNSS position
        SectionCard("Receiver position (WGS 84, as measured)") {
            ReceiverPositionContent(point)
        }

        // Quality
        SectionCard("Quality") {
            QualityContent(point)
        }

        // Notes — local field, saved on demand
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it },
            label = { Text("Notes") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth()
        )
        // Recomputed on every recomposition: with stored notes "a" and typed "ab" the save button
        // is enabled, and typing back to "a" disables it again.
        val notesDirty = notes.value != point.notes
        Button(
            onClick = { ws.updateNotes(point.id, notes.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = notesDirty
        ) { Text("Save notes") }

        // Actions
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each button takes weight 1f, so the two share the row width equally; after
            // requesting a re-observation the screen is left via onBack.
            OutlinedButton(
                onClick = { ws.requestReobserve(point.id); onBack() },
                modifier = Modifier.weight(1f)
            ) { Text("Re-observe") }
            OutlinedButton(
                onClick = { shareText(context, pointText(point)) },
                modifier = Modifier.weight(1f)
            ) { Text("Share") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(
                onClick = { renaming.value = true },
                modifier = Modifier.weight(1f)
            ) { Text("Rename") }
            OutlinedButton(
                onClick = { duplicating.value = true },
                modifier = Modifier.weight(1f)
            ) { Text("Duplicate") }
        }
        Button(
            onClick = { ws.requestVerify(point.id) },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Verify collocation") }

        // Checks are looked up by point id.
        PointChecksSection(ws, point.id)

        // Only raises the confirmation flag; nothing is deleted by this click.
        TextButton(onClick = { confirmDelete.value = true }) {
            Text("Delete point", color = MaterialTheme.colorScheme.error)
        }
    }
}
