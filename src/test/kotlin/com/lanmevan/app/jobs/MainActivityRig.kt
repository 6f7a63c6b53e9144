package com.lanmevan.app.jobs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanmevan.app.MainActivity
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.DiscoveredDevice
import com.lanmevan.app.bluetooth.ReceiverManufacturer
import com.lanmevan.app.bluetooth.SPP_UUID
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.ProjectionDef
import com.lanmevan.app.link.idle
import com.lanmevan.app.link.nmea
import java.io.File
import java.io.OutputStream
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity driven as its user would, on the fresh database TestApplication leaves: screen
 * helpers, a UTM 32N project, stored points, and a rover on Robolectric's Bluetooth socket.
 * [connectRover] streams one GGA every 200 ms at 48°07.038'N 11°31.000'E with the solution in
 * [quality]; [roverAt] ends that stream and puts the rover at a project coordinate instead.
 */
internal open class MainActivityRig {
    val compose = createAndroidComposeRule<MainActivity>()
    val address = "00:11:22:33:44:55"
    private var feeder: OutputStream? = null
    @Volatile var quality = 4
    @Volatile private var streaming = false
    private var stream: Thread? = null
    /** The rover's last position and fix quality from [roverAt], fed again while waiting (a receiver keeps sending). */
    private var last: Triple<Double, Double, Int>? = null

