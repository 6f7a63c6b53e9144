/*
 * Renders one as-staked record: a header row with the target name and a status badge, then the
 * shared as-staked body, then a delete button. The button only writes this entity into the
 * caller's deleting state, so removing the record is left to whoever observes that state.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanmevan.app.data.db.StakeoutResultEntity

@Composable
internal fun StakedHistoryRowContent(entity: StakeoutResultEntity, deleting: MutableState<StakeoutResultEntity?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the name take all width the badge leaves free.
        Text(entity.targetName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // A record counts as staked only when QC passed and it was within tolerance; QC is checked
        // first, so a record failing both shows "QC failed".
        val ok = entity.qcResult == "PASS" && entity.withinTolerance
        Text(
            if (ok) "✓ Staked" else "⚠ ${if (entity.qcResult != "PASS") "QC failed" else "Out of tolerance"}",
            color = if (ok) StatusColors.good else StatusColors.warn,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold
        )
    }
    AsStakedBody(entity)
    TextButton({ deleting.value = entity }) { Icon(Icons.Filled.Delete, null); Spacer(Modifier.width(6.dp)); Text("Delete as-staked record") }
}
