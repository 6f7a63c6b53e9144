package com.lanmevan.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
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
