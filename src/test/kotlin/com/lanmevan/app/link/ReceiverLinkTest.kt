/*
 * Drives the receiver side of SurveyViewModel over Robolectric's Bluetooth: a CHCNAV i50 on a
 * classic socket, and a GeoMeasure receiver over BLE GATT. Each test connects through the view
 * model, then plays the receiver by writing NMEA and CHC frames into the shadow socket's
 * inputStreamFeeder. SinkReader reads the app's writes back, and closing the feeder ends the
 * receiver stream. Together the tests cover parsed fix, DOP, precision and battery; drop detection
 * and reconnect; BLE notifications and correction writes; the GGA rate handshake; a J command's
 * response capture; and the diagnostics report built from the view model's flows.
 */
package com.lanmevan.app.link

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.DiagnosticsReport
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.DiscoveredDevice
import com.lanmevan.app.bluetooth.GEO_MEASURE_SERVICE
import com.lanmevan.app.bluetooth.ReceiverManufacturer
import com.lanmevan.app.bluetooth.SPP_UUID
import com.lanmevan.app.bluetooth.cccdId
import com.lanmevan.app.bluetooth.nmeaId
import com.lanmevan.app.bluetooth.rtcmId
import com.lanmevan.app.nmea.FixQuality
import com.lanmevan.app.ntripcaster.NtripCasterStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The receiver jobs through SurveyViewModel as the app creates it: a CHCNAV i50 on Robolectric's
 * Bluetooth socket sends NMEA and a CHC battery block; its socket closing is a link drop.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiverLinkTest {
    private val address = "00:11:22:33:44:55"
    private val store = ViewModelStore()
    private lateinit var engine: SurveyViewModel
    /**
     * Set by connect() once the link is up, and reassigned after the reconnect.
     */
    private lateinit var socket: BluetoothSocket

    /**
     * Quality field 4 with 14 satellites, so the fix should read RTK_FIXED with 14 in use.
     */
    private val gga = nmea("GNGGA,120000.00,4807.038,N,01131.000,E,4,14,0.8,545.4,M,46.9,M,1.0,0001")
    /**
     * Six satellites in use, then PDOP 1.6, HDOP 0.8 and VDOP 1.4.
     */
    private val gsa = nmea("GNGSA,A,3,01,02,03,04,05,06,,,,,,,1.6,0.8,1.4")
    /**
     * The last three fields are the latitude, longitude and height sigmas; 0.025 m is the height
     * one.
     */
    private val gst = nmea("GNGST,120000.00,0.5,0.02,0.01,45.0,0.012,0.010,0.025")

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
        // Closing the feeder ends the receiver stream so no read loop outlives the test;
        // runCatching also covers the BLE test, where socket is never assigned and reading it
        // throws.
        runCatching { shadowOf(socket).inputStreamFeeder.close() }
    }

    @Test
    fun connectedReceiverShowsFixDopPrecisionAndBattery() {
        connect()
        val sink = SinkReader(shadowOf(socket).outputStreamSink)
        // One battery frame carrying 87 and 55 as floats; the view model should report them as the
        // integers 87 and 55.
        shadowOf(socket).inputStreamFeeder.write(chcBatteryFrame(87f, 55f))
        waitFor("fix, DOP, GST and battery") {
            // The sentences are fed on every poll, so copies sent before the parser is ready do
            // not leave the wait hanging.
            feed(gga + gsa + gst)
            engine.latestFix.value != null && engine.latestDop.value != null &&
                engine.latestGst.value != null && engine.receiverBattery.value.battery1Percent != null
        }
        assertEquals(FixQuality.RTK_FIXED, engine.latestFix.value!!.fixQuality)
        assertEquals(14, engine.satelliteCount.value)
        assertEquals(1.6, engine.latestDop.value!!.pdop!!, 1e-9)
        assertEquals(1.4, engine.latestDop.value!!.vdop!!, 1e-9)
        assertEquals(0.025, engine.latestGst.value!!.info.heightSigmaM!!, 1e-9)
        assertEquals(87, engine.receiverBattery.value.battery1Percent)
        assertEquals(55, engine.receiverBattery.value.battery2Percent)
        // The i50 profile asks for the battery with a CHC power-status query (block 0x0304).
        waitFor("battery query written") { sink.contains(byteArrayOf(0x03, 0x04, 0x00, 0x00)) }
        sink.stop()
    }

    @Test
    fun closedSocketIsReportedAsDropAndReconnects() {
        connect()
        waitFor("fix and DOP") { feed(gga + gsa); engine.latestFix.value != null && engine.latestDop.value != null }
        // Ending the receiver's input stream is what the link treats as a drop.
        shadowOf(socket).inputStreamFeeder.close()
        waitFor("drop") { engine.bluetoothState.value is ConnectionState.Reconnecting }
        assertEquals(1, engine.linkStats.value.unexpectedDrops)
        assertTrue(engine.linkStats.value.lastDropReason!!.startsWith("Receiver stream closed"))
        // Without a live link the position is no longer current.
        waitFor("position invalidated") { engine.latestFix.value == null }
        // DOP is cleared together with the fix.
        assertNull(engine.latestDop.value)
        // Robolectric hands out one socket per process; a fresh one stands for the receiver coming back.
        ShadowBluetoothDevice.reset()
        waitFor("reconnected") { engine.bluetoothState.value is ConnectionState.Connected }
        // The reconnect counts as the second connect.
        assertEquals(2, engine.linkStats.value.connectCount)
        // The socket is fetched again so feed() writes to the new one.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
        waitFor("fix after reconnect") { feed(gga); engine.latestFix.value != null }
    }

    @Test
    fun geoMeasureBleLinkStaysUpReadsNmeaAndWritesCorrections() {
        val bleAddress = "00:11:22:33:44:88"
        engine.selectManufacturer(ReceiverManufacturer.GEOMEASURE)
        engine.connect(DiscoveredDevice("GeoMeasure", bleAddress, bonded = false))
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleAddress)
        // The GATT object exists only once the link has opened it, so the fake service can be
        // attached only after this wait.
        waitFor("GATT opened") { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.single()
        // A fake GeoMeasure service: NMEA comes out on a notify characteristic carrying the CCCD
        // descriptor used to enable notifications, and corrections go in through a
        // write-without-response characteristic.
        val service = BluetoothGattService(GEO_MEASURE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val nmeaOut = BluetoothGattCharacteristic(nmeaId, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        nmeaOut.addDescriptor(BluetoothGattDescriptor(cccdId, BluetoothGattDescriptor.PERMISSION_WRITE))
        val rtcmIn = BluetoothGattCharacteristic(
            rtcmId, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        service.addCharacteristic(nmeaOut)
        service.addCharacteristic(rtcmIn)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(nmeaOut)
        // Reports the GATT connection to the link's callback; the Connected state awaited below
        // depends on it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor("BLE link connected") { engine.bluetoothState.value is ConnectionState.Connected }

        waitFor("fix over notifications") {
            // Each poll delivers the GGA as one notification, as if the receiver had sent it.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, nmeaOut, gga)
            engine.latestFix.value != null
        }
        // The BLE session holds the link open: no drop, no second connect.
        repeat(40) { idle() }
        assertTrue(engine.bluetoothState.value is ConnectionState.Connected)
        assertEquals(1, engine.linkStats.value.connectCount)

        val frame = NtripCasterStandIn.rtcm1005(NtripCasterStandIn.Mount("M", 48.0, 11.0, 500.0))
        // Passing the current time and generation keeps the frame from being dropped as stale or
        // as belonging to an old link.
        engine.receiver.sendGeoMeasureCorrections(
            listOf(frame), System.currentTimeMillis(), engine.receiver.observationGeneration,
        ) { true }
        waitFor("correction written to the RTCM characteristic") { shadowOf(gatt).latestWrittenBytes != null }
        // Over BLE the frame is written as is, with no CHC framing around it.
        assertArrayEquals(frame, shadowOf(gatt).latestWrittenBytes)
        // The counted bytes equal the frame length, so nothing else was counted as sent.
        waitFor("written bytes counted") { engine.bluetoothDebugInfo.value.totalBytesSent == frame.size.toLong() }
    }

    @Test
    fun diagnosticsConfirmGgaRateCaptureCommandResponseAndReport() {
        connect()
        val sink = SinkReader(shadowOf(socket).outputStreamSink)
        // An i50 gets the saved 1 Hz GGA request (CHC block 0x0408 = rate code 9) after it connects.
        waitFor("1 Hz GGA requested") { engine.ggaRateStatus.value.state == SurveyViewModel.GgaRateState.SENT }
        // Block 0x0408, length 2, value 0x0009: rate code 9.
        waitFor("rate command written") { sink.contains(byteArrayOf(0x04, 0x08, 0x00, 0x02, 0x00, 0x09)) }
        // GGA arriving once a second confirms the rate.
        waitFor("rate confirmed") {
            feed(gga)
            val until = System.currentTimeMillis() + 1_000
            while (System.currentTimeMillis() < until) idle()
            engine.ggaRateStatus.value.state == SurveyViewModel.GgaRateState.CONFIRMED
        }

        engine.sendQueryConfig()
        waitFor("command written") { sink.contains("\$JSHOW\r\n".toByteArray(Charsets.US_ASCII)) }
        // The pause puts the reply after the command has been written, as a real receiver would
        // answer.
        Thread.sleep(100)
        feed("\$>JSHOW,ASCII,OK\r\n".toByteArray(Charsets.US_ASCII))
        // jCommandDebug reports complete once the response window has closed.
        waitFor("response window closed") { engine.jCommandDebug.value?.complete == true }
        assertTrue(engine.jCommandDebug.value!!.rxSegmented!!.jResponseLines.any { "JSHOW,ASCII,OK" in it })

        // The report is built from the view model's current flow values.
        val report = DiagnosticsReport.build(
            btState = engine.bluetoothState.value,
            target = engine.bluetoothTarget.value,
            bt = engine.bluetoothDebugInfo.value,
            link = engine.linkStats.value,
            chc = engine.chcStats.value,
            framing = engine.activeReceiverProfile.value.capabilities.corrections,
            fix = engine.latestFix.value,
            lastFixAt = engine.lastFixAt.value,
            satellites = engine.satelliteCount.value,
            messageTypeCounts = engine.messageTypeCounts.value,
            ntripState = engine.ntripState.value,
            ntrip = engine.ntripDebugInfo.value,
            ntripStats = engine.ntripStats.value,
            profile = engine.corsProfile.value,
            stability = engine.stability.value,
        )
        // The labels are padded, so each check matches a whole label-and-value line; the report
        // itself is the failure message.
        assertTrue(report, report.contains("state            : CONNECTED"))
        assertTrue(report, report.contains("device           : CHC i50  ($address)"))
        // GGA field 6 is the fix quality, and the test sentence carries 4 there.
        assertTrue(report, report.contains("fix quality      : RTK_FIXED (GGA field 6 = 4)"))
        assertTrue(report, report.contains("framing to rx    : CHC_FRAMED"))
        sink.stop()
    }

    /**
     * The connected link already holds the device's socket, and asking for it again returns that
     * same socket so the test can play the receiver.
     */
    private fun connect() {
        engine.selectManufacturer(ReceiverManufacturer.CHCNAV)
        engine.connect(DiscoveredDevice("CHC i50", address, bonded = true))
        waitFor("receiver connected") { engine.bluetoothState.value is ConnectionState.Connected }
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
    }

    private fun feed(bytes: ByteArray) {
        // flush pushes the bytes through so the link's reader sees them.
        shadowOf(socket).inputStreamFeeder.write(bytes)
        shadowOf(socket).inputStreamFeeder.flush()
    }
}
