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
