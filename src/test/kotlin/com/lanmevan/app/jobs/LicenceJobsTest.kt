package com.lanmevan.app.jobs

import androidx.lifecycle.ViewModelProvider
import com.lanmevan.app.licensing.LicenceController
import com.lanmevan.app.licensing.LicenceStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Licence from Settings -> Licence. The licence server is absent (its fixed host does not
 * resolve): every call ends unavailable, nothing is activated, no token is stored.
 */
@RunWith(RobolectricTestRunner::class)
class LicenceJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    private val unavailable = "Could not reach the licence server. Check your connection and try again."

    private val controller get() = ViewModelProvider(app.compose.activity)[LicenceController::class.java]

    /** Waits for the user action started by [action] to finish and returns its message. */
    private fun settled(action: () -> Unit): String? {
        action()
        app.waitFor("licence call done") { !controller.state.value.busy }
        controller.state.value.message?.let { app.shown(it) }
        return controller.state.value.message
    }

    @Test fun everyLicenceCallIsRefusedOrUnavailable() {
        app.tab("Tools")
        app.click("Settings")
        app.click("Licence")
        app.shown("Activation required")

        app.type("Licence code", "GNX-12345")
        assertEquals("Enter the complete GEO3NEX licence code.", settled { app.click("Activate") })
        app.type("Licence code", "GNX-ABCDE-FGHJK-MNPQR-STUVW-XYZ23")
        assertEquals(unavailable, settled { app.click("Activate") })

        app.click("Request licence")
        app.type("Name", "Ada Surveyor")
        app.type("Email", "ada@example.org")
        app.click("Submit request")
        assertEquals(unavailable, settled { app.click("Send") })
        assertEquals(unavailable, settled { app.click("Check approval") })

        // Verify and deactivate are offered only with verified claims; a stored token that does
        // not verify reaches the (absent) server and changes nothing.
        val storage = LicenceController::class.java.getDeclaredField("storage").apply { isAccessible = true }
            .get(controller) as LicenceStorage
        storage.save(storage.load().copy(token = "not.a.token"))
        assertEquals(unavailable, settled { controller.verifyNow() })
        assertEquals(unavailable, settled { controller.deactivate() })
        controller.state.value.let {
            assertFalse(it.allowed)
            assertNull(it.claims)
            assertEquals("Activation required", it.status)
        }
        app.shown("Activation required")
    }
}
