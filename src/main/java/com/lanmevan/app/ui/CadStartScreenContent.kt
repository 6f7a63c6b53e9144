/*
 * Renders recently opened CAD files as one clickable row per entry, followed by a button that
 * clears the whole list. Every action goes through ws.cad. The rows are read from the recent
 * State, so they recompose when that list changes.
 */
package com.lanmevan.app.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.CadRecentEntity
import java.util.Date

internal class CadStartScreenContent(
    private val ws: WorkspaceViewModel,
    private val recent: State<List<CadRecentEntity>>,
) {
    @Composable
    fun Content() {
        // An empty list leaves only the Close All button.
        recent.value.forEach { r ->
            Row(
                Modifier.fillMaxWidth().clickable { ws.cad.open(Uri.parse(r.uri), false) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(r.displayName, fontWeight = FontWeight.Medium)
                    // Date reads lastOpenedAt as epoch milliseconds, and cadDate formats it after
                    // the counts, for example "120 entities, 4 layers - …".
                    Text(
                        "${r.entityCount} entities, ${r.layerCount} layers - ${cadDate.format(Date(r.lastOpenedAt))}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary
                    )
                }
                // Closes only this entry, passing its id, while Close All below calls clearRecent
                // with no id.
                TextButton({ ws.cad.forgetRecent(r.id) }) { Text("Close") }
            }
        }
        TextButton({ ws.cad.clearRecent() }) { Text("Close All") }
    }
}
