package com.lanmevan.app.updates

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update server is absent here: its fixed host does not resolve, so checks end in the error state. */
@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun AppUpdates.awaitCheck(): AppUpdateState {
        val end = System.currentTimeMillis() + 30_000
        while (state.value.checking && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return state.value
    }

    @Test
    fun manualCheckEndsInErrorStateWithoutServer() {
        val updates = AppUpdates(app)
        updates.checkNow()
        assertEquals("Checking for updates…", updates.state.value.message)
        val s = updates.awaitCheck()
        assertFalse(s.checking)
        assertEquals("Could not check for updates. Check your connection and try again.", s.message)
        assertNull(s.latest)
        assertEquals(0L, s.lastSuccessfulCheck)
        assertFalse(s.updateAvailable)
    }

    @Test
    fun automaticCheckFailsQuietlyAndIsNotRepeatedTheSameDay() {
        val updates = AppUpdates(app)
        updates.checkIfDue()
        assertTrue(updates.state.value.checking)
        val s = updates.awaitCheck()
        assertNull(s.message)
        assertEquals(0L, s.lastSuccessfulCheck)
        // The failed attempt was recorded, so the next automatic check is not due yet.
        updates.checkIfDue()
        assertFalse(updates.state.value.checking)
        // Due again after a day, or at once when the clock went back before the last attempt; never when off.
        assertFalse(AppUpdates.autoCheckDue(now = 86_400_999L, lastAttempt = 1_000L, enabled = true))
        assertTrue(AppUpdates.autoCheckDue(now = 86_401_000L, lastAttempt = 1_000L, enabled = true))
        assertTrue(AppUpdates.autoCheckDue(now = 500L, lastAttempt = 1_000L, enabled = true))
        assertFalse(AppUpdates.autoCheckDue(now = 86_401_000L, lastAttempt = 0L, enabled = false))
    }
}
