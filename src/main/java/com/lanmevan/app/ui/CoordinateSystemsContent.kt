/*
 * Renders the coordinate-system section of a workspace screen as Compose content inside a column:
 * two action buttons, a help card when the list is empty, one card per system, and a closing note.
 * Reading systems.value and active.value during composition makes the section recompose when
 * either state changes.
 */
package com.lanmevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef

/** Section: list and manage coordinate systems. */
private class CoordinateSystemsContent(
    private val onNew: () -> Unit,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val systems: State<List<CoordinateSystemDef>>,
    private val active: State<ProjectEntity?>,
    private val onEdit: (Long) -> Unit,
    private val ws: WorkspaceViewModel,
    private val context: Context,
    private val deleting: MutableState<CoordinateSystemDef?>
) {
    @Composable
    fun ColumnScope.Content() {
    Button(onClick = onNew, modifier = Modifier.fillMaxWidth()) { Text("New coordinate system") }
    OutlinedButton(onClick = remember(picker) { { picker.launch(arrayOf("*/*")) } }, modifier = Modifier.fillMaxWidth()) {
        Text("Pick coordinate system")
    }
    // This card shows only when there are no systems; otherwise the loop below draws one card for
    // each system.
    if (systems.value.isEmpty()) SectionCard("") {
        Text("A coordinate system name is required and the code may be an EPSG code or a custom grid. Grid files are picked in the devise, not set here. Assign one to a project to compute points.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)
    }
    // A system counts as assigned when its id matches the active project's coordinateSystemId;
    // with no active project, every item gets false.
    systems.value.forEach { def ->
        val assigned = active.value?.coordinateSystemId == def.id
        SectionCard("") {
            coordinateSystemItem(def, assigned, onEdit, ws, context, deleting)
        }
    }
    // The note is drawn below the cards whether or not the list is empty.
    Text("A coordinate system is assigned per project. Changing one that has surveyed points creates a new version; existing points keep the version they were computed with.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    }
}
