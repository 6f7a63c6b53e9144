package com.lanmevan.app.testing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.lanmevan.app.MainActivity
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.DiscoveredDevice
import com.lanmevan.app.bluetooth.ReceiverManufacturer
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.ProjectionDef
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.OutputStream
import java.time.Duration
import java.util.Locale
import kotlin.math.abs

/** The database is a process-wide singleton: each job test starts and ends without one. */
class FreshDatabase : ExternalResource() {
    override fun before() = reset()
    override fun after() = reset()
    private fun reset() {
        val field = SurveyDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as? SurveyDatabase)?.close()
        field.set(null, null)
    }
}

/**
 * Issue-10 jobs from MainActivity: a UTM 32N project, screen helpers, and a rover on Robolectric's
 * Bluetooth socket whose GGA puts it at a chosen project coordinate.
 */
class Jobs10App(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    val ws: WorkspaceViewModel get() = ViewModelProvider(compose.activity)[WorkspaceViewModel::class.java]
    val engine: SurveyViewModel get() = ViewModelProvider(compose.activity)[SurveyViewModel::class.java]
    private var feeder: OutputStream? = null
    /** The rover's last fed position and fix quality, fed again while waiting (a receiver keeps sending). */
    private var last: Triple<Double, Double, Int>? = null

    fun openProject() {
        var csId = 0L
        ws.saveCoordinateSystem(CoordinateSystemDef(name = "UTM 32N", ellipsoid = Ellipsoid.WGS84, projection = ProjectionDef.Utm(32))) { csId = it }
        waitFor { csId != 0L }
        ws.saveProject(null, "Site", "Ann", csId)
        waitFor { ws.activeProject.value != null && ws.transformer.value != null }
    }

    /** Runs the main looper with its clock moving until [condition] holds. */
    fun waitFor(condition: () -> Boolean) = waitFor({ "" }, condition)

    fun waitFor(state: () -> Any?, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out ${state()}" }
            last?.let { (lat, lon, q) -> feed(lat, lon, q) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            compose.waitForIdle()
        }
    }

    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    fun click(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].scrolled().performClick()
        compose.waitForIdle()
    }

    fun type(label: String, text: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].scrolled().performTextReplacement(text)
    }

    fun shown(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    fun connectRover() {
        AndroidKeyStoreStandIn.install()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        engine.selectManufacturer(ReceiverManufacturer.OTHERS)
        engine.connectToReceiver(DiscoveredDevice("Rover", "00:11:22:33:44:55", bonded = true))
        waitFor { engine.bluetoothState.value is ConnectionState.Connected }
        val receiver = SurveyViewModel::class.java.getDeclaredField("receiver").apply { isAccessible = true }.get(engine)
        val socket = receiver.javaClass.getDeclaredField("socket").apply { isAccessible = true }.get(receiver) as BluetoothSocket
        feeder = shadowOf(socket).inputStreamFeeder
        // The live position is shared while watched, as the screens do.
        ws.viewModelScope.launch { ws.livePosition.collect {} }
    }

    /** One GGA epoch at [lat]/[lon]: 14 satellites, HDOP 0.8, correction age 1 s. */
    fun feed(lat: Double, lon: Double, quality: Int = 4) {
        fun dm(deg: Double, width: Int) = String.format(Locale.US, "%0${width}d%010.7f", deg.toInt(), (deg - deg.toInt()) * 60)
        val body = "GPGGA,120000.00,${dm(lat, 2)},N,${dm(lon, 3)},E,$quality,14,0.8,545.4,M,46.9,M,1.0,0001"
        val checksum = body.fold(0) { acc, c -> acc xor c.code }
        feeder!!.write("$$body*%02X\r\n".format(checksum).toByteArray(Charsets.US_ASCII))
        feeder!!.flush()
    }

    /** Feeds epochs at project [e]/[n] until the live position is there. */
    fun roverAt(e: Double, n: Double, quality: Int = 4) {
        val geo = ws.transformer.value!!.inverse(e, n, 0.0)
        last = Triple(geo.latDeg, geo.lonDeg, quality)
        waitFor {
            val p = ws.livePosition.value?.projected
            p != null && abs(p.easting - e) < 0.002 && abs(p.northing - n) < 0.002 &&
                engine.latestFix.value?.raw?.split(',')?.getOrNull(6) == "$quality"
        }
    }
}
