/*
 * Compose screens for listing CORS profiles and for creating or editing one. The list reads
 * profiles from the workspace and drops any that corsRepo does not mark visible. It reads link
 * state from the survey engine to mark the profile that is in use, and sends connect, disconnect
 * and delete actions back to the workspace. The editor keeps its form fields per profile id,
 * checks the port, can fetch the caster's mountpoint list into a picker dialog, and saves in a
 * coroutine. It leaves the screen only when the save returns no error.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.CorsProfileEntity
import com.lanmevan.app.ntrip.MountpointInfo
import com.lanmevan.app.ntrip.NtripLinkState
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun CorsProfilesScreen(
    ws: WorkspaceViewModel,
    engine: SurveyViewModel,
    onBack: () -> Unit,
    onNew: () -> Unit,
    onEdit: (Long) -> Unit,
) {
    // A null account gives a null key, so signing in or out also resets everything remembered
    // below.
    val account by ws.corsAccount.collectAsStateWithLifecycle()
    // Screen state is rebuilt whenever the signed-in CORS account changes.
    androidx.compose.runtime.key(account?.uid) {
        AccountCorsProfiles(ws, engine, onBack, onNew, onEdit)
    }
}

@Composable
private fun AccountCorsProfiles(
    ws: WorkspaceViewModel,
    engine: SurveyViewModel,
    onBack: () -> Unit,
    onNew: () -> Unit,
    onEdit: (Long) -> Unit,
) {
    val corsSyncStatus by ws.corsSync.status.collectAsStateWithLifecycle()
    val corsPendingNotice by ws.corsRepo.notice.collectAsStateWithLifecycle()
    val allProfiles by ws.corsProfiles.collectAsStateWithLifecycle()
    // Visibility is checked per id against corsRepo, so the empty-state text and the rows count
    // only visible profiles, not everything in corsProfiles.
    val profiles = allProfiles.filter { ws.corsRepo.isVisible(it.id) }
    val settings by ws.appSettings.collectAsStateWithLifecycle()
    val ntripState by engine.ntripState.collectAsStateWithLifecycle()
    val corsProfile by engine.corsProfile.collectAsStateWithLifecycle()
    var deleteTarget by remember { mutableStateOf<CorsProfileEntity?>(null) }
    // Only LoggedIn, Connecting and Reconnecting count as a live link; every other NtripLinkState
    // is treated as disconnected for all rows.
    val connectionActive = ntripState is NtripLinkState.LoggedIn ||
        ntripState is NtripLinkState.Connecting ||
        ntripState is NtripLinkState.Reconnecting
    SubScreen(title = "CORS profiles", onBack = onBack) {
        Button(onClick = onNew) { Text("ADD CORS PROFILE") }
        if (profiles.isEmpty()) {
            Text("No CORS profiles — rover receives no RTK corrections")
        }
        corsPendingNotice?.let { Text(it, fontWeight = FontWeight.Bold) }
        corsSyncStatus?.takeIf { it.isNotBlank() }?.let { Text(it) }
        profiles.forEach { profile ->
            val active = corsProfile?.name == profile.name && connectionActive
            // A row is active when the engine's current profile has the same name and the link is
            // live; for example, Reconnecting on that name shows "Status: connecting" and a
            // disabled CONNECTING button.
            Column(Modifier.fillMaxWidth().clickable { onEdit(profile.id) }) {
                Text(profile.name, style = MaterialTheme.typography.titleLarge)
                Text("${profile.host}:${profile.port} · mountpoint: ${profile.mountpoint}")
                Text("Username: ${profile.username}")
                Text(
                    "GGA: ${if (profile.sendGga) "sent" else "off"} · " +
                        "auto-connect: ${if (profile.autoConnect) "on" else "off"}",
                )
                // Whether a password is stored comes from corsRepo by id, not from the entity, so
                // this line can differ from the other fields shown.
                Text(
                    "Password: " +
                        if (ws.corsRepo.hasPassword(profile.id)) "stored locally in the Android Keystore"
                        else "not stored on this device",
                )
                // The inactive case is tested first, so a LoggedIn state for a different profile
                // still reads "disconnected" on this row.
                Text(
                    when {
                        !active -> "Status: disconnected"
                        ntripState is NtripLinkState.LoggedIn -> "Status: connected"
                        else -> "Status: connecting"
                    },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { onEdit(profile.id) }) { Text("EDIT") }
                    // Disabled while this row is active, so a second connect to the same profile
                    // cannot be sent from here.
                    TextButton(
                        onClick = { ws.connectCorsProfile(profile) },
                        enabled = !active,
                    ) {
                        Text(
                            when {
                                active && ntripState is NtripLinkState.LoggedIn -> "CONNECTED"
                                active -> "CONNECTING"
                                else -> "CONNECT"
                            },
                        )
                    }
                    // Passing null to connectCorsProfile disconnects. It is enabled on every row
                    // whenever any link is live, not only on the active row.
                    TextButton(onClick = { ws.connectCorsProfile(null) }, enabled = connectionActive) {
                        Text("DISCONNECT")
                    }
                    // Deletion takes two steps: this only records the target, and the dialog below
                    // performs or cancels it.
                    TextButton(onClick = { deleteTarget = profile }) { Text("DELETE") }
                }
            }
        }
    }
    // Confirm and dismiss both clear deleteTarget, which closes the dialog. Confirm first asks the
    // workspace to delete by id.
    deleteTarget?.let { profile ->
        ConfirmDialog(
            title = "Delete CORS profile?",
            message = "Delete \"${profile.name}\" from this account on all synchronized devices? " +
                "The local password will also be removed.",
            confirmLabel = "DELETE",
            onConfirm = { ws.deleteCorsProfile(profile.id); deleteTarget = null },
            onDismiss = { deleteTarget = null },
            destructive = true,
        )
    }
}

@Composable
fun CorsProfileEditorScreen(ws: WorkspaceViewModel, profileId: Long?, onBack: () -> Unit) {
    val account by ws.corsAccount.collectAsStateWithLifecycle()
    // Screen state is rebuilt whenever the signed-in CORS account changes.
    androidx.compose.runtime.key(account?.uid) {
        AccountCorsEditor(ws, profileId, onBack)
    }
}

@Composable
private fun AccountCorsEditor(ws: WorkspaceViewModel, profileId: Long?, onBack: () -> Unit) {
    // A profile id that is no longer visible to this account shows an empty screen.
    val profiles by ws.corsProfiles.collectAsStateWithLifecycle()
    val visible = profiles.filter { ws.corsRepo.isVisible(it.id) }
    // A null profileId means create mode. A non-null id that is missing from the visible list
    // falls through to the empty screen.
    val existing = if (profileId == null) null else visible.find { it.id == profileId }
    if (profileId != null && existing == null) {
        SubScreen(title = "CORS profile", onBack = onBack) {}
        return
    }
    // Keyed on the existing id, so opening a different profile reinitialises these fields from it.
    // New profiles start blank.
    var name by remember(existing?.id) { mutableStateOf(existing?.name.orEmpty()) }
    var host by remember(existing?.id) { mutableStateOf(existing?.host.orEmpty()) }
    // A new profile starts with port 2101. An existing one shows its stored port as text.
    var port by remember(existing?.id) { mutableStateOf((existing?.port ?: 2101).toString()) }
    var mountpoint by remember(existing?.id) { mutableStateOf(existing?.mountpoint.orEmpty()) }
    var username by remember(existing?.id) { mutableStateOf(existing?.username.orEmpty()) }
    // The stored password is never loaded into the field; it always starts empty.
    var password by remember(existing?.id) { mutableStateOf("") }
    // These states are not keyed on the profile id and persist until the account key changes or
    // the screen leaves composition.
    var passwordVisible by remember { mutableStateOf(false) }
    var sendGga by remember(existing?.id) { mutableStateOf(existing?.sendGga ?: true) }
    var autoConnect by remember(existing?.id) { mutableStateOf(existing?.autoConnect ?: false) }
    var saving by remember { mutableStateOf(false) }
    // Set by any edit, even one that ends with an empty field, so clearing a typed password still
    // sends "" instead of null on save.
    var passwordDirty by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var discovered by remember { mutableStateOf<List<MountpointInfo>?>(null) }
    var filter by remember { mutableStateOf("") }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val portNumber = port.toIntOrNull()
    // For example, "abc" gives null and "70000" is out of range, so both mark the field as an
    // error and disable save and discovery, while "2101" passes.
    val portInvalid = portNumber == null || portNumber !in 1..65535
    SubScreen(
        title = if (profileId == null) "New CORS profile" else "Edit CORS profile",
        onBack = onBack,
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            label = { Text("Host") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = port,
            onValueChange = { port = it },
            label = { Text("Port") },
            isError = portInvalid,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = mountpoint,
            onValueChange = { mountpoint = it },
            label = { Text("Mountpoint") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Discovery shares saveError for failures. Any successful result, even an empty list, sets
        // discovered and so opens the picker dialog.
        TextButton(
            onClick = {
                val portValue = portNumber ?: return@TextButton
                scope.launch {
                    saveError = null
                    // The host is trimmed here as on save, so stray spaces do not reach the
                    // request.
                    runCatching { ws.discoverCorsMountpoints(host.trim(), portValue) }
                        .onSuccess { discovered = it }
                        .onFailure { saveError = it.message }
                }
            },
            enabled = host.isNotBlank() && !portInvalid,
        ) { Text("LIST MOUNTPOINTS") }
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = {
                password = it
                passwordDirty = true
            },
            label = { Text(if (existing == null) "Password" else "Password (leave empty to keep)") },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                    Text(if (passwordVisible) "HIDE" else "SHOW")
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = sendGga, onCheckedChange = { sendGga = it })
            Text("Send GGA position to the caster")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = autoConnect, onCheckedChange = { autoConnect = it })
            Text("Connect automatically")
        }
        saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The early return repeats the enabled check, so a null port never reaches the coroutine.
        Button(
            onClick = {
                val portValue = portNumber ?: return@Button
                scope.launch {
                    // The saving flag disables this button until saveCorsProfile returns, which
                    // blocks a second submit while the first is running.
                    saving = true
                    saveError = null
                    // Text fields are trimmed, but the password is sent as typed. Null is sent for
                    // the password when the field was never edited.
                    val error = ws.saveCorsProfile(
                        id = existing?.id,
                        name = name.trim(),
                        host = host.trim(),
                        port = portValue,
                        mountpoint = mountpoint.trim(),
                        username = username.trim(),
                        password = if (passwordDirty) password else null,
                        sendGga = sendGga,
                        autoConnect = autoConnect,
                    )
                    saving = false
                    // A null result means the save succeeded and the editor closes. A non-null
                    // result is shown in red under the switches.
                    if (error == null) {
                        onBack()
                    } else {
                        saveError = error
                    }
                }
            },
            enabled = !saving && !portInvalid && name.isNotBlank() && host.isNotBlank(),
        ) { Text(if (profileId == null) "CREATE" else "SAVE") }
    }
    // Shown while discovered is non-null. OK, dismissing or picking a row all set it back to null.
    discovered?.let { mounts ->
        AlertDialog(
            onDismissRequest = { discovered = null },
            confirmButton = { TextButton(onClick = { discovered = null }) { Text("OK") } },
            title = { Text("Mountpoints") },
            text = {
                Column {
                    OutlinedTextField(
                        value = filter,
                        onValueChange = { filter = it },
                        label = { Text("Filter") },
                    )
                    // This message appears only when the caster returned nothing. If the filter
                    // hides every entry, the list is simply empty.
                    if (mounts.isEmpty()) Text("No mountpoints were listed by this caster.")
                    // The list is capped at 360 dp and scrolls, so a long caster table does not
                    // push the OK button off the dialog.
                    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                        // Matching is a case-insensitive substring test on the name, so an empty
                        // filter keeps every mountpoint. The filter text is kept between openings.
                        mounts
                            .filter { it.name.contains(filter, ignoreCase = true) }
                            .forEach { mount ->
                                Column(Modifier.fillMaxWidth().clickable {
                                    // Picking a row only fills the mountpoint field and closes the
                                    // dialog; nothing is saved until CREATE or SAVE.
                                    mountpoint = mount.name
                                    discovered = null
                                }) {
                                    Text(mount.name, style = MaterialTheme.typography.titleMedium)
                                    // Missing fields are skipped, so only the present ones are
                                    // joined. If all three are null, the line is blank.
                                    Text(listOfNotNull(mount.format, mount.network, mount.country).joinToString(" · "))
                                    // Coordinates are shown only when both are present. Locale.US
                                    // keeps a dot decimal separator, so 52.12345 is shown as
                                    // "52.123".
                                    mount.latitude?.let { latitude ->
                                        mount.longitude?.let { longitude ->
                                            Text("Approx. %.3f°, %.3f°".format(Locale.US, latitude, longitude))
                                        }
                                    }
                                    mount.authentication?.let { Text("Authentication: $it") }
                                    // A null value hides the line. True and false show "required"
                                    // or "not required".
                                    mount.nmeaRequired?.let {
                                        Text("NMEA position: ${if (it) "required" else "not required"}")
                                    }
                                }
                            }
                    }
                }
            },
        )
    }
}
