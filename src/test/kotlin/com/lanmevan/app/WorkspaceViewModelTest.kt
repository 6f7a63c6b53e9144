/*
 * Drives survey jobs end to end through WorkspaceViewModel, backed by a real SurveyViewModel, with
 * Bluetooth permissions granted and the adapter enabled on Robolectric's shadows. Both view models
 * live in one ViewModelStore. The workspace factory receives the engine, so the engine is always
 * created first, and clearing the store tears both down after each test. Tests save a coordinate
 * system and a project, connect the receiver, then push GGA sentences into the shadow socket's
 * input feeder, which the engine reads as live fixes. Results arrive through callbacks and state
 * flows, so each one is polled with waitFor, and captures keep feeding epochs while they wait.
 */
package com.lanmevan.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.DiscoveredDevice
import com.lanmevan.app.bluetooth.ReceiverManufacturer
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.HorizontalAdjustment
import com.lanmevan.app.domain.coordinates.ProjectionDef
import com.lanmevan.app.domain.survey.QcLevel
import com.lanmevan.app.domain.survey.Solution
import com.lanmevan.app.link.idle
import com.lanmevan.app.link.nmea
import com.lanmevan.app.link.waitFor
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The survey jobs through WorkspaceViewModel as the app builds it: a real SurveyViewModel whose
 * receiver link runs over Robolectric's Bluetooth socket, fed GGA sentences.
 */
@RunWith(RobolectricTestRunner::class)
class WorkspaceViewModelTest {
    private lateinit var app: Application
    private val store = ViewModelStore()
    private lateinit var engine: SurveyViewModel
    private lateinit var ws: WorkspaceViewModel
    /**
     * Set by connectReceiver. feed dereferences it with !!, so feeding before a receiver is
     * connected throws.
     */
    private var feeder: OutputStream? = null

