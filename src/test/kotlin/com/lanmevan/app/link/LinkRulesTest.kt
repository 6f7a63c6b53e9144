package com.lanmevan.app.link

import android.bluetooth.BluetoothSocket
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.MAX_AUTO_RECONNECT_ATTEMPTS
import com.lanmevan.app.bluetooth.ReceiverConnection
import com.lanmevan.app.bluetooth.ReceiverProfile
import com.lanmevan.app.ntrip.CorsProfile
import com.lanmevan.app.ntrip.NtripClient
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ntripcaster.NtripCasterStandIn
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Rules of the receiver link and the NTRIP client that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {
    /**
     * SupervisorJob keeps one failing link coroutine from cancelling the others; the IO dispatcher
     * suits the blocking socket reads and writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val address = "00:11:22:33:44:77"

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun openFailuresAreRetriedFiveTimesThenGivenUpButNonTransportFailuresAreNot() {
        // A zero backoff makes the retries run back to back, so reaching the give-up state takes
        // no real waiting.
        val refused = ReceiverConnection(scope, socketOpener = { throw IOException("refused") }, backoff = { 0L })
        refused.connect(address, "R", profile = ReceiverProfile.generic)
        waitFor("give up") { refused.linkStats.value.reconnectStopped }
        // An IOException counts as a transport failure: the attempts counter ends at exactly the
        // cap, and the state falls back to Disconnected rather than Error.
        assertEquals(ConnectionState.Disconnected, refused.state.value)
        assertEquals(MAX_AUTO_RECONNECT_ATTEMPTS, refused.linkStats.value.reconnectAttempts)

        // A SecurityException is not retried: the link goes straight to Error and the attempts
        // counter stays at 0.
        val denied = ReceiverConnection(scope, socketOpener = { throw SecurityException("no permission") }, backoff = { 0L })
        denied.connect(address, "R", profile = ReceiverProfile.generic)
        waitFor("error") { denied.state.value is ConnectionState.Error }
        assertEquals(0, denied.linkStats.value.reconnectAttempts)
    }

    @Test
    fun staleOrSupersededCorrectionsAreDroppedNotWritten() {
        // The shadowed socket's outputStreamSink receives every byte the link writes, and
        // SinkReader collects them.
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val link = ReceiverConnection(scope, socketOpener = { socket }, backoff = { 0L })
        link.connect(address, "R", profile = ReceiverProfile.generic)
        waitFor("connected") { link.state.value is ConnectionState.Connected }
        val sink = SinkReader(shadowOf(socket).outputStreamSink)
        // Different station ids give two different byte arrays, so the final comparison can tell
        // which frame reached the socket.
        val stale = NtripCasterStandIn.rtcm1005(NtripCasterStandIn.Mount("A", 48.0, 11.0, 500.0, stationId = 1))
        val fresh = NtripCasterStandIn.rtcm1005(NtripCasterStandIn.Mount("B", 48.0, 11.0, 500.0, stationId = 2))

        // Older than 5 s when the writer takes it: discarded at the writer.
        link.sendCorrections(stale, receivedAt = System.currentTimeMillis() - 6_000)
        // From an earlier link generation: refused when queued.
        assertEquals(0, link.sendCorrections(stale, generation = link.observationGeneration - 1))
        link.sendCorrections(fresh)
        waitFor("fresh frame written") { sink.snapshot().size >= fresh.size }
        // The short pause lets any stale bytes that slipped through reach the sink before the
        // exact comparison.
        Thread.sleep(200)
        assertArrayEquals(fresh, sink.snapshot())
        // Both refusals are counted: the writer's age discard and the queue's generation refusal
        // add up to twice the stale frame's size.
        assertEquals(2L * stale.size, link.linkStats.value.droppedOutgoingBytes)
        sink.stop()
    }

    @Test
    fun ggaIsUploadedOnlyWhileFresh() {
        val caster = NtripCasterStandIn("u", "p", listOf(NtripCasterStandIn.Mount("M", 48.0, 11.0, 500.0)))
        try {
            val client = NtripClient(scope)
            val gga = "\$GNGGA,120000.00,4800.000,N,01100.000,E,1,12,0.8,500.0,M,46.9,M,,*5B"
            client.updateLastGga(gga)
            // Make the last GGA 31 s old: past the 30 s limit.
            NtripClient::class.java.getDeclaredField("lastGgaAt").apply { isAccessible = true }
                .setLong(client, System.currentTimeMillis() - 31_000)
            client.connect(CorsProfile("127.0.0.1", caster.port, "M", "u", "p"))
            waitFor("logged in") { client.state.value is NtripLinkState.LoggedIn }
            // Gives the client time in which an upload of the stale GGA would have reached the
            // caster.
            Thread.sleep(2_500)
            assertTrue(caster.ggaLines.isEmpty())
            assertEquals(0, client.stats.value.ggaSent)

            // A new update refreshes the timestamp, so the same sentence now counts as fresh and
            // exactly one copy reaches the caster.
            client.updateLastGga(gga)
            waitFor("fresh GGA uploaded") { caster.ggaLines.isNotEmpty() }
            assertEquals(gga, caster.ggaLines.single())
            client.disconnect()
        } finally {
            caster.close()
        }
    }
}
