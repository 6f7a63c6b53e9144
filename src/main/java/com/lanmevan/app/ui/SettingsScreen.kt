package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.ui.design.NavListItem
import com.lanmevan.app.ui.design.SectionHeader
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerifiedUser

/**
 * Settings: receiver auto-connect, Android app settings, the licence (when the activity provides
 * it), then the about and update block ([SettingsScreenBody]).
 */
@Composable
fun SettingsScreen(
    engine: SurveyViewModel,
    ws: WorkspaceViewModel,
    onOpenAppSettings: () -> Unit,
    onBack: () -> Unit,
    onOpenLicence: (() -> Unit)? = null,
) {
    val receiverState = engine.bluetoothState.collectAsStateWithLifecycle()
    val captureState = ws.capture.collectAsStateWithLifecycle()
    val autoReceiver by engine.autoConnectReceiver.collectAsStateWithLifecycle()
    val autoNtrip by engine.autoConnectNtrip.collectAsStateWithLifecycle()
    val body = remember(engine, ws, onBack) {
        SettingsScreenBody(engine, ws, receiverState, captureState, onBack)
    }
    SubScreen("Settings", onBack) {
        SectionHeader("Receiver")
        SwitchRow(
            "Connect to the last receiver at start",
            "Reconnects the last used receiver when the app opens.",
            checked = autoReceiver,
            onCheckedChange = engine::setAutoConnectReceiver,
        )
        SwitchRow(
            "Connect corrections automatically",
            "Starts the saved CORS profile when the receiver first connects.",
            checked = autoNtrip,
            onCheckedChange = engine::setAutoConnectNtrip,
        )
        SectionHeader("App")
        NavListItem("Android app settings", "Permissions and notifications", Icons.Filled.Settings, onOpenAppSettings)
        if (onOpenLicence != null) {
            NavListItem("Licence", "Activation and status", Icons.Filled.VerifiedUser, onOpenLicence)
        }
        SectionHeader("About")
        body()
    }
}