    private val utm32 = CoordinateSystemDef(
        name = "UTM 32N",
        ellipsoid = Ellipsoid.WGS84,
        projection = ProjectionDef.Utm(32),
    )

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // Granted before the view models exist, so the engine's Bluetooth connect and scan calls
        // are permitted from the start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        engine = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[SurveyViewModel::class.java]
        // The factory hands the engine to the workspace, so both share one receiver link and the
        // one store that tearDown clears.
        ws = ViewModelProvider(store, WorkspaceViewModelFactory(app, engine))[WorkspaceViewModel::class.java]
    }

    @After
    fun tearDown() {
        store.clear()
    }

    @Test
    fun createdProjectOpensAndAnotherCanBeOpened() {
        val csId = saveSystem(utm32)
        // A null id creates a new project, and by default it becomes active, so the wait checks
        // both the project name and that its system is now the active one.
        ws.saveProject(null, "Site A", "Ann", csId)
        waitFor("project A active") { ws.activeProject.value?.name == "Site A" && ws.activeSystem.value?.id == csId }

        var idB = 0L
        // With open = false, Site B is stored without switching to it. The callback delivers the
        // new id, and 0 stays as the not-yet-saved marker that the next wait polls.
        ws.saveProject(null, "Site B", "Ann", csId, open = false) { idB = it }
        waitFor("project B created") { idB != 0L }
        assertEquals("Site A", ws.activeProject.value?.name)

        ws.openProject(idB)
        waitFor("project B active") { ws.activeProject.value?.name == "Site B" }
    }

    @Test
    fun captureSavesRtkFixedHoldsFloatThenRenameAndDelete() {
        openProject(utm32)
        connectReceiver()

        // Quality 4 in the GGA sentence comes back as RTK_FIXED below. Waiting until the engine's
        // latest fix shows it means the capture starts on fixed epochs.
        feedUntilFix(quality = 4)
        ws.pickPoint()
        // The capture consumes epochs that arrive after pickPoint, so each poll feeds another
        // fixed sentence until the point is saved and listed.
        waitFor("fixed point saved") { feed(4); ws.capture.value is CaptureUi.Saved && ws.points.value.size == 1 }
        val saved = ws.capture.value as CaptureUi.Saved
        assertEquals(QcLevel.PASS, saved.qc.level)
        val point = ws.points.value.single()
        assertEquals("RTK_FIXED", point.solution)
        assertEquals(saved.pointName, point.name)
        // 48°07.038'N 11°31.000'E lies about 90 km east of the zone 32 central meridian (9°E).
        assertTrue(point.projectX in 680_000.0..690_000.0)
        assertTrue(point.projectY in 5_330_000.0..5_340_000.0)
        ws.dismissCaptureMessage()

        // Quality 5 comes back as RTK_FLOAT, which the QC gate rates as a WARNING instead of a
        // pass.
        feedUntilFix(quality = 5)
        ws.pickPoint()
        // Below the required RTK fixed solution: not saved unless the surveyor confirms.
        waitFor("float held for confirmation") { feed(5); ws.capture.value is CaptureUi.Confirm }
        val gate = (ws.capture.value as CaptureUi.Confirm).gate
        assertEquals(Solution.RTK_FLOAT, gate.solution)
        assertEquals(QcLevel.WARNING, gate.result.level)
        // Cancelling the confirmation returns capture to Idle and leaves the list at the one fixed
        // point.
        ws.cancelCapture()
        idle()
        assertEquals(CaptureUi.Idle, ws.capture.value)
        assertEquals(1, ws.points.value.size)

        // Renames take id-to-name pairs, so several points can be renamed in one call.
        ws.renamePoints(listOf(point.id to "BM1"))
        waitFor("renamed") { ws.points.value.singleOrNull()?.name == "BM1" }
        ws.deletePoint(point.id)
        waitFor("deleted") { ws.points.value.isEmpty() }
    }

    @Test
    fun savingTheCoordinateSystemMovesProjectedPositions() {
        val csId = openProject(utm32)
        connectReceiver()
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        // With Unconfined, the collector starts at once on this thread. It keeps livePosition
        // subscribed for the whole test and is cancelled in finally.
        watcher.launch { ws.livePosition.collect {} }
        try {
            waitFor("projected live position") { feed(4); ws.livePosition.value?.projected != null }
            val before = ws.livePosition.value!!.projected!!

            // Only the horizontal adjustment changes. The copy keeps the active system's id, so
            // saving updates that system instead of adding one, as the csId check below shows.
            val shifted = ws.activeSystem.value!!.copy(horizontal = HorizontalAdjustment.Translation(10.0, -5.0))
            var savedId = 0L
            ws.saveCoordinateSystem(shifted) { savedId = it }
            // New epochs are fed until easting is 10 m past the earlier value, within 0.01 m. The
            // -5 translation must then show as northing 5 m lower.
            waitFor("shift applied") {
                feed(4)
                val now = ws.livePosition.value?.projected
                now != null && kotlin.math.abs(now.easting - before.easting - 10.0) < 0.01
            }
            assertEquals(csId, savedId)
            val after = ws.livePosition.value!!.projected!!
            assertEquals(before.northing - 5.0, after.northing, 0.01)
        } finally {
            watcher.cancel()
        }
    }

    // -- helpers ----------------------------------------------------------------------------

    private fun saveSystem(def: CoordinateSystemDef): Long {
        // 0 marks "no id yet"; the callback replaces it once the system is stored.
        var id = 0L
        ws.saveCoordinateSystem(def) { id = it }
        waitFor("system saved") { id != 0L }
        return id
    }

    private fun openProject(def: CoordinateSystemDef): Long {
        val csId = saveSystem(def)
        ws.saveProject(null, "Site", "Ann", csId)
        // Waiting for the transformer as well as the project means live positions can be projected
        // before a test feeds fixes.
        waitFor("project open") { ws.activeProject.value != null && ws.transformer.value != null }
        return csId
    }

    private fun connectReceiver() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        engine.selectManufacturer(ReceiverManufacturer.OTHERS)
        engine.connectToReceiver(DiscoveredDevice("Rover", "00:11:22:33:44:55", bonded = true))
        waitFor("receiver connected") { engine.bluetoothState.value is ConnectionState.Connected }
        // The socket is reached by reflection through the private fields receiver and socket, so
        // renaming either field breaks every test that feeds data. Bytes written to the shadow
        // socket's input feeder arrive as the receiver's input.
        val receiver = SurveyViewModel::class.java.getDeclaredField("receiver").apply { isAccessible = true }.get(engine)
        val socket = receiver.javaClass.getDeclaredField("socket").apply { isAccessible = true }.get(receiver) as BluetoothSocket
        feeder = shadowOf(socket).inputStreamFeeder
    }

    private fun feedUntilFix(quality: Int) =
        waitFor("fix quality $quality") { feed(quality); ggaQuality() == quality }

    /**
     * Splitting on commas puts the GGA fix quality at index 6: 0 is the sentence id, 1 the time,
     * and 2 to 5 latitude and longitude with their hemispheres. Null means there is no fix yet or
     * the field is unreadable.
     */
    private fun ggaQuality(): Int? = engine.latestFix.value?.raw?.split(',')?.getOrNull(6)?.toIntOrNull()

    /** One GGA epoch: 12 satellites, HDOP 0.8, correction age 1 s, station 0001. */
    private fun feed(quality: Int) {
        // Quality is the only field that varies, so position, satellite count and HDOP stay the
        // same from epoch to epoch.
        feeder!!.write(nmea("GPGGA,120000.00,4807.038,N,01131.000,E,$quality,12,0.8,545.4,M,46.9,M,1.0,0001"))
        // Flushing pushes each epoch to the socket right away instead of leaving it buffered.
        feeder!!.flush()
    }
}
