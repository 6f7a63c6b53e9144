package com.lanmevan.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanmevan.app.MainActivity
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.ProjectionDef
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Stakeout from the app's start: a manual target added through the target list and the
 * stations of a line stakeout, in a project opened on the activity's own workspace.
 */
@RunWith(RobolectricTestRunner::class)
class StakeoutScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun openProjectAndStakeoutMenu(): WorkspaceViewModel {
        val ws = ViewModelProvider(rule.activity)[WorkspaceViewModel::class.java]
        var csId = 0L
        ws.saveCoordinateSystem(CoordinateSystemDef(name = "UTM 32N", ellipsoid = Ellipsoid.WGS84, projection = ProjectionDef.Utm(32))) { csId = it }
        waitFor { csId != 0L }
        ws.saveProject(null, "Site", "Ann", csId)
        waitFor { ws.activeSystem.value != null && ws.activeProject.value != null }
        rule.onNodeWithText("Stakeout").performScrollTo().performClick()
        rule.waitForIdle()
        return ws
    }

    private fun type(label: String, text: String) {
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    @Test fun manualTargetIsAddedFromTheListAndSelected() {
        val ws = openProjectAndStakeoutMenu()
        rule.onNodeWithText("Point").performClick()
        rule.onNodeWithText("START STAKEOUT").assertIsNotEnabled()
        rule.onNodeWithText("Select point").performClick()
        rule.onNodeWithText("Manual coordinate").performClick()
        rule.waitForIdle()
        // Saving without a name is refused and leaves the form open.
        rule.onNodeWithText("Save stakeout point").performScrollTo().performClick()
        rule.onNodeWithText("Enter a name").assertExists()
        type("Name", "T1")
        type("Easting", "500000.5")
        type("Northing", "5300000")
        rule.onNodeWithText("Save stakeout point").performScrollTo().performClick()
        // The save closes the form once stored, back on the list.
        waitFor { rule.onAllNodesWithText("START STAKEOUT").fetchSemanticsNodes().isNotEmpty() }
        val target = ws.stakeout.targets.value.single().target
        assertEquals(500000.5, target.easting, 1e-9)
        assertEquals(null, target.elevation)
        rule.onNodeWithText("T1").performClick()
        waitFor { ws.stakeout.selectedTarget.value?.id == target.id }
        rule.onNodeWithText("START STAKEOUT").assertIsEnabled()
    }

    @Test fun lineStakeoutListsIntervalStationsAndAsksForTheReceiver() {
        openProjectAndStakeoutMenu()
        rule.onNodeWithText("Line").performClick()
        rule.onNodeWithText("SELECT A").performClick()
        type("Easting, project meters", "1000")
        type("Northing, project meters", "2000")
        rule.onNodeWithText("Use entered coordinate").performClick()
        rule.onNodeWithText("SELECT B").performClick()
        type("Northing, project meters", "2100")
        rule.onNodeWithText("Use entered coordinate").performClick()
        rule.onNodeWithText("Interval").performClick()
        type("Interval, meters", "25")
        rule.waitForIdle()
        // Start excluded, end included: 25, 50, 75 and 100 m along A→B.
        listOf("25.000", "50.000", "75.000", "100.000").forEach {
            rule.onNodeWithText("Station $it m; right 0.000 m").assertExists()
        }
        rule.onNodeWithText("Station 0.000 m; right 0.000 m").assertDoesNotExist()
        // Guidance to a station starts only with a receiver; without one the app asks for it.
        rule.onAllNodesWithText("TARGET")[0].performScrollTo().performClick()
        rule.onNodeWithText("Receiver not connected").assertExists()
    }

    /** Runs the main looper with its clock moving (the workspace's flows use it) until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        com.lanmevan.app.link.waitFor("", condition = condition)
        rule.waitForIdle()
    }
}
