/*
 * Drives the COGO tools of MainActivity with Compose test actions under Robolectric, and checks
 * the figures each job shows against values worked out by hand. Setup saves a WGS84 UTM zone 32
 * coordinate system and a project on it. It then waits until the workspace publishes the active
 * project and its transformer, and opens Tools and COGO calculations, so every test starts on the
 * COGO menu. Helpers fill fields by label and by position, and poll the main looper until text
 * appears or view-model state settles, because results arrive asynchronously. Some tests also seed
 * or read WorkspaceViewModel directly for stored points, history, units or CAD drawings.
 */
package com.lanmevan.app.ui

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanmevan.app.CadState
import com.lanmevan.app.CogoSaveUi
import com.lanmevan.app.MainActivity
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.cad.CadUnits
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.ProjectionDef
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Each COGO job from MainActivity (Tools -> COGO calculations) on a UTM 32N project, with the
 * numbers shown checked against values worked out by hand.
 */
@RunWith(RobolectricTestRunner::class)
class CogoJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on every read from the activity's ViewModelProvider, so the test acts on the same
     * WorkspaceViewModel instance the screens observe.
     */
    private val ws get() = ViewModelProvider(compose.activity)[WorkspaceViewModel::class.java]

    @Before fun openProjectAndCogo() {
        // Stays 0 until the save callback hands back the stored id, which is why the next step
        // polls for a non-zero value.
        var csId = 0L
        ws.saveCoordinateSystem(CoordinateSystemDef(name = "UTM 32N", ellipsoid = Ellipsoid.WGS84, projection = ProjectionDef.Utm(32))) { csId = it }
        waitFor { csId != 0L }
        ws.saveProject(null, "Site", "Ann", csId)
        // Tools is clicked only after both the project and its transformer are published, because
        // the project load completes asynchronously.
        waitFor { ws.activeProject.value != null && ws.transformer.value != null }
        // The tab label is matched in the unmerged tree, where its text is a node of its own.
        compose.onNodeWithText("Tools", useUnmergedTree = true).performClick()
        click("COGO calculations")
    }

    /** Room and the sessions answer on their own threads; the main looper is run until [condition]. */
    private fun waitFor(condition: () -> Boolean) {
        // The condition is checked before the first round, so one that already holds returns at
        // once. Otherwise, after 15 s, check throws IllegalStateException("Timed out").
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            // Each round advances the main looper's clock by 50 ms and sleeps 10 ms so background
            // threads can progress. It then lets Compose recompose before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            compose.waitForIdle()
        }
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).scrolled().performClick()
        compose.waitForIdle()
    }

    /** Scrolled into view where it sits in a scrolling column (top-bar actions do not). */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    /**
     * Matches editable nodes whose text contains the label. The index picks among same-labelled
     * fields in screen order, so index 1 of "Easting" is the second point's easting.
     */
    private fun field(label: String, index: Int = 0): SemanticsNodeInteraction =
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[index]

    private fun type(label: String, text: String, index: Int = 0) {
        // Replacement overwrites the whole content, so a field typed again, as point 3 in the line
        // test, holds only the new value.
        field(label, index).scrolled().performTextReplacement(text)
    }

    private fun point(index: Int, e: String, n: String) {
        type("Easting", e, index)
        type("Northing", n, index)
    }

    private fun shown(text: String) {
        // Substring matching means "1100.000" is also satisfied by a longer figure such as
        // "1100.0000".
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun inverseGivesDeltasDistanceAndAzimuth() {
        click("Bearing and distance")
        point(0, "1000", "2000")
        point(1, "1030", "2040")
        click("Calculate bearing and distance")
        // dE 30, dN 40: 50 m at atan(30/40) = 36.8699° = 36°52'11.6".
        shown("+30.000"); shown("+40.000"); shown("50.000 m"); shown("36°52'11.6\"")
    }

    /**
     * Only the first point is filled, so the empty second easting produces its field error as well
     * as the summary message.
     */
    @Test fun emptyFieldShowsItsError() {
        click("Bearing and distance")
        point(0, "1000", "2000")
        click("Calculate bearing and distance")
        shown("Enter a valid easting")
        shown("Enter valid coordinates for both points.")
    }

    /**
     * Azimuth 90 points due east, so E = 1000 + 100 = 1100 and N stays 2000.
     */
    @Test fun forwardGivesPointFromBearingAndDistance() {
        click("Point from bearing and distance")
        point(0, "1000", "2000")
        type("Azimuth", "90")
        type("Horizontal distance", "100")
        click("Compute")
        shown("1100.000"); shown("2000.000")
    }

    @Test fun distanceIntersectionShowsBothSolutionsAndReopensOnTheSecond() {
        click("Distance intersection")
        point(0, "1000", "2000")
        point(1, "1100", "2000")
        type("Distance from A", "60")
        type("Distance from B", "80")
        // Along AB from A: (60² − 80² + 100²) / (2·100) = 3200 / 200... that is (3600 − 6400 +
        // 10000) / 200 = 36. Across: √(3600 − 36²) = √2304 = 48.
        click("Compute")
        // AB = 100: 36 m along, ±48 m across.
        shown("E 1036.000  N 2048.000"); shown("E 1036.000  N 1952.000")
        // Choosing the second radio button updates the single history entry in place. The wait
        // checks that one record, not a second one, ends in "(solution 2)".
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].scrolled().performClick()
        waitFor { ws.cogo.history.value.singleOrNull()?.summary?.endsWith("(solution 2)") == true }
        // The back press through the dispatcher leaves the tool for the COGO menu, where the
        // history link shows its count.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Calculation history (1)")
        click("Reopen")
        // The reopened easting inputs of A and B come back with four decimals, while the distance
        // fields hold their typed text.
        shown("1000.0000"); shown("1100.0000")
        field("Distance from A").assert(hasText("60"))
        field("Distance from B").assert(hasText("80"))
    }

    /**
     * The first two lines both follow N = E + 1000, so they are parallel and the tool refuses
     * them.
     */
    @Test fun lineIntersectionMeetsAndRefusesParallelLines() {
        click("Line intersection")
        point(0, "1000", "2000"); point(1, "1100", "2100")
        point(2, "1000", "2100"); point(3, "1100", "2200")
        click("Compute")
        shown("Cannot calculate")
        // With D at (1100, 2000), the second line is N = 3100 − E. It meets N = E + 1000 at E =
        // 1050, N = 2050.
        point(3, "1100", "2000")
        click("Compute")
        shown("1050.000"); shown("2050.000")
    }

    /**
     * From A, 45° heads north-east; from B, 100 m east, 315° heads north-west. The two rays meet
     * 50 m east and 50 m north of A.
     */
    @Test fun bearingIntersectionMeetsAtBothAzimuths() {
        click("Bearing intersection")
        point(0, "1000", "2000"); type("Azimuth from A", "45")
        point(1, "1100", "2000"); type("Azimuth from B", "315")
        click("Calculate intersection")
        shown("1050.000"); shown("2050.000")
    }

    @Test fun perpendicularOffsetReportsSide() {
        click("Perpendicular offset")
        // C lies 50 m along the eastward AB and 10 m north of it.
        point(0, "1000", "2000"); point(1, "1100", "2000"); point(2, "1050", "2010")
        click("Compute and save")
        // Offsets are positive to the right of A->B (east): north of it is left.
        shown("LEFT"); shown("Signed value -10.000 m"); shown("50.000 m")
        // Moving C 10 m south puts it right of A->B, so the signed value turns positive.
        point(2, "1050", "1990")
        click("Compute and save")
        shown("Signed value 10.000 m")
    }

    /**
     * A station of 50 along the eastward baseline gives E 1050. An offset of +10 to the right of
     * an eastward line lies south, giving N 1990.
     */
    @Test fun stationAndOffsetPointGoesRightOfTheLine() {
        click("Station and offset point")
        point(0, "1000", "2000"); point(1, "1100", "2000")
        type("Station along baseline", "50")
        type("Offset, + right", "10")
        click("Compute station and offset point")
        shown("1050.000"); shown("1990.000")
    }

    @Test fun areaAndPerimeterOfStoredPoints() {
        // The four corners form a 100 m square: area 10,000 m², perimeter 400 m, 1 ha.
        listOf(500000.0 to 5000000.0, 500100.0 to 5000000.0, 500100.0 to 5000100.0, 500000.0 to 5000100.0)
            .forEachIndexed { i, (e, n) ->
                ws.cogo.saveAsPoint(CogoPoint(e, n), "P${i + 1}", "")
                // The save state leaves Idle when the save finishes. Dismissing it afterwards
                // returns it to Idle, so each point's wait starts fresh, and the assertion message
                // shows the state.
                waitFor { ws.cogo.save.value !is CogoSaveUi.Idle }
                assertTrue(ws.cogo.save.value.toString(), ws.cogo.save.value is CogoSaveUi.Saved)
                ws.cogo.dismissSaveMessage()
            }
        // The tool is opened only once all four points are in the workspace list.
        waitFor { ws.points.value.size == 4 }
        click("Area and perimeter")
        val boxes = compose.onAllNodes(isToggleable())
        // Ticks the first four toggleable nodes on the screen.
        repeat(4) { boxes[it].scrolled().performClick() }
        click("Compute area")
        shown("10,000.00 m²"); shown("400.000 m"); shown("1.0000 ha")
    }

    @Test fun historyRecordsReopensDeletesAndClears() {
        click("Bearing and distance")
        point(0, "1000", "2000"); point(1, "1030", "2040")
        click("Calculate bearing and distance")
        waitFor { ws.cogo.history.value.size == 1 }
        // Changing A to (1, 1) makes a second calculation, so history grows to two entries.
        point(0, "1", "1")
        click("Calculate bearing and distance")
        waitFor { ws.cogo.history.value.size == 2 }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Calculation history (2)")
        compose.onAllNodesWithText("Reopen")[0].performClick()
        compose.waitForIdle()
        // Reopened inputs come back formatted to four decimals.
        shown("2040.0000")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onAllNodesWithText("Delete")[0].performClick()
        waitFor { ws.cogo.history.value.size == 1 }
        click("CLEAR")
        // The second "CLEAR" node, present after the first click, confirms the clearing.
        compose.onAllNodesWithText("CLEAR")[1].performClick()
        waitFor { ws.cogo.history.value.isEmpty() }
        shown("No COGO calculations yet")
    }

    @Test fun settingsChangeTheDisplayedUnit() {
        ws.cogo.setDistanceUnit(com.lanmevan.app.domain.cogo.DistanceUnit.FEET)
        // The unit is set through the view model before any tool opens. The wait ensures the
        // display settings carry the feet suffix.
        waitFor { ws.cogo.display.value.distanceUnit.suffix == "ft" }
        click("Bearing and distance")
        point(0, "1000", "2000"); point(1, "1030", "2040")
        click("Calculate bearing and distance")
        // 50 m / 0.3048 = 164.042 ft.
        shown("164.042 ft")
        // The height difference is typed in feet too: 10 m + 10 ft = 13.048 m = 42.808 ft.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Point from bearing and distance")
        point(0, "1000", "2000")
        type("Elevation", "10")
        type("Azimuth", "90")
        type("Horizontal distance", "100")
        type("Height difference", "10")
        click("Compute")
        shown("42.808")
    }

    /**
     * Azimuth 0 is due north, so the result is N 5000000 + 10 = 5000010.
     */
    @Test fun resultSavedAsPointAndStakedOut() {
        click("Point from bearing and distance")
        point(0, "500000", "5000000")
        type("Azimuth", "0")
        type("Horizontal distance", "10")
        click("Compute")
        click("Save and stake out")
        type("Point name", "COGO1")
        compose.onAllNodesWithText("Save and stake out")[2].performClick()
        shown("Point saved")
        assertEquals(5000010.0, ws.points.value.single().projectY, 1e-6)
        // Keeps a collector running on the stakeout targets so their value can be polled below.
        ws.viewModelScope.launch { ws.stakeout.targets.collect {} }
        click("Go to stake out")
        waitFor { ws.stakeout.targets.value.any { it.target.name == "COGO1" } }
    }

    @Test fun pointSentFromCadArrivesInTheTool() {
        // A DXF with one POINT entity on layer 0 at X 1000, Y 2000, Z 0, using group codes 10, 20
        // and 30.
        val dxf = File(compose.activity.cacheDir, "site.dxf")
        dxf.writeText(listOf("0", "SECTION", "2", "ENTITIES", "0", "POINT", "8", "0", "10", "1000.0", "20", "2000.0",
            "30", "0.0", "0", "ENDSEC", "0", "EOF").joinToString("\n"))
        ws.cad.open(Uri.fromFile(dxf), takePersistablePermission = false)
        waitFor { ws.cad.state.value is CadState.Open }
        ws.cad.setUnits(CadUnits.METERS)
        ws.cad.useProjectGrid(true)
        // Selects the drawing's only entity. The checks below expect it on the CAD tab and offered
        // as "From CAD" in the COGO bearing and distance inputs.
        ws.cad.select((ws.cad.state.value as CadState.Open).drawing.entities.single())
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("CAD")
        shown("E 1000.000  N 2000.000")
        click("COGO")
        click("Bearing and distance")
        shown("From CAD"); shown("2000.0000")
    }
}
