package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.cloud.SyncStatus
import com.lanmevan.app.ui.design.SectionHeader
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Cloud account: sign up, sign in and password reset while signed out; the sync status, its
 * conflicts and sign-out while signed in.
 */
@Composable
fun AccountScreen(ws: WorkspaceViewModel, onBack: () -> Unit) {
    val user by ws.corsAccount.collectAsStateWithLifecycle()
    val sync by ws.cloud.sync.status.collectAsStateWithLifecycle()
    val corsStatus by ws.corsSync.status.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The last account call's outcome: an error text, or a confirmation.
    var result by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Runs one account call; a null answer means it succeeded.
    fun run(okText: String?, call: suspend () -> String?) {
        busy = true
        result = null
        scope.launch {
            result = call() ?: okText
            busy = false
        }
    }

    SubScreen("Account & cloud sync", onBack) {
        if (!ws.cloud.auth.configured) {
            Text(
                "Cloud sync is not configured in this build. Projects, points and CORS profiles stay on this device.",
                color = StatusColors.warn,
            )
        }
        val signedIn = user
        if (signedIn == null) {
            SectionHeader("Sign in")
            OutlinedTextField(
                email, { email = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { run(null) { ws.signIn(email, password) } },
                    enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                ) { Text("SIGN IN") }
                OutlinedButton(
                    onClick = { run(null) { ws.signUp(email, password) } },
                    enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                ) { Text("SIGN UP") }
            }
            TextButton(
                onClick = { run("A password reset email was sent to ${email.trim()}.") { ws.sendPasswordReset(email) } },
                enabled = !busy && email.isNotBlank(),
            ) { Text("Forgot password? Send a reset email") }
        } else {
            SectionHeader("Signed in")
            KeyValueRow("Account", signedIn.email ?: signedIn.displayName ?: signedIn.uid)
            OutlinedButton(onClick = { ws.signOut(); result = null }, modifier = Modifier.fillMaxWidth()) {
                Text("SIGN OUT")
            }
        }
        result?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        SectionHeader("Sync")
        StatusRow(syncColor(sync.state), sync.state.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
        if (sync.message.isNotBlank()) Text(sync.message, style = MaterialTheme.typography.bodySmall)
        KeyValueRow("Last sync", sync.lastSyncAt?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: "Never")
        KeyValueRow("Pending", sync.pending.toString())
        sync.filesNote?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (signedIn != null) {
            OutlinedButton(
                onClick = { scope.launch { ws.cloud.sync.syncNow() } },
                enabled = sync.state != SyncStatus.State.SYNCING,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("SYNC NOW") }
        }
        // Each conflict is settled one way or the other by the user.
        sync.conflicts.forEach { c ->
            SectionCard("Conflict: ${c.name}") {
                Text(
                    "Changed in the cloud by ${c.cloudUpdatedBy} on " +
                        DateFormat.getDateTimeInstance().format(Date(c.cloudUpdatedAt)) + ".",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { scope.launch { ws.cloud.sync.keepThisPhone(c.localProjectId) } }) {
                        Text("Keep this phone")
                    }
                    OutlinedButton(onClick = { scope.launch { ws.cloud.sync.keepCloud(c.localProjectId) } }) {
                        Text("Keep cloud")
                    }
                }
            }
        }
        SectionHeader("CORS profiles")
        Text(corsStatus, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun syncColor(state: SyncStatus.State) = when (state) {
    SyncStatus.State.IDLE -> StatusColors.good
    SyncStatus.State.SYNCING -> StatusColors.info
    SyncStatus.State.CONFLICT, SyncStatus.State.OFFLINE -> StatusColors.warn
    SyncStatus.State.ERROR -> StatusColors.bad
    SyncStatus.State.NOT_CONFIGURED, SyncStatus.State.SIGNED_OUT -> StatusColors.idle
}
