/*
 * A Function0 callback whose every invocation calls AppUpdates.requestInstall on the held
 * instance.
 */
package com.lanmevan.app.ui

import com.lanmevan.app.updates.AppUpdates

private class SettingsScreenRequestInstall(
    private val updates: AppUpdates
) : Function0<Unit> {
  override operator fun invoke() {
    updates.requestInstall()
  }
}
