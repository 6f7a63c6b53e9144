package com.lanmevan.app.jobs

import android.content.Intent
import com.lanmevan.app.SettingsStore
import com.lanmevan.app.debug.RtkTestPhase
import com.lanmevan.app.link.SinkReader
import com.lanmevan.app.ntrip.CorsProfile
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ntripcaster.NtripCasterStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Receiver diagnostics from MainActivity's Connections screen, with the i50 and the caster stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobsTest {
    private val rig = ReceiverRig()
    @get:Rule val rules = rig.rules
    private val caster = NtripCasterStandIn("surveyor", "s3cret", listOf(NtripCasterStandIn.Mount("MUC0", 48.1, 11.5, 545.4)))

    @After fun closeCaster() = caster.close()

    @Test fun stabilityRtkTestGgaRateCommandAndReport() = with(rig) {
        connectI50()
        val sink = SinkReader(shadowOf(socket).outputStreamSink)
        feeding = gga
        // The saved 1 Hz GGA request goes out on connect and GGA a second apart confirms it.
        waitFor("1 Hz GGA confirmed", 20_000) { isShown("CONFIRMED 1 Hz") }
        assertTrue(sink.contains(byteArrayOf(0x04, 0x08, 0x00, 0x02, 0x00, 0x09)))
        // The switch stores the request; turned on again it asks the receiver at once.
        click("Request 1 Hz GGA")
        assertFalse(SettingsStore(compose.activity).requestOneHzGga)
        click("Request 1 Hz GGA")
        assertTrue(SettingsStore(compose.activity).requestOneHzGga)
        shown("SENT 1 Hz")
        waitFor("1 Hz GGA confirmed again", 20_000) { isShown("CONFIRMED 1 Hz") }
        // The stream rates show what was fed.
        waitFor("stream rates") {
            with(engine.streamRates.value) { sentencesPerSec > 0 && isShown("%.1f B/s, %.1f sentences/s".format(rxBytesPerSec, sentencesPerSec)) }
        }
        // A raw command from the screen, and the receiver's reply captured with it.
        click("Query receiver configuration")
        waitFor("command written") { sink.contains("\$JSHOW\r\n".toByteArray(Charsets.US_ASCII)) }
        feed("\$>JSHOW,ASCII,OK\r\n".toByteArray(Charsets.US_ASCII))
        waitFor("reply captured") { engine.jCommandDebug.value?.complete == true }
        shown("\$JSHOW")
        shown("\$>JSHOW,ASCII,OK\\r\\n")

        // Stability runs while the receiver is connected and NTRIP is logged in; Reset restarts it.
        compose.activity.runOnUiThread {
            engine.useCorsProfile(CorsProfile("127.0.0.1", caster.port, "MUC0", "surveyor", "s3cret", name = "Loop"), autoConnect = false)
            engine.connectCors()
        }
        waitFor("logged in") { engine.ntripState.value is NtripLinkState.LoggedIn }
        shown("LOGGED IN")
        waitFor("monitoring 2 s") { engine.stability.value.monitoredMs >= 2_000 }
        shown("Stable for")
        click("Reset counters")
        assertTrue(engine.stability.value.monitoredMs < 2_000)

        // The RTK test: baseline without corrections, NTRIP login, RTCM, monitoring; Stop ends it.
        click("Start 10-minute RTK test")
        waitFor("monitoring phase", 30_000) { engine.rtkTest.value.phase == RtkTestPhase.MONITORING }
        // Its timeline shows while it runs.
        for (p in listOf(RtkTestPhase.MONITORING.label, "A: connected", "B: baseline", "C: NTRIP logged in", "D: first RTCM")) shown(p)
        click("Stop RTK test")
        shown("Stopped by user.")
        assertEquals(RtkTestPhase.ABORTED, engine.rtkTest.value.phase)

        click("SHARE DIAGNOSTICS REPORT")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val report = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, report.contains("state            : CONNECTED"))
        assertTrue(report, report.contains("device           : CHC i50  ($address)"))
        sink.stop()
    }
}
