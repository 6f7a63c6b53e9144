package com.lanmevan.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalView
import com.lanmevan.app.bluetooth.ConnectionState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lanmevan.app.licensing.LicenceController
import com.lanmevan.app.licensing.LicenceScreen
import com.lanmevan.app.ui.AppRoot
import com.lanmevan.app.ui.LanmeVanTheme
import com.lanmevan.app.updates.AppUpdates
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The single activity: builds the receiver engine, the workspace and the licence controller, and
 * hands AppRoot the system actions it cannot run itself (permission prompt, Bluetooth enable, app
 * settings, the DXF file picker).
 */
class MainActivity : ComponentActivity() {
    private val engine: SurveyViewModel by viewModels()
    private val workspace: WorkspaceViewModel by viewModels { WorkspaceViewModelFactory(application, engine) }
    private val licence: LicenceController by viewModels()

    /** Android 12+ asks for nearby-devices (scan + connect); older versions for fine location. */
    private val bluetoothPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    // A permission still refused without a rationale to show means Android will not ask again.
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val permanentlyDenied = result.any { (permission, granted) ->
            !granted && !shouldShowRequestPermissionRationale(permission)
        }
        engine.onPermissionResult(permanentlyDenied)
    }

    // Whatever the user answers, readiness is read again from the adapter.
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { engine.refreshBluetoothReadiness() }

    // A picked drawing opens in the CAD session; cancelling gives null and does nothing.
    private val cadPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) workspace.cad.open(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LanmeVanTheme {
                LanmeVanApp(
                    engine,
                    workspace,
                    onRequestPermissions = { permissionLauncher.launch(bluetoothPermissions) },
                    onEnableBluetooth = {
                        runCatching { enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
                    },
                    onOpenAppSettings = {
                        startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
                        )
                    },
                    // DXF has no registered MIME type on most devices, so any file may be picked.
                    onCadRequested = { cadPicker.launch(arrayOf("*/*")) },
                    licenceContent = { onBack ->
                        val state by licence.state.collectAsStateWithLifecycle()
                        LicenceScreen(state, licence, onBack)
                    },
                )
            }
        }
        engine.autoStartIfEnabled()
        // The licence background check runs while the app is visible, once a minute; the
        // controller throttles its own server refreshes.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    licence.tick()
                    delay(60_000)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        engine.refreshBluetoothReadiness()
        // Automatic update checks run at most once a day; checkIfDue decides.
        AppUpdates.get(this).checkIfDue()
    }
}

@Composable
private fun LanmeVanApp(
    surveyModel: SurveyViewModel,
    workspaceModel: WorkspaceViewModel,
    onRequestPermissions: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onCadRequested: () -> Unit,
    licenceContent: @Composable (() -> Unit) -> Unit,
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
        onRequestPermissions,
        onEnableBluetooth,
        onOpenAppSettings,
        onCadRequested,
        licenceContent,
    )
}
