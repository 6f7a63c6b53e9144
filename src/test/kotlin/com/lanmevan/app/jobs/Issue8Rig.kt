package com.lanmevan.app.jobs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.MainActivity
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.SPP_UUID
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.link.nmea
import com.lanmevan.app.testing.AndroidKeyStoreStandIn
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity with Robolectric's Bluetooth as the receiver: the adapter on or off, the nearby-devices
 * permission granted or not, and a bonded "CHC i50" whose SPP socket the tests feed.
 */
internal class Issue8Rig(bluetoothOn: Boolean = true, granted: Boolean = true) {
    val address = "00:11:22:33:44:55"
    val compose = createAndroidComposeRule<MainActivity>()
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStandIn.install()
            val field = SurveyDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? SurveyDatabase)?.close()
            field.set(null, null)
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
    }).around(compose)

    val engine: SurveyViewModel get() = ViewModelProvider(compose.activity)[SurveyViewModel::class.java]
    val socket: BluetoothSocket
        get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)

    val gga = nmea("GNGGA,120000.00,4807.038,N,01131.000,E,4,14,0.8,545.4,M,46.9,M,1.0,0001")
    val gsa = nmea("GNGSA,A,3,01,02,03,04,05,06,,,,,,,1.6,0.8,1.4")
    val gst = nmea("GNGST,120000.00,0.5,0.02,0.01,45.0,0.012,0.010,0.025")

    /** While set, fed to the receiver socket once a second during every wait, as a 1 Hz receiver would. */
    var feeding: ByteArray? = null
    private var fedAt = 0L

    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            feeding?.takeIf { System.currentTimeMillis() - fedAt >= 1_000 }?.let { feed(it); fedAt = System.currentTimeMillis() }
            if (condition()) break
            if (System.currentTimeMillis() > deadline) {
                System.err.println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
                throw AssertionError("Timed out waiting for $what")
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            compose.waitForIdle()
        }
    }

    fun isShown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun shown(text: String) = waitFor("\"$text\" shown") { isShown(text) }

    fun click(text: String, index: Int = 0, substring: Boolean = false) {
        shown(text)
        compose.onAllNodesWithText(text, substring)[index].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Permission granted and Bluetooth on after the start, as the app reads them on resume. */
    fun ready() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        compose.activity.runOnUiThread { engine.refreshBluetoothReadiness() }
    }

    fun back() {
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    fun tab(label: String) {
        compose.onNodeWithText(label, useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }

    fun type(label: String, text: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
            .apply { runCatching { performScrollTo() } }.performTextReplacement(text)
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

    fun feed(bytes: ByteArray) {
        shadowOf(socket).inputStreamFeeder.write(bytes)
        shadowOf(socket).inputStreamFeeder.flush()
    }
}
