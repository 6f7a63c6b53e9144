package com.lanmevan.app.link

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.DiscoveredDevice
import com.lanmevan.app.bluetooth.ReceiverManufacturer
import com.lanmevan.app.bluetooth.SPP_UUID
import com.lanmevan.app.ntrip.CorsProfile
import com.lanmevan.app.ntrip.MountpointDiscovery
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ntripcaster.NtripCasterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * CORS/NTRIP jobs against the caster stand-in on 127.0.0.1: the sourcetable's mountpoints, and a
 * SurveyViewModel session that logs in, forwards RTCM to the receiver's socket and uploads its GGA.
 */
@RunWith(RobolectricTestRunner::class)
class NtripCorrectionsTest {
    /**
     * The one mountpoint the caster serves; its network and country must come back through the
     * sourcetable.
     */
    private val mount = NtripCasterStandIn.Mount("MUC0", 48.1173, 11.5167, 545.4, network = "LOOP", country = "DEU")
    private val caster = NtripCasterStandIn("surveyor", "s3cret", listOf(mount))
    /**
     * Owning the store lets tearDown clear it, which clears the view model along with its links.
     */
    private val store = ViewModelStore()
    private lateinit var engine: SurveyViewModel
    /**
     * Only the forwarding test opens a receiver socket, so tearDown closes its feeder only when
     * this is set.
     */
    private var socket: BluetoothSocket? = null

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        engine = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[SurveyViewModel::class.java]
    }

    @After
    fun tearDown() {
        store.clear()
        caster.close()
        // runCatching covers a feeder that is already closed.
        socket?.let { runCatching { shadowOf(it).inputStreamFeeder.close() } }
    }

    @Test
    fun mountpointsAreListedFromTheSourcetable() {
        // Empty credentials: the sourcetable is read without logging in.
        val list = runBlocking { MountpointDiscovery.fetch("127.0.0.1", caster.port, "", "") }
        assertEquals(listOf("MUC0"), list.map { it.name })
        with(list.single()) {
            assertEquals("RTCM 3.2", format)
            assertEquals("LOOP", network)
            assertEquals("DEU", country)
            // The sourcetable gives the latitude to two decimals, so the mount's 48.1173 comes
            // back as 48.12.
            assertEquals(48.12, latitude!!, 1e-9)
            assertEquals(true, nmeaRequired)
            assertEquals("Basic", authentication)
        }
    }

    @Test
    fun loggedInSessionForwardsRtcmToReceiverAndUploadsGga() {
        engine.selectManufacturer(ReceiverManufacturer.CHCNAV)
        engine.connect(DiscoveredDevice("CHC i50", "00:11:22:33:44:66", bonded = true))
        waitFor("receiver connected") { engine.bluetoothState.value is ConnectionState.Connected }
        // Asking again for the same device's RFCOMM socket returns the one the link opened, whose
        // shadow streams stand for the receiver's side.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
            .createRfcommSocketToServiceRecord(SPP_UUID).also { socket = it }
        val sink = SinkReader(shadowOf(socket).outputStreamSink)
        val gga = nmea("GNGGA,120000.00,4807.038,N,01131.000,E,1,14,0.8,545.4,M,46.9,M,,")
        // The GGA is written again on every poll, since the link may not be reading yet when the
        // first copy arrives.
        waitFor("fix") { shadowOf(socket).inputStreamFeeder.write(gga); engine.latestFix.value != null }

        // With autoConnect false nothing is requested until connectCors, so the last recorded
        // request is this login.
        engine.useCorsProfile(CorsProfile("127.0.0.1", caster.port, "MUC0", "surveyor", "s3cret"), autoConnect = false)
        engine.connectCors()
        waitFor("logged in") { engine.ntripState.value is NtripLinkState.LoggedIn }
        assertEquals("GET /MUC0 HTTP/1.0", caster.requests.last())
        // The caster's 1005 frames reach the receiver inside CHC frames, byte for byte.
        val frame = NtripCasterStandIn.rtcm1005(mount)
        // contains searches for the frame anywhere in the written bytes, because the CHC framing
        // surrounds it.
        waitFor("RTCM written to the receiver") { sink.contains(frame) }
        assertTrue(engine.ntripDebugInfo.value.rtcmTypeCounts.getOrDefault(1005, 0) > 0)
        assertEquals(0, engine.ntripDebugInfo.value.invalidRtcmFrames)
        waitFor("forwarded bytes counted") { engine.ntripDebugInfo.value.totalRtcmBytesForwarded > 0 }
        waitFor("GGA at the caster") { caster.ggaLines.isNotEmpty() }
        // trim strips the CRLF that nmea appends; the caster records the line without it.
        assertEquals(String(gga, Charsets.US_ASCII).trim(), caster.ggaLines.first())
        sink.stop()
    }

    @Test
    fun wrongPasswordEndsUnauthorizedAndStaysSoAfterDisconnect() {
        engine.useCorsProfile(CorsProfile("127.0.0.1", caster.port, "MUC0", "surveyor", "wrong"), autoConnect = false)
        engine.connectCors()
        waitFor("unauthorized") { engine.ntripState.value is NtripLinkState.Unauthorized }
        // Unauthorized is final: no retry follows.
        Thread.sleep(2_500)
        idle()
        assertTrue(engine.ntripState.value is NtripLinkState.Unauthorized)
        // A single recorded request shows the refusal started no retry.
        assertEquals(1, caster.requests.size)
        // Disconnecting afterwards keeps the refusal on show.
        engine.disconnectCors()
        // The pause and idle give any state change caused by the disconnect time to reach the view
        // model's flows before the check.
        Thread.sleep(500)
        idle()
        assertTrue(engine.ntripState.value is NtripLinkState.Unauthorized)
    }
}
