package com.lanmevan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.ui.design.GeoCard
import com.lanmevan.app.ui.design.StateChip

// Cards, tabs and labels of the coordinate-system list and editor.

/**
 * One saved coordinate system in the list: name, summary and how many projects use it. The
 * active project's system carries an ACTIVE chip. Tapping the card opens it.
 */
@Composable
internal fun CoordinateSystemCard(
    system: CoordinateSystemDef,
    projectCount: Int,
    overrideCount: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    GeoCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                system.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            if (selected) StateChip("ACTIVE", StatusColors.good)
        }
        Text(system.summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        Text(
            when (projectCount) {
                0 -> "Not used by a project"
                1 -> "Used by 1 project"
                else -> "Used by $projectCount projects"
            } + (if (overrideCount > 0) " · $overrideCount override(s)" else "") + " · version ${system.version}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}

/**
 * The editor's section tabs, in [CsSection] order, so a tab's index is its section's ordinal.
 * A section with field errors is marked with "!".
 */
@Composable
internal fun CsTabs(
    selected: CsSection,
    errorSections: Set<CsSection>,
    onSelect: (CsSection) -> Unit,
) {
    CsSection.entries.forEach { section ->
        val hasError = section in errorSections
        Tab(
            selected = section == selected,
            onClick = { onSelect(section) },
            text = {
                Text(
                    if (hasError) "${section.label} !" else section.label,
                    color = if (hasError) StatusColors.bad else androidx.compose.ui.graphics.Color.Unspecified,
                )
            },
        )
    }
}

/** The label of a template in the "start from template" menu. */
@Composable
internal fun TemplateLabel(template: CsTemplate) {
    Text(template.label, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Body of one system's card in the list section: name, summary, whether the active project uses
 * it, and edit / share / delete. A system assigned to the active project cannot be deleted here;
 * delete only records the system in [deleting] for the confirm dialog.
 */
@Composable
internal fun coordinateSystemItem(
    def: CoordinateSystemDef,
    assigned: Boolean,
    onEdit: (Long) -> Unit,
    ws: WorkspaceViewModel,
    context: Context,
    deleting: MutableState<CoordinateSystemDef?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(def.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (assigned) StateChip("PROJECT", StatusColors.good)
    }
    Text(def.summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { onEdit(def.id) }) { Text("Edit") }
        OutlinedButton(onClick = { shareCoordinateSystem(context, def) }) { Text("Share") }
        TextButton(onClick = { deleting.value = def }, enabled = !assigned) {
            Text("Delete", color = if (assigned) MaterialTheme.colorScheme.secondary else StatusColors.bad)
        }
    }
}
