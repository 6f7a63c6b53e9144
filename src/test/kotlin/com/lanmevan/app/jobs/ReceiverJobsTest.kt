/*
 * Exercises the receiver workflow under Robolectric, where shadowed adapters, devices, sockets and
 * GATT connections replace real hardware and NMEA sentences from the rig are fed in as the
 * receiver's output. Each test works on a ReceiverRig: its helpers click through the UI, and its
 * engine exposes the connection state and parsed data that the waits poll. The rig starts with
 * Bluetooth off and permissions denied, so the first test walks through both prompts, while the
 * others call ready() to skip them. The last two tests close an input stream to drop the link,
 * then check the lost-link dialog and the point where reconnecting gives up.
 */
package com.lanmevan.app.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.ProjectionDef
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.GEO_MEASURE_SERVICE
import com.lanmevan.app.bluetooth.cccdId
import com.lanmevan.app.bluetooth.nmeaId
import com.lanmevan.app.bluetooth.rtcmId
import com.lanmevan.app.link.chcBatteryFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Finding and connecting a receiver from MainActivity, its live status, and the lost-link dialog. */
@RunWith(RobolectricTestRunner::class)
class ReceiverJobsTest {
    /**
     * Both flags are false because the first test needs the missing permission and Bluetooth off;
     * the other tests turn both on at runtime through ready().
     */
    private val rig = ReceiverRig(bluetoothOn = false, granted = false)
    @get:Rule val rules = rig.rules

