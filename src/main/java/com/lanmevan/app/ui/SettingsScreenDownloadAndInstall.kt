/*
 * Forwards each invocation of this Function0 to AppUpdates.downloadAndInstall, returning Unit.
 */
package com.lanmevan.app.ui

import com.lanmevan.app.updates.AppUpdates

private class SettingsScreenDownloadAndInstall(
    private val updates: AppUpdates
) : Function0<Unit> {
  override operator fun invoke() {
    updates.downloadAndInstall()
  }
}
