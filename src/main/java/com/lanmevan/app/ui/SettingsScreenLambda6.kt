package com.lanmevan.app.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lanmevan.app.CaptureUi
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.updates.AppUpdates

/**
 * Effect body for a DisposableEffect: Compose calls dispose() on the result from
 * SettingsScreenEffects.onDispose when the effect leaves composition or its keys change.
 */
class SettingsScreenLambda6(
    private val lifecycle: Lifecycle,
    private val updates: AppUpdates,
    private val viewModel: SurveyViewModel,
    private val workspaceViewModel: WorkspaceViewModel,
    private val pickConfig: ManagedActivityResultLauncher<*, *>,
    private val exportConfig: ManagedActivityResultLauncher<*, *>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
  override operator fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
      SettingsScreenEffects.onDispose(lifecycle, updates, viewModel,
      workspaceViewModel, pickConfig, exportConfig, scope)
}

/**
 * The settings screen's resume hand-off: while the effect is active, every ON_RESUME passes a
 * pending install to AppUpdates.handOff with the two system launchers (install permission, then
 * the installer).
 */
internal object SettingsScreenEffects {
  @Suppress("UNCHECKED_CAST")
  fun onDispose(
      lifecycle: Lifecycle,
      updates: AppUpdates,
      viewModel: SurveyViewModel,
      workspaceViewModel: WorkspaceViewModel,
      pickConfig: ManagedActivityResultLauncher<*, *>,
      exportConfig: ManagedActivityResultLauncher<*, *>,
      scope: DisposableEffectScope,
  ): DisposableEffectResult {
    val permission = pickConfig as ManagedActivityResultLauncher<Intent, *>
    val installer = exportConfig as ManagedActivityResultLauncher<Intent, *>
    // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at once, so a
    // request made on a visible screen is handed off straight away.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        // busy is read from the view models when the event fires, not taken from a value
        // captured at composition, so it matches the state at resume time.
        updates.handOff(
            activeSession = isUpdateBusy(viewModel.bluetoothState.value) ||
                workspaceViewModel.capture.value !is CaptureUi.Idle,
            openPermission = { permission.launch(it) },
            openInstaller = { installer.launch(it) },
        )
      }
    }
    lifecycle.addObserver(observer)
    // Detached again when the effect leaves, so a closed screen hands nothing off.
    return LifecycleObserverDisposable(lifecycle, observer)
  }
}
