/*
 * Renders the projects screen into a column: a new-project button, a search field, the matching
 * project cards and a collapsible list of archived projects. All state lives in State and
 * MutableState holders passed in by the caller; reading their values during composition makes the
 * screen redraw when they change, and click handlers write back to query, expandedId, deleting and
 * showArchived. Opening, archiving and restoring go through the view model. Delete clicks only
 * record the chosen summary in deleting, leaving any confirmation or removal to whoever observes
 * that holder.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.ProjectSummary
import com.lanmevan.app.ui.design.PrimaryActionButton

/**
 * Holds no state of its own, only references to the caller's holders and callbacks.
 */
class ProjectsScreenContent(
    private val onNewProject: () -> Unit,
    private val projects: State<List<ProjectSummary>>,
    private val query: MutableState<String>,
    private val ws: WorkspaceViewModel,
    private val onOpenSurvey: () -> Unit,
    private val onProjectInfo: (Long) -> Unit,
    private val activeId: State<Long?>,
    private val expandedId: MutableState<Long?>,
    private val deleting: MutableState<ProjectSummary?>,
    private val archived: State<List<ProjectSummary>>,
    private val showArchived: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(it: ColumnScope) {
        PrimaryActionButton("+ NEW PROJECT", onNewProject)

        // The search field appears only while at least one active project exists.
        if (projects.value.isNotEmpty()) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search projects") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )
        }

        if (projects.value.isEmpty()) {
            SectionCard(title = "") {
                Text(
                    "No projects yet. Start by creating one!",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                )
            }
        }

        // A blank query shows every project; otherwise match the trimmed query against the name.
        val filteredProjects = projects.value.filter {
            // For example, the query "  Road " trims to "Road" and matches a project named "Ring
            // road survey", because case is ignored.
            query.value.isBlank() || it.project.name.contains(query.value.trim(), ignoreCase = true)
        }

        for (summary in filteredProjects) {
            // A null activeId equals no project id, so no card is marked active.
            val isActive = activeId.value == summary.project.id
            val isExpanded = expandedId.value == summary.project.id

            ProjectCard(
                summary = summary,
                isActive = isActive,
                isExpanded = isExpanded,
                onExpandToggle = {
                    expandedId.value = if (expandedId.value == summary.project.id) null
                    else summary.project.id
                },
                onOpen = { ws.openProject(summary.project.id); onOpenSurvey() },
                onInfo = { onProjectInfo(summary.project.id) },
                onArchive = { ws.archiveProject(summary.project.id, true) },
                onDelete = { deleting.value = summary }
            )
        }

        // The toggle and its count appear only when archived projects exist, such as "Show
        // archived (3)".
        if (archived.value.isNotEmpty()) {
            TextButton(onClick = { showArchived.value = !showArchived.value }) {
                Text(
                    if (showArchived.value) "Hide archived (${archived.value.size})"
                    else "Show archived (${archived.value.size})"
                )
            }

            if (showArchived.value) {
                for (arch in archived.value) {
                    // Each archived project gets its own card titled "Archived".
                    SectionCard("Archived") {
                        Text(arch.project.name, style = MaterialTheme.typography.titleMedium)
                        Row {
                            // Restoring calls the same archive method as archiving, with false
                            // instead of true.
                            TextButton(onClick = { ws.archiveProject(arch.project.id, false) }) {
                                Text("Restore")
                            }
                            // Archived projects share the deleting holder with active ones, so
                            // deletion is handled the same way for both.
                            TextButton(onClick = { deleting.value = arch }) {
                                Text("Delete")
                            }
                        }
                    }
                }
            }
        }
    }
}
