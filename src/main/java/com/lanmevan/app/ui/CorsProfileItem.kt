/*
 * Renders the body of one CORS profile card in Compose, with a status chip, details and action
 * buttons. The constructor captures everything, and invoke() reads the two State values while
 * composing, so the card recomposes when the link state or settings change. Actions never change
 * data here. Connect and disconnect go to the workspace view model, edit passes the profile id to
 * onEdit, and delete stores the profile in deletingState for whoever observes it.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.describe
import com.lanmevan.app.data.db.AppSettingsEntity
import com.lanmevan.app.data.db.CorsProfileEntity
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ui.design.StateChip

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * isActive and running are plain values fixed for this instance, while ntripState and
 * settingsState are read on every composition.
 */
internal class CorsProfileItem(
    private val isActive: Boolean,
    private val profile: CorsProfileEntity,
    private val ntripState: State<NtripLinkState>,
    private val settingsState: State<AppSettingsEntity>,
    private val workspace: WorkspaceViewModel,
    private val running: Boolean,
    private val onEdit: (Long) -> Unit,
    private val deletingState: MutableState<CorsProfileEntity?>
) {

  /** Card content for one CORS profile: name, link state, details and actions. */
  @Composable
  operator fun invoke() {
    // Row: horizontal layout.
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Text: shows content.
      Text(text = profile.name, modifier = Modifier.weight(1.0f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      // Only the active profile reflects the live link state.
      val (chipLabel, chipColor) = if(isActive) {
        // This when produces a value and has no else branch, so it must cover every NtripLinkState
        // subtype; a new subtype won't compile until it gets a label here.
        when(ntripState.value) {
          is NtripLinkState.LoggedIn -> "CONNECTED" to StatusColors.good
          is NtripLinkState.Connecting,
          is NtripLinkState.Reconnecting -> "CONNECTING" to StatusColors.warn
          is NtripLinkState.Unauthorized -> "AUTH FAILED" to StatusColors.bad
          is NtripLinkState.Error -> "ERROR" to StatusColors.bad
          is NtripLinkState.Disconnected -> "DISCONNECTED" to StatusColors.idle
        }
      }
      else {
        "DISCONNECTED" to StatusColors.idle
      }
      StateChip(chipLabel, chipColor)
    }
    // The RTCM detail line, formatted by describe, appears only for the active profile.
    if(isActive) {
      // Text: shows content.
      Text(text = "RTCM: ${describe(ntripState.value)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    // An active profile never shows this badge, even when its id matches lastCorsProfileId.
    if(!isActive && settingsState.value.lastCorsProfileId == profile.id) {
      // Text: shows content.
      Text(text = "Last used", color = StatusColors.idle, style = MaterialTheme.typography.labelMedium)
    }
    KeyValueRow("Caster", "${profile.host}:${profile.port}")
    KeyValueRow("Mountpoint", profile.mountpoint)
    KeyValueRow("User", if(profile.username.isBlank()) "-" else profile.username)
    // The password is never shown; any non-blank passwordEnc becomes eight bullets whatever its
    // length.
    KeyValueRow("Password", if(profile.passwordEnc.isBlank()) "not set" else "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022")
    KeyValueRow("Send GGA", if(profile.sendGga) "Yes" else "No")
    // A null lastUsedAt drops the row; otherwise it is read as epoch milliseconds and formatted
    // with the device locale's month names in 24-hour time.
    profile.lastUsedAt?.let { lastUsedAt ->
      KeyValueRow("Last used", SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(Date(lastUsedAt)))
    }
    // Row: horizontal layout.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      if(isActive) {
        Button(onClick = workspace::disconnectCors) {
          Text("Disconnect")
        }
      }
      else {
        // Connect is disabled while running is true, but Disconnect on the active profile always
        // stays enabled.
        Button(onClick = { workspace.connectCors(profile.id) }, enabled = !running) {
          Text("Connect")
        }
      }
      TextButton(onClick = { onEdit(profile.id) }) {
        Text("Edit")
      }
      // Nothing is deleted here; it only records the profile in deletingState.
      TextButton(onClick = { deletingState.value = profile }) {
        Text("Delete")
      }
    }
  }
}
