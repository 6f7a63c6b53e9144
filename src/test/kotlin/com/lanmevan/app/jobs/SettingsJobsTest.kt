package com.lanmevan.app.jobs

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import com.lanmevan.app.SettingsStore
import com.lanmevan.app.updates.AppUpdateState
import com.lanmevan.app.updates.AppUpdates
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Settings from Tools: the update check runs through AppUpdates and, without the update
 * server, ends in its error state; leaving Settings postpones a pending install; the receiver
 * and update switches persist.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    private fun switch(index: Int) = app.compose.onAllNodes(isToggleable())[index]

    @Test fun updateCheckFailsPostponeAndSwitchesPersist() {
        app.tab("Tools")
        app.click("Settings")
        app.shown("Installed version: 1.0")
        app.shown("Latest available: Not checked")
        app.click("Check for Updates")
        app.shown("Could not check for updates. Check your connection and try again.")
        app.shown("Last successful check: Never")

        // An install request pending (as a verified download leaves it) is postponed on leaving.
        val updates = AppUpdates.get(app.compose.activity)
        @Suppress("UNCHECKED_CAST")
        val state = AppUpdates::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(updates) as MutableStateFlow<AppUpdateState>
        state.value = state.value.copy(installRequested = true)
        app.compose.waitForIdle()
        assertTrue(updates.state.value.installRequested)
        app.back()
        assertFalse(updates.state.value.installRequested)

        app.click("Settings")
        app.click("Connect to the last receiver at start")
        app.click("Connect corrections automatically")
        app.click("Automatic update checking")
        // The engine's own store (the one the app reads at its next start).
        val store = app.engine.javaClass.getDeclaredField("settings").apply { isAccessible = true }.get(app.engine) as SettingsStore
        assertTrue(store.autoConnectReceiver)
        assertTrue(store.autoConnectNtrip)
        assertFalse(updates.state.value.automaticChecks)
        app.back()
        app.click("Settings")
        switch(0).assertIsOn()
        switch(1).assertIsOn()
        switch(2).assertIsOff()
        assertFalse(AppUpdates(app.compose.activity).state.value.automaticChecks)
    }
}
