/*
 * Lists as-staked records from the workspace's stakeout results, either all of them or only those
 * whose targetId matches, and draws each one with AsStakedBody. Deleting takes two steps: the
 * Delete button only stores the record in local state, which opens a confirmation dialog.
 * Confirming passes the record's id to deleteResult and clears that state, while cancelling only
 * clears it. When targetId matches a loaded target, a details card and an EDIT action appear above
 * the records.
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.StakeoutResultEntity
import com.lanmevan.app.domain.survey.Solution
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The pattern is fixed, but digits follow the device default locale, unlike the Locale.US number
 * formats below.
 */
private val stakeDate = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())

/**
 * As-staked records, either all of them (no target) or only those of one design
 * point, each deletable after a confirmation.
 */
@Composable
fun AsStakedHistoryScreen(ws: WorkspaceViewModel, targetId: Long?, onBack: () -> Unit, onEdit: ((Long) -> Unit)? = null) {
    val all by ws.stakeout.results.collectAsStateWithLifecycle()
    // One target's page (its "Point info") shows the design values and leads to its edit form.
    val targets by ws.stakeout.targets.collectAsStateWithLifecycle()
    // This is null when there is no targetId or no loaded target has that id, for example before
    // the targets flow has a match. Records are still filtered by targetId, but no details card or
    // EDIT button appears.
    val target = targetId?.let { id -> targets.firstOrNull { it.target.id == id }?.target }
    // A null target shows every record.
    val results = remember(all, targetId) {
        // Keyed on both the list and the id, so the filter only reruns when one of them changes.
        if (targetId == null) all else all.filter { it.targetId == targetId }
    }
    // Holds the record waiting for confirmation. Null means no dialog is shown.
    var deleting by remember { mutableStateOf<StakeoutResultEntity?>(null) }
    SubScreen(
        if (targetId == null) "As-staked" else "As-staked history", onBack,
        actions = { if (target != null && onEdit != null) TextButton(onClick = { onEdit(target.id) }) { Text("EDIT") } },
    ) {
        if (target != null) SectionCard(target.name) { StakeoutTargetDetails(target) }
        if (results.isEmpty()) {
            SectionCard("") {
                Text("No as-staked records.", style = MaterialTheme.typography.bodySmall)
            }
        }
        for (r in results) {
            SectionCard("") {
                AsStakedBody(r)
                TextButton(onClick = { deleting = r }) { Text("Delete") }
            }
        }
    }
    // Copied into a local val so the delegated var can be smart-cast to non-null inside the dialog
    // lambdas.
    val toDelete = deleting
    if (toDelete != null) {
        ConfirmDialog(
            "Delete as-staked record?",
            "The record for ${toDelete.targetName} will be deleted. The design point stays in the list.",
            "DELETE",
            {
                ws.stakeout.deleteResult(toDelete.id)
                deleting = null
            },
            { deleting = null },
            destructive = true,
        )
    }
}

/** Design values, measured values, deltas and quality of one as-staked record. */
@Composable
internal fun AsStakedBody(r: StakeoutResultEntity) {
    Text(
        "Design",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.labelMedium
    )
    // Locale.US keeps a dot as the decimal separator on any device, so 1234.5 shows as "1234.500".
    KeyValueRow("E", "%.3f".format(Locale.US, r.targetE))
    KeyValueRow("N", "%.3f".format(Locale.US, r.targetN))
    // A missing design height reads "not set", while a missing measured height below reads "-".
    KeyValueRow("Z", r.targetZ?.let { "%.3f".format(Locale.US, it) } ?: "not set")
    Text(
        "Measured",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.labelMedium
    )
    KeyValueRow("E", "%.3f".format(Locale.US, r.measuredE))
    KeyValueRow("N", "%.3f".format(Locale.US, r.measuredN))
    KeyValueRow("Z", r.measuredZ?.let { "%.3f".format(Locale.US, it) } ?: "-")
    KeyValueRow("dE", signed3(r.deltaE))
    KeyValueRow("dN", signed3(r.deltaN))
    KeyValueRow("dZ", r.deltaZ?.let { signed3(it) } ?: "-")
    KeyValueRow("Horizontal", m3(r.horizontalErrorM))
    KeyValueRow("Vertical", r.verticalErrorM?.let { m3(it) } ?: "-")
    KeyValueRow("3D", r.error3dM?.let { m3(it) } ?: "-")
    // Stored as the enum name; an unknown name is shown as it is.
    KeyValueRow("Solution", Solution.entries.firstOrNull { it.name == r.solution }?.label ?: r.solution)
    KeyValueRow("Satellites", r.satellites.toString())
    KeyValueRow("HDOP", r.hdop?.let { "%.1f".format(Locale.US, it) } ?: "not reported")
    KeyValueRow("VDOP", r.vdop?.let { "%.1f".format(Locale.US, it) } ?: "not reported")
    KeyValueRow("PDOP", r.pdop?.let { "%.1f".format(Locale.US, it) } ?: "not reported")
    KeyValueRow("Corr. age", r.correctionAgeSec?.let { "%.1f s".format(Locale.US, it) } ?: "not reported")
    KeyValueRow("Reference", r.referenceStationId ?: "not reported")
    KeyValueRow("QC", r.qcResult)
    // Empty or whitespace-only messages add no line.
    if (r.qcMessage.isNotBlank()) {
        Text(
            r.qcMessage,
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The timestamp is read as epoch milliseconds by Date.
    KeyValueRow("Time", stakeDate.format(Date(r.timestamp)))
    // A blank operator, including whitespace only, is shown as "-".
    KeyValueRow("Operator", r.operator.ifBlank { "-" })
}
