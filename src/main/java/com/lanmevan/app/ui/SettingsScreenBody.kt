/*
 * Renders the about and app-update part of settings as a Compose body that reads two view models
 * and two observed states and drives an AppUpdates instance kept across recomposition. The update
 * state flow feeds every label and picks the single action button: cancel while downloading,
 * install once a verified APK exists, or download when the device SDK meets the update's minimum.
 * System install screens open through two activity-result launchers, which are passed to the
 * updater only when the screen resumes. Leaving composition tells the updater that settings
 * closed.
 */
package com.lanmevan.app.ui

import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lanmevan.app.CaptureUi
import com.lanmevan.app.R
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.updates.AppUpdates
import java.text.DateFormat
import java.util.Date
import kotlin.ranges.coerceIn

/**
 * Receiver and capture states arrive as State objects, so reading value inside invoke makes the
 * body recompose when they change.
 */
internal class SettingsScreenBody(
    private val vm: SurveyViewModel,
    private val ws: WorkspaceViewModel,
    private val receiverState: State<ConnectionState>,
    private val captureState: State<CaptureUi>,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        // remember has no keys, so one AppUpdates lookup is kept for the life of this composition
        // even if the context changes.
        val updates = remember { AppUpdates.get(context) }
        val updateState by updates.state.collectAsState()
        // An install is blocked while the receiver is busy or a capture is not Idle. This flag
        // only disables Install Update and shows the warning text, while Download stays enabled.
        val updateBusy = isUpdateBusy(receiverState.value) || captureState.value !is CaptureUi.Idle
        // Called when the user returns from the install permission screen, and the result value is
        // not passed on.
        val installPermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { updates.onInstallPermissionResult() }
        // Only RESULT_OK from the installer screen is reported as success.
        val installerLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result -> updates.onInstallerResult(result.resultCode == Activity.RESULT_OK) }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // postponeInstall runs when this body leaves composition, or when updates or lifecycle
        // change identity.
        DisposableEffect(updates, lifecycle) {
            AppUpdatesPostponeDisposable(updates)
        }
        // Hands a pending install off to the system launchers whenever the screen resumes
        // (SettingsScreenEffects). The effect is rebuilt whenever installRequested changes.
        DisposableEffect(
            updates, lifecycle, updateState.installRequested,
            effect = SettingsScreenLambda6(lifecycle, updates, vm, ws, installPermissionLauncher, installerLauncher),
        )
        Image(
            painter = painterResource(R.drawable.geo3nex_logo),
            contentDescription = "FieldGrid logo",
            modifier = Modifier.size(96.dp),
            contentScale = ContentScale.Fit,
        )
        Text("FieldGrid", fontWeight = FontWeight.Bold)
        Text("by Example Labs  ·  version ${updateState.installedVersion}")
        Text("GNSS surveying, stakeout, COGO, CAD and survey plans.", style = MaterialTheme.typography.bodySmall)
        Text("App updates", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text("Installed version: ${updateState.installedVersion}")
        Text("Latest available: ${updateState.latest?.versionName ?: "Not checked"}")
        // Zero means no check has succeeded yet. Any other value is treated as epoch milliseconds
        // and formatted in the default locale.
        Text("Last successful check: ${if (updateState.lastSuccessfulCheck == 0L) "Never" else DateFormat.getDateTimeInstance().format(Date(updateState.lastSuccessfulCheck))}")
        SwitchRow(
            title = "Automatic update checking",
            description = "Checks at most once every 24 hours while you use FieldGrid. Downloads always need your tap.",
            checked = updateState.automaticChecks,
            onCheckedChange = updates::setAutomatic,
        )
        OutlinedButton(onClick = updates::checkNow, enabled = !updateState.checking, modifier = Modifier.fillMaxWidth()) {
            Text(if (updateState.checking) "Checking…" else "Check for Updates")
        }
        updateState.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // latest is used only when updateAvailable is true, so a release that is not newer gives
        // null and hides the whole block.
        val update = updateState.latest.takeIf { updateState.updateAvailable }
        if (update != null) {
            // Bytes are shown as MiB with one decimal, so 10,485,760 bytes shows as 10.0 MB.
            Text("FieldGrid ${update.versionName} · ${"%.1f".format(update.size / 1_048_576.0)} MB · ${update.releaseDate}")
            if (update.notes.isNotBlank()) {
                Text(update.notes, style = MaterialTheme.typography.bodySmall)
            }
            if (update.critical) {
                Text(
                    "Important update",
                    color = StatusColors.bad,
                )
            }
            if (updateBusy) {
                Text(
                    "Finish the active receiver session before installing.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Exactly one action shows, in this order of priority: download progress, then install
            // of a verified file, then download. If the device SDK is below minSdk, none of them
            // shows.
            if (updateState.downloading) {
                // Fraction of bytes received, clamped to 0..1. For example, 5,242,880 of
                // 10,485,760 bytes gives 0.5, which the label shows as Downloading 50%.
                val progress = (updateState.downloadedBytes.toFloat() / update.size).coerceIn(0f, 1f)
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Text("Downloading ${(progress * 100).toInt()}%")
                TextButton(onClick = updates::cancelDownload) { Text("Cancel Download") }
            } else if (updateState.verifiedApk != null) {
                OutlinedButton(onClick = updates::requestInstall, modifier = Modifier.fillMaxWidth(), enabled = !updateBusy) {
                    Text("Install Update")
                }
            } else if (Build.VERSION.SDK_INT >= update.minSdk) {
                OutlinedButton(onClick = updates::downloadAndInstall, modifier = Modifier.fillMaxWidth()) {
                    Text("Download Update")
                }
            }
            // Shown for any available update in every state. It records the postponement first,
            // then leaves the screen through onBack.
            TextButton(onClick = {
                updates.postponeInstall()
                onBack()
            }) { Text("Install Later") }
        }
    }
}

/**
 * True while a receiver session is active or changing (connecting, connected, reconnecting or
 * disconnecting); an update must not be installed then.
 */
internal fun isUpdateBusy(state: ConnectionState): Boolean = when (state) {
    ConnectionState.Connecting,
    ConnectionState.Connected,
    ConnectionState.Disconnecting,
    is ConnectionState.Reconnecting,
    -> true
    ConnectionState.Disconnected,
    is ConnectionState.Error,
    -> false
}
