package com.lanmevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.cad.CadConversion
import com.lanmevan.app.domain.cad.CadCoordinateConverter
import com.lanmevan.app.domain.cad.CadEntity
import com.lanmevan.app.domain.cad.CadPoint
import com.lanmevan.app.domain.cad.CadPointSelection
import com.lanmevan.app.domain.stakeout.TargetSource

// Rows and filters of the stakeout target list, and the CAD sheet's "stake out this point".

/**
 * One clickable list row: a leading icon, a title with a secondary line, and trailing actions.
 * The selected row is drawn on the surface-variant colour.
 */
@Composable
internal fun ListRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
                RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = if (selected) ColorPrimary else ColorTextSec)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ColorTextSec)
        }
        trailing()
    }
}

/**
 * Source filter chips for the target list. Null means every source is shown ("All"); otherwise
 * only the sources in the set are. From "All", a chip shows only its source; further chips toggle
 * their source, and a set that holds every source again goes back to null.
 */
@Composable
internal fun SourceFilterRow(
    selected: Set<TargetSource>?,
    onChange: (Set<TargetSource>?) -> Unit,
) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FilterChip(selected == null, { onChange(null) }, label = { Text("All") })
        TargetSource.entries.forEach { source ->
            FilterChip(
                selected = selected != null && source in selected,
                onClick = {
                    val next = when {
                        selected == null -> setOf(source)
                        source in selected -> selected - source
                        else -> selected + source
                    }
                    onChange(if (next.size == TargetSource.entries.size) null else next)
                },
                label = { Text(source.shortLabel()) },
            )
        }
    }
}

/**
 * Turns the CAD point picked in the selection sheet into a stakeout target and starts navigating
 * to it. The drawing point is converted into the project grid; the matching survey point is
 * recorded as the target's source, so an earlier target for the same point is reused. [sending]
 * is true while the save runs, so a second tap does nothing.
 */
internal fun startStakeout(
    converter: CadCoordinateConverter,
    picked: CadPoint,
    matching: SurveyPointEntity,
    direct: CadPointSelection,
    ws: WorkspaceViewModel,
    entity: CadEntity,
    fileName: String,
    pointName: String,
    sending: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onStakeout: () -> Unit,
) {
    if (sending.value) return
    val converted = converter.toProject(picked)
    if (converted !is CadConversion.Ok) {
        ws.postMessage((converted as CadConversion.Refused).reason)
        return
    }
    sending.value = true
    val job = ws.stakeout.saveCadTarget(
        easting = converted.easting,
        northing = converted.northing,
        layer = entity.layer,
        fileName = fileName,
        preferredName = pointName.ifBlank { direct.name },
        sourcePointId = matching.id,
    ) { id ->
        ws.stakeout.selectTarget(id)
        onDismiss()
        onStakeout()
    }
    // A refused save reports its message through the workspace and never calls back, so the
    // flag is cleared on completion either way.
    job.invokeOnCompletion { sending.value = false }
}