    @Test fun connectAsksPermissionAndBluetoothThenHomeAndSurveyShowLiveStatus() = with(rig) {
        tab("Tools")
        click("Receiver / Connect")
        click("SELECT RECEIVER")
        // Missing nearby-devices permission: the sheet asks for it through the system prompt.
        click("Grant Bluetooth permission")
        val activity = compose.activity
        // Robolectric records the permission request instead of showing a dialog, so the test
        // grants the permissions itself and then hands the result to the activity, as the system
        // would.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        // Bluetooth off: the sheet asks Android to turn it on.
        click("Enable Bluetooth")
        // The enable request is captured the same way; the adapter is switched on before RESULT_OK
        // is delivered, so the app finds Bluetooth on when it handles the result.
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null)
        // CHCNAV lists the paired i50; its name selects the i50 model.
        pickManufacturer("CHCNAV")
        shown("PAIRED DEVICES")
        shown("CHC i50")
        click("Connect")
        waitFor("receiver connected") { engine.bluetoothState.value is ConnectionState.Connected }
        // The model comes from the bonded device's name, which ReceiverRig sets up.
        assertEquals("i50", engine.activeReceiverProfile.value.model.label)
        shown("CONNECTED")
        // Battery levels arrive in their own frame; 87 and 55 reappear in the expected card text
        // as Battery 1 and Battery 2.
        feed(chcBatteryFrame(87f, 55f))
        feeding = gga + gsa + gst
        // The wait ends only once both the GST and the GSA sentence have been parsed.
        waitFor("live status") { engine.latestGst.value != null && engine.latestDop.value != null }
        back()
        tab("Home")
        // Survey shows the same card once a project is open.
        val ws = ViewModelProvider(compose.activity)[WorkspaceViewModel::class.java]
        ws.saveCoordinateSystem(CoordinateSystemDef(name = "UTM 32N", ellipsoid = Ellipsoid.WGS84, projection = ProjectionDef.Utm(32))) {
            ws.saveProject(null, "Site", "Ann", it)
        }
        waitFor("project open") { ws.activeProject.value != null }
        // Every value comes from the fed sentences. For example, GGA fix quality 4 shows as FIXED,
        // 14 satellites and an age of 1.0, and GSA gives PDOP 1.6 and VDOP 1.4. HRMS 0.016 matches
        // sqrt(0.012² + 0.010²) ≈ 0.0156 from the GST error fields, and VRMS 0.025 is GST's height
        // error.
        val live = "FIXED, Position available, Sats, 14, HDOP, 0.8, VDOP, 1.4, PDOP, 1.6, HRMS, 0.016 m, VRMS, 0.025 m, " +
            "Age, 1.0s, Bluetooth: Connected, Battery 1: 87%   Battery 2: 55%"
        // The same string must appear first on Home and then, after the tab switch, on Survey.
        for (home in listOf(true, false)) {
            if (!home) tab("Survey")
            waitFor("live card: $live") {
                // The unmerged tree is used so that each text node is seen separately, even where
                // Compose merges them for accessibility; all texts are joined with ", " to match
                // the expected string.
                live in compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString()
            }
        }
    }

    @Test fun bleReceiverIsFoundAndConnectsThroughGatt() = with(rig) {
        ready()
        tab("Tools")
        click("Receiver / Connect")
        click("SELECT RECEIVER")
        pickManufacturer("GEOMEASURE")
        // The BLE scan reports a GeoMeasure instrument.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        waitFor("BLE scan") { scanner.scanCallbacks.isNotEmpty() }
        val device = adapter.getRemoteDevice("00:11:22:33:44:88")
        shadowOf(device).setName("GeoMeasure G1")
        scanner.scanCallbacks.single().onScanResult(0, ScanResult(device, null, -60, 0L))
        shown("-60 dBm")
        click("Connect")
        // Connect opens a GATT client on the device; only once that client exists can the test
        // give it a service and report the connection.
        waitFor("GATT opened") { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The service uses the app's own UUIDs: a notifying characteristic that carries a
        // descriptor with cccdId, and a write-without-response characteristic with rtcmId.
        // Notification on the first one is allowed before the link is reported as connected.
        val service = BluetoothGattService(GEO_MEASURE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val nmeaOut = BluetoothGattCharacteristic(nmeaId, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        nmeaOut.addDescriptor(BluetoothGattDescriptor(cccdId, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(nmeaOut)
        service.addCharacteristic(
            BluetoothGattCharacteristic(rtcmId, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE),
        )
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(nmeaOut)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor("BLE link connected") { engine.bluetoothState.value is ConnectionState.Connected }
        // It takes no configuration commands, so they are not offered.
        compose.onNodeWithText("Query receiver configuration").assertIsNotEnabled()
        // Sending the notification inside the wait repeats it until the engine has parsed a DOP,
        // so the test does not depend on when the app finishes setting up notifications.
        waitFor("fix over notifications") {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, nmeaOut, gga + gsa)
            engine.latestDop.value != null
        }
        back()
        tab("Home")
        // One more notification is sent after switching to Home, before the fix, DOP and link
        // status are looked for there.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, nmeaOut, gga + gsa)
        shown("FIXED"); shown("1.6"); shown("Bluetooth: Connected")
    }

    @Test fun lostLinkDialogReconnectsOrDisconnects() = with(rig) {
        ready()
        connectI50()
        // The first socket is kept so that its input feeder can be closed; ending that stream is
        // what the app sees as a lost link.
        val first = socket
        waitFor("fix") { feed(gga); engine.latestFix.value != null }
        shadowOf(first).inputStreamFeeder.close()
        shown("GNSS link lost")
        // Auto reconnect: the link comes back on a fresh socket and the dialog goes.
        ShadowBluetoothDevice.reset()
        click("Auto reconnect")
        waitFor("reconnected") { engine.bluetoothState.value is ConnectionState.Connected }
        assertTrue(!isShown("GNSS link lost"))
        // A second drop; Disconnect ends the link and stops reconnecting.
        shadowOf(socket).inputStreamFeeder.close()
        shown("GNSS link lost")
        click("Disconnect")
        waitFor("disconnected") { engine.bluetoothState.value is ConnectionState.Disconnected }
        assertTrue(!isShown("GNSS link lost"))
        // The sleep and the repeated idle waits give any pending reconnect time to run; the state
        // must still be Disconnected afterwards.
        Thread.sleep(1_500)
        repeat(10) { compose.waitForIdle() }
        assertEquals(ConnectionState.Disconnected, engine.bluetoothState.value)
    }

    @Test fun reconnectGivesUpAfterRepeatedFailuresAndSaysSo() = with(rig) {
        ready()
        connectI50()
        back()
        tab("Home")
        // The receiver is gone for good: the socket every reopen gets is closed, so connect fails.
        val old = socket
        ShadowBluetoothDevice.reset()
        socket.close()
        shadowOf(old).inputStreamFeeder.close()
        shown("GNSS link lost")
        // Giving up takes several failed reopen attempts, so this wait is allowed up to 60 s
        // instead of the default.
        waitFor("gave up", 60_000) { engine.linkStats.value.reconnectStopped }
        shown("Auto reconnect has stopped after repeated failures")
        shown("Bluetooth: Connection lost \u2014 reconnect stopped")
        // Disconnect still clears the dialog after reconnecting has stopped, and the link status
        // changes to Disconnected.
        click("Disconnect")
        shown("Bluetooth: Disconnected")
        assertTrue(!isShown("GNSS link lost"))
    }
}
