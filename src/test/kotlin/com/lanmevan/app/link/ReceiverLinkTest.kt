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
import com.lanmevan.app.nmea.FixQuality
import com.lanmevan.app.testing.AndroidKeyStoreStandIn
import org.junit.After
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
    private lateinit var socket: BluetoothSocket

    private val gga = nmea("GNGGA,120000.00,4807.038,N,01131.000,E,4,14,0.8,545.4,M,46.9,M,1.0,0001")
    private val gsa = nmea("GNGSA,A,3,01,02,03,04,05,06,,,,,,,1.6,0.8,1.4")
    private val gst = nmea("GNGST,120000.00,0.5,0.02,0.01,45.0,0.012,0.010,0.025")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        engine = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[SurveyViewModel::class.java]
    }

    @After
    fun tearDown() {
        store.clear()
        runCatching { shadowOf(socket).inputStreamFeeder.close() }
    }

    @Test
    fun connectedReceiverShowsFixDopPrecisionAndBattery() {
        connect()
        val sink = SinkReader(shadowOf(socket).outputStreamSink)
        shadowOf(socket).inputStreamFeeder.write(chcBatteryFrame(87f, 55f))
        waitFor("fix, DOP, GST and battery") {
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
        shadowOf(socket).inputStreamFeeder.close()
        waitFor("drop") { engine.bluetoothState.value is ConnectionState.Reconnecting }
        assertEquals(1, engine.linkStats.value.unexpectedDrops)
        assertTrue(engine.linkStats.value.lastDropReason!!.startsWith("Receiver stream closed"))
        // Without a live link the position is no longer current.
        waitFor("position invalidated") { engine.latestFix.value == null }
        assertNull(engine.latestDop.value)
        // Robolectric hands out one socket per process; a fresh one stands for the receiver coming back.
        ShadowBluetoothDevice.reset()
        waitFor("reconnected") { engine.bluetoothState.value is ConnectionState.Connected }
        assertEquals(2, engine.linkStats.value.connectCount)
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
        waitFor("fix after reconnect") { feed(gga); engine.latestFix.value != null }
    }

    private fun connect() {
        engine.selectManufacturer(ReceiverManufacturer.CHCNAV)
        engine.connect(DiscoveredDevice("CHC i50", address, bonded = true))
        waitFor("receiver connected") { engine.bluetoothState.value is ConnectionState.Connected }
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
    }

    private fun feed(bytes: ByteArray) {
        shadowOf(socket).inputStreamFeeder.write(bytes)
        shadowOf(socket).inputStreamFeeder.flush()
    }
}
