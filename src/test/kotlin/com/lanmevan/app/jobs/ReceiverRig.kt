package com.lanmevan.app.jobs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.link.nmea
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity with Robolectric's Bluetooth as the receiver: the adapter on or off, the nearby-devices
 * permission granted or not, and a bonded "CHC i50" whose SPP socket the tests feed.
 */
internal class ReceiverRig(private val bluetoothOn: Boolean = true, private val granted: Boolean = true) : MainActivityRig() {
    override fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val perms = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        if (granted) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(bluetoothOn)
        val i50 = adapter.getRemoteDevice(address)
        shadowOf(i50).setName("CHC i50")
        shadowOf(i50).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(i50))
    }

    val gga = nmea("GNGGA,120000.00,4807.038,N,01131.000,E,4,14,0.8,545.4,M,46.9,M,1.0,0001")
    val gsa = nmea("GNGSA,A,3,01,02,03,04,05,06,,,,,,,1.6,0.8,1.4")
    val gst = nmea("GNGST,120000.00,0.5,0.02,0.01,45.0,0.012,0.010,0.025")

    /** Permission granted and Bluetooth on after the start, as the app reads them on resume. */
    fun ready() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        compose.activity.runOnUiThread { engine.refreshBluetoothReadiness() }
    }

    /** Tools -> Receiver / Connect -> SELECT RECEIVER -> CHCNAV -> the paired i50 -> Connect. */
    fun connectI50() {
        tab("Tools")
        click("Receiver / Connect")
        click("SELECT RECEIVER")
        pickManufacturer("CHCNAV")
        shown("CHC i50")
        click("Connect")
        waitFor("receiver connected") { engine.bluetoothState.value is ConnectionState.Connected }
    }

    /** The manufacturer menu, whatever it shows now (the last receiver's, or "Select"), then [name]. */
    fun pickManufacturer(name: String) {
        click("Instrument Manufacturer \u00b7", substring = true)
        compose.onAllNodesWithText(name).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForIdle()
    }
}
