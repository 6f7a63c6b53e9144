package com.lanmevan.app.jobs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.Uri
import android.os.Looper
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
import com.lanmevan.app.link.nmea
import com.lanmevan.app.testing.AndroidKeyStoreStandIn
import java.io.File
import java.io.OutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * Issue-7 jobs from MainActivity on a fresh database; where a position is needed a rover on
 * Robolectric's Bluetooth socket sends one GGA every 200 ms with the solution in [quality].
 */
internal class Jobs7Rig {
    val compose = createAndroidComposeRule<MainActivity>()
    private var feeder: OutputStream? = null
    @Volatile var quality = 4
    @Volatile private var feeding = false

    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStandIn.install()
            resetDatabase()
            // FileProvider keeps its roots per authority for the process; each test has new app dirs.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
        override fun after() {
            feeding = false
            runCatching { feeder?.close() }
            resetDatabase()
        }
    }).around(compose)

    val ws: WorkspaceViewModel get() = ViewModelProvider(compose.activity)[WorkspaceViewModel::class.java]
    val engine: SurveyViewModel get() = ViewModelProvider(compose.activity)[SurveyViewModel::class.java]

    private fun resetDatabase() {
        val field = SurveyDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as? SurveyDatabase)?.close()
        field.set(null, null)
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what; shown: ${texts()}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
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

    fun click(text: String, index: Int = 0) {
        shown(text)
        compose.onAllNodesWithText(text)[index].scrolled().performClick()
        compose.waitForIdle()
    }

    /** The bottom bar's [label] (a tab's title repeats it higher up). */
    /** Clicks [text] through its click action, for controls scrolled out of reach (tabs). */
    fun press(text: String) {
        shown(text)
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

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

    /** Connects the rover and starts its GGA stream (48°07.038'N 11°31.000'E, 12 satellites). */
    fun connectRover() {
        shadowOf(compose.activity.application)
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        engine.selectManufacturer(ReceiverManufacturer.OTHERS)
        engine.connectToReceiver(DiscoveredDevice("Rover", "00:11:22:33:44:55", bonded = true))
        waitFor("receiver connected") { engine.bluetoothState.value is ConnectionState.Connected }
        val receiver = SurveyViewModel::class.java.getDeclaredField("receiver").apply { isAccessible = true }.get(engine)
        val socket = receiver.javaClass.getDeclaredField("socket").apply { isAccessible = true }.get(receiver) as BluetoothSocket
        val out = shadowOf(socket).inputStreamFeeder
        feeder = out
        feeding = true
        Thread {
            while (feeding) {
                runCatching {
                    out.write(nmea("GPGGA,120000.00,4807.038,N,01131.000,E,$quality,12,0.8,545.4,M,46.9,M,1.0,0001"))
                    out.flush()
                }
                Thread.sleep(200)
            }
        }.apply { isDaemon = true }.start()
        waitFor("fix") { engine.latestFix.value != null }
    }

    /** Waits until the rover's latest GGA carries solution [q]. */
    fun solution(q: Int) {
        quality = q
        waitFor("GGA quality $q") { engine.latestFix.value?.raw?.split(',')?.getOrNull(6) == "$q" }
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
