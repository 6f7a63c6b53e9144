/*
 * Adapts AppUpdates.cancelDownload into a Function0 callback; each invocation calls it once.
 */
package com.lanmevan.app.ui

import com.lanmevan.app.updates.AppUpdates

private class SettingsScreenCancelDownload(
    private val updates: AppUpdates
) : Function0<Unit> {
  override operator fun invoke() {
    updates.cancelDownload()
  }
}
