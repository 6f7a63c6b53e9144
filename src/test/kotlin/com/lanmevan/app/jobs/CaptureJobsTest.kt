package com.lanmevan.app.jobs

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.lanmevan.app.CaptureUi
import com.lanmevan.app.domain.survey.CheckTolerance
import com.lanmevan.app.domain.survey.QcSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Capture on the Survey tab with a rover streaming GGA, and the project's QC settings and
 * check tolerance.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules
    private var csId = 0L

    @Before fun roverOnAProject() {
        csId = app.openProject()
        app.connectRover()
        app.tab("Survey")
    }

    @Test fun fixedPointStoredAtTheGroundAndFloatAfterConfirmation() {
        // Long-press the height card: this project gets its own 1.500 m antenna height.
        app.compose.onNodeWithText("Instrument height", substring = true).performTouchInput { longClick() }
        app.shown("Antenna height")
        app.compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        app.type("Antenna height (m)", "1.500")
        app.click("Apply")
        app.waitFor("height set") { app.ws.instrumentHeight.value.effectiveM == 1.5 }
        app.shown("Project height")

        app.click("PICK POINT")
        app.shown("Point saved")
        val point = app.ws.points.value.single()
        app.shown(point.name)
        assertEquals("RTK_FIXED", point.solution)
        assertEquals(1.5, point.instrumentHeightM!!, 0.0)
        // The antenna is 545.4 + 46.9 m above the ellipsoid; the point lies 1.5 m below it.
        assertEquals(590.8, point.projectElevation, 1e-3)
        app.click("OK")

        // FLOAT is below the RTK fixed minimum: a warning that saves only once confirmed.
        app.solution(5)
        app.click("PICK POINT")
        app.shown("Solution warning")
        app.shown("Current solution is FLOAT")
        app.click("Save point")
        app.shown("Point saved")
        app.waitFor("float stored") { app.ws.points.value.size == 2 }
        assertTrue(app.ws.points.value.any { it.solution == "RTK_FLOAT" })
    }

    @Test fun qcSettingsPerProjectRefuseOrAskAndObservationCancels() {
        // 20 satellites required, 12 received: strict QC refuses the point.
        app.click("QC")
        app.shown("Settings apply to the open project: Site")
        app.type("Minimum satellites", "20")
        app.click("SAVE")
        app.waitFor("saved") { app.ws.qc.value.minSatellites == 20 }
        app.click("PICK POINT")
        app.shown("Not captured")
        app.click("OK")
        // Strict QC off: the same failure asks, and "Not good enough" drops it.
        app.click("QC")
        app.click("Strict QC")
        app.click("SAVE")
        app.waitFor("not strict") { !app.ws.qc.value.blockOnFail }
        app.click("PICK POINT")
        app.shown("Low-quality solution")
        app.click("Not good enough")
        // A 30 s observation is cancelled while it records.
        app.click("QC")
        app.type("Observation duration", "30")
        app.click("SAVE")
        app.waitFor("30 s") { app.ws.qc.value.minObservationSec == 30 }
        app.click("PICK POINT")
        app.shown("Recording GNSS epochs")
        app.click("Cancel")
        app.gone("Recording GNSS epochs")
        assertEquals(CaptureUi.Idle, app.ws.capture.value)
        assertTrue(app.ws.points.value.isEmpty())

        // Another project has its own settings and tolerance.
        val site = app.ws.activeProject.value!!.id
        app.ws.saveProject(null, "Other", "Ann", csId)
        app.waitFor("other open") { app.ws.activeProject.value?.name == "Other" && app.ws.qc.value == QcSettings() }
        app.tab("Tools")
        app.click("QC dashboard")
        app.type("Horizontal", "0.050")
        app.click("Save tolerance")
        app.waitFor("tolerance saved") { app.ws.checkTolerance.value.horizontalM == 0.05 }
        app.ws.openProject(site)
        app.waitFor("site again") { app.ws.qc.value.minSatellites == 20 && app.ws.checkTolerance.value == CheckTolerance() }
        assertEquals(30, app.ws.qc.value.minObservationSec)
    }
}
