package com.lanmevan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lanmevan.app.updates.AppUpdates

// Postpones any pending update install when the effect leaves the composition.
class AppUpdatesPostponeDisposable(
  private val updates: AppUpdates,
) : DisposableEffectResult {
  /**
   * Runs on every disposal, including when the effect's keys change.
   */
  override fun dispose() {
    updates.postponeInstall()
  }
}
