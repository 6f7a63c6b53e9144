/*
 * Runs CORS profile editing and the NTRIP link through ReceiverRig against an NtripCasterStandIn
 * on 127.0.0.1. The caster serves two mountpoints and accepts the credentials surveyor and s3cret.
 * The link cases connect the i50, feed GGA, and watch engine.ntripState while checking traffic in
 * both directions. RTCM from the caster must arrive on the Bluetooth socket's output, and GGA must
 * reach caster.ggaLines. Each test instance builds its own caster.
 */
package com.lanmevan.app.jobs

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.link.SinkReader
import com.lanmevan.app.ntrip.CorsProfile
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ntripcaster.NtripCasterStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowTextToSpeech

/** CORS profiles and the caster link from MainActivity, against the caster stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CorsJobsTest {
    private val rig = ReceiverRig()
    @get:Rule val rules = rig.rules
    /**
     * MUC0 is the mountpoint used throughout. Its position also feeds the rtcm1005 message that
     * the link test looks for at the receiver.
     */
    private val mount = NtripCasterStandIn.Mount("MUC0", 48.1173, 11.5167, 545.4)
    private val caster = NtripCasterStandIn("surveyor", "s3cret", listOf(mount, NtripCasterStandIn.Mount("AUG1", 48.4, 10.9, 490.0)))

    /**
     * Runs after every case, so each instance's caster is closed before the next case starts.
     */
    @After fun closeCaster() = caster.close()

    @Test fun profileIsCreatedWithAListedMountpointEditedAndDeleted() = with(rig) {
        tab("Tools")
        click("CORS profiles")
        click("ADD CORS PROFILE")
        type("Name", "Loop")
        type("Port", caster.port.toString())
        // A blank host is refused: neither save nor mountpoint listing is offered.
        compose.onNodeWithText("CREATE").assertIsNotEnabled()
        compose.onNodeWithText("LIST MOUNTPOINTS").assertIsNotEnabled()
        type("Host", "127.0.0.1")
        click("LIST MOUNTPOINTS")
        shown("AUG1")
        click("MUC0")
        // Picking MUC0 closes the list, so AUG1 disappears while the chosen name stays on screen.
        waitFor("mountpoint picked") { !isShown("AUG1") && isShown("MUC0") }
        type("Username", "surveyor")
        type("Password", "s3cret")
        click("CREATE")
        shown("127.0.0.1:${caster.port} · mountpoint: MUC0")
        shown("Password: stored locally in the Android Keystore")
        click("EDIT")
        type("Name", "Loop 2")
        // A host of only a space counts as blank and disables SAVE.
        type("Host", " ")
        compose.onNodeWithText("SAVE").assertIsNotEnabled()
        type("Host", "127.0.0.1")
        compose.onNodeWithText("SAVE").assertIsEnabled()
        click("SAVE")
        shown("Loop 2")
        click("DELETE")
        // Index 1 is the confirm button of the delete dialog.
        click("DELETE", index = 1)
        shown("No CORS profiles")
        assertTrue(!isShown("Loop 2"))
    }

    @Test fun casterLinkForwardsRtcmUploadsGgaAndDisconnects() = with(rig) {
        // The TextToSpeech instance is initialised by hand, so spoken cues are recorded in
        // spokenTextList.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        connectI50()
        // SinkReader collects what the app writes to the Bluetooth socket. It is stopped at the
        // end of the case.
        val sink = SinkReader(shadowOf(socket).outputStreamSink)
        // Assigning gga makes the rig stream that sentence, so a fix exists before the caster link
        // starts.
        feeding = gga
        waitFor("fix") { engine.latestFix.value != null }
        back()
        saveProfile("s3cret")
        click("CONNECT")
        waitFor("logged in") { engine.ntripState.value is NtripLinkState.LoggedIn }
        shown("Status: connected")
        // The caster's RTCM reaches the receiver's socket; the receiver's GGA reaches the caster.
        waitFor("RTCM at the receiver") { sink.contains(NtripCasterStandIn.rtcm1005(mount)) }
        waitFor("GGA at the caster") { caster.ggaLines.isNotEmpty() }
        waitFor("spoken cues") { tts.spokenTextList.containsAll(listOf("receiving correction data", "fixed")) }
        back()
        shown("NTRIP: LOGGED IN")
        tab("Home")
        shown("1.0s")
        tab("Tools")
        click("CORS profiles")
        click("DISCONNECT")
        waitFor("disconnected") { engine.ntripState.value is NtripLinkState.Disconnected }
        shown("Status: disconnected")
        sink.stop()
        // The request line uses HTTP/1.0 with the mountpoint as the path.
        assertEquals("GET /MUC0 HTTP/1.0", caster.requests.first { it.startsWith("GET /MUC0") })
    }

    @Test fun wrongPasswordShowsUnauthorized() = with(rig) {
        tab("Tools")
        saveProfile("wrong")
        click("CONNECT")
        waitFor("unauthorized") { engine.ntripState.value is NtripLinkState.Unauthorized }
        back()
        shown("NTRIP: UNAUTHORIZED")
    }

    @Test fun casterSessionFollowsTheReceiverLink() = with(rig) {
        connectI50()
        compose.activity.runOnUiThread {
            // Runs on the UI thread, so the profile is set and the connection started on the main
            // looper.
            engine.useCorsProfile(CorsProfile("127.0.0.1", caster.port, "MUC0", "surveyor", "s3cret"), autoConnect = false)
            engine.connectCors()
        }
        waitFor("logged in") { engine.ntripState.value is NtripLinkState.LoggedIn }
        // A receiver drop closes the caster session; the receiver's return opens it again.
        shadowOf(socket).inputStreamFeeder.close()
        waitFor("CORS closed with the link") { engine.ntripState.value is NtripLinkState.Disconnected }
        ShadowBluetoothDevice.reset()
        waitFor("receiver back") { engine.bluetoothState.value is ConnectionState.Connected }
        waitFor("CORS back") { engine.ntripState.value is NtripLinkState.LoggedIn }
        // Two GET requests for MUC0 show that the session was opened twice: once before the drop
        // and once after.
        assertEquals(2, caster.requests.count { it.startsWith("GET /MUC0") })
    }

    /** Tools -> CORS profiles -> a new profile for the stand-in's MUC0 with [password]. */
    private fun saveProfile(password: String) = with(rig) {
        click("CORS profiles")
        click("ADD CORS PROFILE")
        type("Name", "Loop")
        type("Host", "127.0.0.1")
        type("Port", caster.port.toString())
        type("Mountpoint", "MUC0")
        type("Username", "surveyor")
        type("Password", password)
        click("CREATE")
        shown("mountpoint: MUC0")
    }
}
