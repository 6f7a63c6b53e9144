/*
 * Exposes AppUpdates.checkNow as a Function0 that forwards each invoke call to it.
 */
package com.lanmevan.app.ui

import com.lanmevan.app.updates.AppUpdates

private class SettingsScreenCheckNow(
    private val updates: AppUpdates
) : Function0<Unit> {
  override operator fun invoke() {
    updates.checkNow()
  }
}
