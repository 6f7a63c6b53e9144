/*
 * Drives stakeout through MainActivity: the rig opens a project and connects a rover, roverAt
 * moves the rover, and the tests read the view model's stakeout flows alongside the visible text.
 * Every coordinate is an offset from e0/n0, so deltas, distances and bearings can be checked as
 * plain numbers. Shadowed sensors, text-to-speech and tone generator let the navigation test turn
 * the device, hear the spoken cues and count beeps. The other tests cover the target list,
 * measuring against a tolerance with its history, and line stakeout by station and offset.
 */
package com.lanmevan.app.jobs

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.lanmevan.app.StakeoutMeasureUi
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.stakeout.ProximitySettings
import com.lanmevan.app.domain.stakeout.TargetSource
import com.lanmevan.app.voice.StakeoutPhrases
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import kotlin.math.cos
import kotlin.math.sin

/**
 * Point and line stakeout from MainActivity (jobs 22-25) on a UTM 32N project, with a rover on
 * the shadowed Bluetooth socket walking to the target.
 */
@RunWith(RobolectricTestRunner::class)
class StakeoutJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules
    private val compose = app.compose
    private val ws get() = app.ws

    /**
     * A round UTM easting and northing that serve as the origin of every coordinate in these
     * tests.
     */
    private val e0 = 500_000.0
    private val n0 = 5_300_000.0

    /**
     * Opens the rig's project and then the point stakeout screen, where the target list and its
     * Select point button are shown.
     */
    private fun openStakeout() {
        app.openProject()
        app.click("Stakeout")
        app.click("Point")
    }

    /** A manual target at [e]/[n], saved from the list's form. */
    private fun addManual(name: String, e: Double, n: Double, z: String = "") {
        app.click("Select point")
        app.click("Manual coordinate")
        app.type("Name", name); app.type("Easting", "$e"); app.type("Northing", "$n"); app.type("Elevation", z)
        app.click("Save stakeout point")
        app.shown("START STAKEOUT")
        // The form returning to START STAKEOUT is not enough; the wait also requires the target to
        // be stored in the view model.
        app.waitFor { ws.stakeout.targets.value.any { it.target.name == name } }
    }

    @Test fun targetsFromPointAndByHandAreFilteredEditedSelectedAndDeleted() {
        app.openProject()
        // Saving through cogo makes P1 a survey point of the project, so it is offered under
        // project points and becomes a PROJECT_POINT target.
        ws.cogo.saveAsPoint(CogoPoint(e0 + 10, n0 + 20), "P1", "")
        app.waitFor { ws.points.value.size == 1 }
        app.click("Stakeout"); app.click("Point")
        app.click("Select point"); app.click("Choose from this project's survey points"); app.click("P1")
        app.waitFor { ws.stakeout.selectedTarget.value?.name == "P1" }
        assertEquals(TargetSource.PROJECT_POINT.name, ws.stakeout.selectedTarget.value!!.source)
        addManual("M1", e0, n0)

        // Only manual targets: the stored point's target leaves the list.
        val list = compose.onNode(hasScrollToIndexAction())
        // This scroll succeeds before filtering, so a later failed scroll shows that the filter
        // removed P1, not that P1 was never listed.
        list.performScrollToNode(hasText("P1"))
        app.click("Manual")
        // performScrollToNode throws when no node matches, so a failure is the proof that P1 has
        // gone.
        app.waitFor { runCatching { list.performScrollToNode(hasText("P1")) }.isFailure }

        // M1, the row left, leads through its info page to its edit form, filled with the stored values.
        val m1 = ws.stakeout.targets.value.single { it.target.name == "M1" }.target
        // With the filter on, the first info button belongs to M1, the only row left.
        compose.onAllNodesWithContentDescription("Point info")[0].performClick()
        app.click("EDIT")
        app.shown("Edit stakeout point")
        // The form shows the stored easting to three decimals: e0, 500000.0, appears as
        // 500000.000.
        compose.onNodeWithText("500000.000").assertExists()
        app.type("Easting", "500001.5")
        app.click("Save stakeout point")
        // Matching by id confirms that M1 was changed in place rather than added again; the count
        // staying at 2 checks the same thing.
        app.waitFor { ws.stakeout.targets.value.single { it.target.id == m1.id }.target.easting == 500001.5 }
        assertEquals(2, ws.stakeout.targets.value.size)
        app.back()

        app.type("Search targets", "M1")
        // The row is found by its new easting, printed to three decimals in the list.
        compose.onNodeWithText("E=500001.500", substring = true).performClick()
        app.waitFor { ws.stakeout.selectedTarget.value?.id == m1.id }
        compose.onAllNodesWithContentDescription("Delete point")[0].performClick()
        app.click("DELETE")
        app.waitFor { ws.stakeout.targets.value.map { it.target.name } == listOf("P1") }
        // Deleting the selected target also clears the selection.
        assertEquals(null, ws.stakeout.selectedTarget.value)
    }

    @Test fun navigationFollowsTheRoverTurnsWithTheCompassBeepsAndConfirmsReached() {
        val sensors = compose.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The shadow sensor manager is given a rotation-vector sensor, so the app has one to
        // listen to; events for it are sent to the listeners below.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sensors).addSensor(it) }
        // The listener is called with SUCCESS by hand so that the app treats speech as ready.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        openStakeout()
        app.connectRover()
        addManual("T1", e0 + 3, n0 + 4)
        app.click("T1")
        app.waitFor { ws.stakeout.selectedTarget.value?.name == "T1" }
        app.roverAt(e0, n0)
        app.click("START STAKEOUT")
        app.shown("Stakeout T1")
        // Target 3 m east and 4 m north of the rover: 5 m at 36°52'12".
        app.waitFor { ws.stakeout.live.value.delta != null }
        // dN 4 and dE 3 give sqrt(16 + 9) = 5 m; the bearing atan2(3, 4) = 36.87°, which is
        // 36°52'12", so the screen shows 36°52'.
        val d = ws.stakeout.live.value.delta!!
        assertEquals(4.0, d.deltaN, 0.003); assertEquals(3.0, d.deltaE, 0.003); assertEquals(5.0, d.horizontalM, 0.003)
        app.shown("5.000 m"); app.shown("36°52'")

        // Facing east (device turned 90° clockwise), the target lies 53° to the left.
        val half = Math.toRadians(-90.0) / 2
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat(), 0.1f)).build())
        app.shown("° (true)")
        app.gone("Waiting for\ncompass")

        // Inside the 5 m ring the approach beep sounds; switched off it stops.
        app.waitFor { app.roverAt(e0 + 1, n0 + 1); ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        ws.setProximitySettings(ProximitySettings(enabled = false))
        app.waitFor { !ws.proximitySettings.value.enabled }
        repeat(5) { app.roverAt(e0 + 1, n0 + 1) }
        // Tones recorded before the switch took effect are cleared, so only tones played at (+2,
        // +3), 1.41 m from the target, count.
        ShadowToneGenerator.reset()
        repeat(10) { app.roverAt(e0 + 2, n0 + 3) }
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())

        // Within 1 m "approaching" is spoken; on the point with an RTK fixed solution: reached
        // once a live epoch confirms it.
        app.roverAt(e0 + 2.5, n0 + 3.5)
        app.waitFor { StakeoutPhrases.APPROACHING in tts.spokenTextList }
        app.roverAt(e0 + 3, n0 + 4)
        app.waitFor { ws.stakeout.live.value.reachedConfirmed }
        app.shown("POINT REACHED")
        // The cues must have been spoken in exactly this order; other phrases are ignored by the
        // filter.
        val cues = with(StakeoutPhrases) { listOf(STARTING, APPROACHING, REACHED) }
        app.waitFor { tts.spokenTextList.filter { it in cues } == cues }
        // A float solution fails the QC: no longer reached. With voice off, its cues stay unspoken.
        ws.viewModelScope.launch { ws.settingsRepo.updateApp { it.copy(voiceEnabled = false) } }
        app.waitFor { !ws.appSettings.value.voiceEnabled }
        // This is compared after more than 3 s, to check that losing the reached state spoke
        // nothing while voice was off.
        val said = tts.spokenTextList
        // Quality 5 is the NMEA float RTK solution, which fails the QC.
        app.roverAt(e0 + 3, n0 + 4, quality = 5)
        app.waitFor { !ws.stakeout.live.value.reachedConfirmed }
        app.gone("POINT REACHED")
        val t = System.currentTimeMillis()
        app.waitFor { System.currentTimeMillis() - t > 3_000 }
        assertEquals(said, tts.spokenTextList)
    }

    @Test fun measuredPointIsCheckedAgainstToleranceListedAndDeletedAndSettingsAreSaved() {
        openStakeout()
        app.connectRover()
        app.roverAt(e0, n0)
        val z = ws.livePosition.value!!.projected!!.elevation
        // The target gets the rover's own elevation, formatted with a dot decimal under Locale.US
        // and 0.01 m east of the rover. The measured deltaE is therefore -0.01, 10 mm under the 20
        // mm tolerance.
        addManual("T1", e0 + 0.01, n0, "%.3f".format(java.util.Locale.US, z))
        app.click("T1")
        app.waitFor({ ws.stakeout.targets.value }) { ws.stakeout.selectedTarget.value?.name == "T1" }
        app.click("START STAKEOUT")
        app.shown("Stakeout T1")
        // MEASURE POINT is clicked only after the live status allows measuring.
        app.waitFor({ ws.stakeout.live.value }) { ws.stakeout.live.value.status?.canMeasure == true }
        app.click("MEASURE POINT")
        app.waitFor { ws.stakeout.measure.value is StakeoutMeasureUi.Saved }
        // Dismissing the message here keeps the later wait on Saved from being met by this
        // measurement's state.
        ws.stakeout.dismissMeasureMessage()
        // 10 mm off: within the 20 mm default tolerance.
        app.waitFor { ws.stakeout.results.value.size == 1 }
        val r = ws.stakeout.results.value.single()
        assertTrue(r.withinTolerance); assertEquals("PASS", r.qcResult)
        assertEquals(-0.01, r.deltaE, 0.002)

        // Tighter tolerance and no approach beep, saved on the QC screen.
        app.click("QC")
        app.type("Horizontal tolerance", "0.005")
        app.type("Beep distances", "10, 6, 3, 2, 1")
        app.click("Save")
        app.waitFor { ws.proximitySettings.value.thresholdsM == listOf(10.0, 6.0, 3.0, 2.0, 1.0) }
        app.click("Save and back")
        app.waitFor { ws.stakeout.tolerance.value.horizontalToleranceM == 0.005 }
        app.click("MEASURE POINT")
        app.waitFor { ws.stakeout.measure.value is StakeoutMeasureUi.Saved }
        app.waitFor { ws.stakeout.results.value.size == 2 }
        // minBy { -it.id } picks the highest id, the newest result: the same 10 mm offset now
        // exceeds the 5 mm tolerance.
        assertFalse(ws.stakeout.results.value.minBy { -it.id }.withinTolerance)
        ws.stakeout.dismissMeasureMessage()

        app.back(); app.back()
        // The history label carries the result count, which is 2 after both measurements.
        app.click("Histórico (2)")
        // This is the first result's deltaE, printed to three decimals.
        app.shown("-0.010")
        app.click("Delete")
        app.click("DELETE")
        app.waitFor { ws.stakeout.results.value.size == 1 }
    }

    @Test fun lineStakeoutGivesStationAndOffsetOfTheRoverAndStepsStations() {
        app.openProject()
        app.connectRover()
        app.click("Stakeout"); app.click("Line")
        app.click("SELECT A")
        // Only the northing is typed for B, and the line then reads 100 m long, so A→B runs due
        // north.
        app.type("Easting, project meters", "$e0"); app.type("Northing, project meters", "$n0")
        app.click("Use entered coordinate")
        app.click("SELECT B")
        app.type("Northing, project meters", "${n0 + 100}")
        app.click("Use entered coordinate")
        app.click("Interval")
        app.type("Interval, meters", "20")
        app.shown("Station 100.000 m; right 0.000 m")
        // Guiding to the first station; the rover 30 m along A→B (north) and 2 m east, right of it.
        app.roverAt(e0 + 2, n0 + 30)
        app.click("TARGET")
        app.shown("Chainage 20.000 m; right 0.000 m")
        app.shown("Rover chainage 30.000 m; right 2.000 m")
        // The rover is at chainage 30 and the target is station 20, 10 m back along the northward
        // line, so deltaN is -10.
        app.waitFor { ws.stakeout.live.value.delta?.let { kotlin.math.abs(it.deltaN + 10) < 0.003 } == true }
        // Stepping on to the next station moves the target 20 m further.
        app.click("Station 40.000 m")
        app.shown("Chainage 40.000 m")
        // Station 40 is 10 m ahead of the rover at chainage 30, so deltaN becomes +10.
        app.waitFor { ws.stakeout.live.value.delta?.let { kotlin.math.abs(it.deltaN - 10) < 0.003 } == true }
    }
}
