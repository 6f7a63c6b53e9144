package com.lanmevan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalView
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.ui.AppRoot

@Composable
private fun LanmeVanApp(
    surveyModel: SurveyViewModel,
    workspaceModel: WorkspaceViewModel,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    appContent: @Composable (() -> Unit) -> Unit,
) {
    val state by surveyModel.bluetoothState.collectAsState()
    val view = LocalView.current
    // Keep the screen awake while actively connected or reconnect logic is running.
    val keepScreenOn = state is ConnectionState.Connected || state is ConnectionState.Reconnecting
    // The effect re-runs whenever keepScreenOn flips. onDispose clears the flag before each re-run
    // and when the composable leaves, so the screen is never held awake after the connection ends.
    DisposableEffect(keepScreenOn) {
        view.keepScreenOn = keepScreenOn
        onDispose { view.keepScreenOn = false }
    }
    AppRoot(
        surveyModel,
        workspaceModel,
        onAction1,
        onAction2,
        onAction3,
        onAction4,
        appContent,
    )
}
