/*
 * Checks LicenceController against Robolectric's application with no reachable licence server,
 * reading every result from its state flow. The settled helper blocks until the state is ready and
 * not busy, for up to 30 s, so each action is followed by its final message rather than an
 * intermediate one. The tests cover input checks that fail before any request is made, and
 * well-formed calls that end with the unreachable-server message, leaving neither a stored token
 * nor a request id.
 */
package com.lanmevan.app.licensing

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence server is absent here: its fixed host does not resolve, so every call ends unavailable. */
@RunWith(RobolectricTestRunner::class)
class LicenceControllerTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
    }

    /**
     * first suspends until a matching state is emitted; withTimeout turns a hang into a failure
     * after 30 s.
     */
    private fun LicenceController.settled(): LicenceUiState =
        runBlocking { withTimeout(30_000) { state.first { it.ready && !it.busy } } }

    @Test
    fun activationRefusesMalformedCodeAndEndsUnavailableWithoutServer() {
        val controller = LicenceController(app)
        controller.tick()
        controller.settled().let {
            assertFalse(it.allowed)
            assertEquals("Activation required", it.status)
        }

        // The code has only one group after its prefix, so it is refused with a local message.
        controller.activate("gnx-12345")
        assertEquals("Enter the complete GEO3NEX licence code.", controller.settled().message)

        // Well-formed (lower case is normalized); the request cannot reach the fixed host.
        controller.activate(" gnx-abcde-fghjk-mnpqr-stuvw-xyz23 ")
        controller.settled().let {
            assertEquals("Could not reach the licence server. Check your connection and try again.", it.message)
            assertFalse(it.allowed)
            assertEquals("Activation required", it.status)
        }
        // Storage still holds no token after the failed activation.
        assertNull(LicenceStorage(app).load().token)
    }

    @Test
    fun verifyAndRequestsNeedInputAndEndUnavailable() {
        val controller = LicenceController(app)
        controller.verifyNow()
        assertEquals("Enter a licence code to activate this installation.", controller.settled().message)
        controller.checkRequest()
        assertEquals("Submit a licence request from this installation first.", controller.settled().message)
        // A blank name fails the check even when an email is given.
        controller.request(" ", "a@b.c")
        assertEquals("Enter your name and email address.", controller.settled().message)
        controller.request("Ada", "ada@example.org")
        controller.settled().let {
            assertEquals("Could not reach the licence server. Check your connection and try again.", it.message)
            assertNull(it.requestId)
        }
        // The request secret was kept, so a status check is attempted (and is unavailable too).
        controller.checkRequest()
        assertEquals("Could not reach the licence server. Check your connection and try again.", controller.settled().message)
    }
}