    /** While set, fed to the receiver socket once a second during every wait, as a 1 Hz receiver would. */
    var feeding: ByteArray? = null
    private var fedAt = 0L

    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // FileProvider keeps its roots per authority for the process; each test has new app dirs.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            setUp()
        }
        override fun after() {
            streaming = false
            runCatching { feeder?.close() }
        }
    }).around(compose)

    /** Runs before the activity starts. */
    protected open fun setUp() {}

    val ws: WorkspaceViewModel get() = ViewModelProvider(compose.activity)[WorkspaceViewModel::class.java]
    val engine: SurveyViewModel get() = ViewModelProvider(compose.activity)[SurveyViewModel::class.java]
    /** The receiver's SPP socket (Robolectric hands out one until ShadowBluetoothDevice.reset()). */
    val socket: BluetoothSocket
        get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)

    /** Runs the main looper with its clock moving until [condition] holds. */
    fun waitFor(what: String = "", timeoutMs: Long = 15_000, condition: () -> Boolean) = await({ what }, timeoutMs, condition)

    /** As [waitFor], with [state] in the failure message. */
    fun waitFor(state: () -> Any?, condition: () -> Boolean) = await({ "${state()}" }, 15_000, condition)

    private fun await(what: () -> String, timeoutMs: Long, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            feeding?.takeIf { System.currentTimeMillis() - fedAt >= 1_000 }?.let { feed(it); fedAt = System.currentTimeMillis() }
            if (condition()) break
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for ${what()}; shown: ${texts()}")
            last?.let { (lat, lon, q) -> feed(lat, lon, q) }
            idle()
            compose.waitForIdle()
        }
    }

    /** Every text on screen, for failure messages. */
    fun texts(): String = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ") { it.text }

    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    fun isShown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun shown(text: String) = waitFor("\"$text\" shown") { isShown(text) }
    fun gone(text: String) = waitFor("\"$text\" gone") { !isShown(text) }

    fun click(text: String, index: Int = 0, substring: Boolean = false) {
        shown(text)
        compose.onAllNodesWithText(text, substring)[index].scrolled().performClick()
        compose.waitForIdle()
    }

    /** Clicks [text] through its click action, for controls scrolled out of reach (tabs, chips in nested rows). */
    fun press(text: String) {
        shown(text)
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** The bottom bar's [label] (a tab's title repeats it higher up). */
    fun tab(label: String) {
        val all = compose.onAllNodesWithText(label, useUnmergedTree = true)
        val bottom = all.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index
        all[bottom].performClick()
        compose.waitForIdle()
    }

    fun type(label: String, text: String, index: Int = 0) {
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[index].scrolled()
            .performTextReplacement(text)
        compose.waitForIdle()
    }

    fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    fun saveSystem(name: String = "UTM 32N", zone: Int = 32): Long {
        var id = 0L
        ws.saveCoordinateSystem(CoordinateSystemDef(name = name, ellipsoid = Ellipsoid.WGS84, projection = ProjectionDef.Utm(zone))) { id = it }
        waitFor("system saved") { id != 0L }
        return id
    }

    /** A UTM 32N project named [name], opened. */
    fun openProject(name: String = "Site"): Long {
        val csId = saveSystem()
        ws.saveProject(null, name, "Ann", csId)
        waitFor("project open") { ws.activeProject.value?.name == name && ws.transformer.value != null }
        return csId
    }

    /** Stores an RTK-fixed point at grid [e], [n] in the open project (system [csId]). */
    fun addPoint(name: String, e: Double, n: Double, csId: Long): SurveyPointEntity {
        val p = SurveyPointEntity(projectId = ws.activeProject.value!!.id, name = name, timestamp = System.nanoTime(),
            operator = "Ann", solution = "RTK_FIXED", satellites = 12, hdop = 0.8, vdop = 1.2, correctionAgeSec = 1.0,
            referenceStationId = null, rawLatitude = 48.1, rawLongitude = 11.5, rawEllipsoidalHeight = 590.0,
            projectX = e, projectY = n, projectElevation = 545.0, coordinateSystemId = csId, coordinateSystemVersion = 1,
            qcResult = "PASS", qcMessage = "")
        return p.copy(id = runBlocking { ws.db.points().insert(p) })
    }

    /** Connects the rover and starts its GGA stream (48°07.038'N 11°31.000'E, 12 satellites). */
    fun connectRover() {
        shadowOf(compose.activity.application)
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        engine.selectManufacturer(ReceiverManufacturer.OTHERS)
        engine.connectToReceiver(DiscoveredDevice("Rover", address, bonded = true))
        waitFor("receiver connected") { engine.bluetoothState.value is ConnectionState.Connected }
        val out = shadowOf(socket).inputStreamFeeder
        feeder = out
        streaming = true
        stream = Thread {
            while (streaming) {
                runCatching {
                    out.write(nmea("GPGGA,120000.00,4807.038,N,01131.000,E,$quality,12,0.8,545.4,M,46.9,M,1.0,0001"))
                    out.flush()
                }
                Thread.sleep(200)
            }
        }.apply { isDaemon = true; start() }
        waitFor("fix") { engine.latestFix.value != null }
    }

    private fun ggaQuality() = engine.latestFix.value?.raw?.split(',')?.getOrNull(6)

    /** Waits until the rover's latest GGA carries solution [q]. */
    fun solution(q: Int) {
        quality = q
        waitFor("GGA quality $q") { ggaQuality() == "$q" }
    }

    fun feed(bytes: ByteArray) {
        shadowOf(socket).inputStreamFeeder.write(bytes)
        shadowOf(socket).inputStreamFeeder.flush()
    }

    /** One GGA epoch at [lat]/[lon]: 14 satellites, HDOP 0.8, correction age 1 s. */
    fun feed(lat: Double, lon: Double, quality: Int = 4) {
        fun dm(deg: Double, width: Int) = String.format(Locale.US, "%0${width}d%010.7f", deg.toInt(), (deg - deg.toInt()) * 60)
        feed(nmea("GPGGA,120000.00,${dm(lat, 2)},N,${dm(lon, 3)},E,$quality,14,0.8,545.4,M,46.9,M,1.0,0001"))
    }

    /** Ends the [connectRover] stream and feeds epochs at project [e]/[n] until the live position is there. */
    fun roverAt(e: Double, n: Double, quality: Int = 4) {
        if (last == null) {
            streaming = false
            stream?.join()
            // The live position is shared while watched, as the screens do.
            ws.viewModelScope.launch { ws.livePosition.collect {} }
        }
        val geo = ws.transformer.value!!.inverse(e, n, 0.0)
        last = Triple(geo.latDeg, geo.lonDeg, quality)
        waitFor("rover at $e, $n") {
            val p = ws.livePosition.value?.projected
            p != null && abs(p.easting - e) < 0.002 && abs(p.northing - n) < 0.002 && ggaQuality() == "$quality"
        }
    }

    /** The chooser the app started last, and the stream it shares read back. */
    fun sharedStream(): Pair<Intent, String> {
        waitFor("an activity started") { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${compose.activity.packageName}.files", uri.authority)
        // The provider's roots (res/xml/file_paths.xml): "files" and "cache". The file is read
        // directly: Robolectric's descriptor plumbing needs java.io opened on this JVM.
        val root = mapOf("files" to compose.activity.filesDir, "cache" to compose.activity.cacheDir)
        val text = File(root.getValue(uri.pathSegments.first()), uri.pathSegments.drop(1).joinToString("/")).readText()
        return send to text
    }
}
