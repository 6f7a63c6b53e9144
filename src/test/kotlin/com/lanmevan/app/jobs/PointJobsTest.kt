/*
 * Exercises the point list reached from Tools -> Points and export, on three stored points plus
 * one check set up before each test. The first test walks through filters, sorting by easting and
 * northing, search, notes, and rename with its duplicate-name refusal. It goes on through
 * duplicate, delete, bulk rename and bulk delete, then sends the last point to stakeout and the
 * map. Each step waits on the workspace view model's flows rather than on the screen alone. The
 * second test exports all points as CSV and reads the shared file back through the rig.
 */
package com.lanmevan.app.jobs

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import com.lanmevan.app.data.db.PointCheckEntity
import com.lanmevan.app.data.db.SurveyPointEntity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Points of the open project from Tools -> Points and export (jobs 13 and 14). */
@RunWith(RobolectricTestRunner::class)
class PointJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    /** P1 fixed with a failed check, P2 float, P3 fixed but QC FAIL. */
    @Before fun threePoints() {
        app.openProject()
        val project = app.ws.activeProject.value!!
        // Adds a point through the repository's addNamed, whose lambda receives the name it
        // stores; the timestamp is 1000 times the easting offset, so P1 gets 10000.
        fun point(name: String, e: Double, n: Double, solution: String, qc: String) = runBlocking {
            app.ws.pointsRepo.addNamed(project.id, name) {
                SurveyPointEntity(
                    projectId = project.id, name = it, timestamp = 1_000L * e.toLong(), operator = "Ann",
                    solution = solution, satellites = 12, hdop = 0.8, vdop = null, correctionAgeSec = 1.0,
                    referenceStationId = null, rawLatitude = 48.1, rawLongitude = 11.5, rawEllipsoidalHeight = 592.3,
                    projectX = 500_000.0 + e, projectY = 5_000_000.0 + n, projectElevation = 10.0,
                    coordinateSystemId = project.coordinateSystemId!!, coordinateSystemVersion = 1,
                    qcResult = qc, qcMessage = "",
                )
            }
        }
        // Grid positions: P1 at 500010, 5000030, P2 at 500030, 5000010, P3 at 500020, 5000020, so
        // sorting by easting and by northing gives opposite orders.
        val p1 = point("P1", 10.0, 30.0, "RTK_FIXED", "PASS")
        point("P2", 30.0, 10.0, "RTK_FLOAT", "WARNING")
        point("P3", 20.0, 20.0, "RTK_FIXED", "FAIL")
        runBlocking {
            // One check on P1 whose horizontal difference of 0.05 m exceeds its 0.02 m tolerance,
            // with verdict CHECK; it is what the Check required filter finds.
            app.ws.checksRepo.add(PointCheckEntity(
                projectId = project.id, pointId = p1.id, pointName = "P1", timestamp = 5L, operator = "Ann",
                originalE = p1.projectX, originalN = p1.projectY, originalZ = 10.0, checkE = p1.projectX + 0.05,
                checkN = p1.projectY, checkZ = 10.0, deltaE = 0.05, deltaN = 0.0, deltaZ = 0.0, horizontalM = 0.05,
                horizontalTolM = 0.02, verticalTolM = 0.03, verdict = "CHECK", rawLatitude = 48.1, rawLongitude = 11.5,
                rawEllipsoidalHeight = 592.3, solution = "RTK_FIXED", satellites = 12, hdop = 0.8, vdop = null,
                correctionAgeSec = 1.0, instrumentHeightM = 0.0, epochCount = 1, qcResult = "PASS",
            ))
        }
        // The view model fills its lists asynchronously, so the screen is opened only after both
        // hold what was inserted.
        app.waitFor("points") { app.ws.points.value.size == 3 && app.ws.checks.value.size == 1 }
        app.tab("Tools")
        app.click("Points and export")
        app.shown("3 of 3 points")
    }

    /**
     * Switches the filter by clicking the control labelled with the current choice, then the new
     * one, and waits for the count line and one expected name.
     */
    private fun filter(from: String, to: String, count: Int, only: String) {
        app.click("Filter: $from")
        app.click(to)
        app.shown("$count of 3 points")
        app.shown(only)
    }

    /** The rows in view, top first (the list composes only those, and keeps its place on re-sorting). */
    private fun order() = listOf("P1", "P2", "P3").mapNotNull { name ->
        app.compose.onAllNodesWithText(name).fetchSemanticsNodes().singleOrNull()?.let { name to it.positionInRoot.y }
    }.sortedBy { it.second }.map { it.first }.also { assertTrue(it.toString(), it.size >= 2) }

    @Test fun filteredSortedEditedRenamedDuplicatedAndDeleted() {
        // RTK FIX keeps P1 and P3, Not FIX only the float P2, QC FAIL only P3, and Check required
        // only P1, the point with the check.
        filter("All", "RTK FIX", 2, "P3")
        filter("RTK FIX", "Not FIX", 1, "P2")
        filter("Not FIX", "QC FAIL", 1, "P3")
        filter("QC FAIL", "Check required", 1, "P1")
        app.click("Filter: Check required")
        app.click("All")
        app.click("Sort: Name")
        app.click("Easting")
        // By easting the order is P1, P3, P2; the expected list is cut down to the rows composed,
        // since order() reads only those in view.
        assertEquals(listOf("P1", "P3", "P2").filter { it in order() }, order())
        app.click("Sort: Easting")
        app.click("Northing")
        // By northing it reverses to P2, P3, P1.
        assertEquals(listOf("P2", "P3", "P1").filter { it in order() }, order())

        // The search field holds "P2" too: the row is the second match.
        app.type("Search by name", "P2")
        app.shown("1 of 3 points")
        app.click("P2", 1)
        app.shown("Point P2")
        app.type("Notes", "Kerb corner")
        app.click("Save notes")
        app.waitFor("notes") { app.ws.points.value.single { it.name == "P2" }.notes == "Kerb corner" }
        // A name another point holds (in any case) is refused.
        app.click("Rename")
        // Lowercase p1 still clashes with P1, so OK stays disabled until a free name is typed.
        app.type("Name", "p1")
        app.shown("p1 already exists in this project")
        app.compose.onNodeWithText("OK").assertIsNotEnabled()
        app.type("Name", "KERB")
        app.click("OK")
        app.shown("Point KERB")
        app.click("Duplicate")
        app.click("OK")
        // The copy takes the renamed point's name with _copy appended.
        app.waitFor("duplicated") { app.ws.points.value.any { it.name == "KERB_copy" } }
        app.click("Delete point")
        app.click("DELETE")
        app.waitFor("deleted") { app.ws.points.value.map { it.name }.sorted() == listOf("KERB_copy", "P1", "P3") }

        app.shown("3 of 3 points")
        // Select all, then drop KERB_copy (the first row by name).
        app.click("Select all")
        app.compose.onNodeWithContentDescription("Deselect KERB_copy").performClick()
        app.compose.onNodeWithContentDescription("Rename selected points").performScrollTo().performClick()
        app.type("Prefix", "CT-")
        app.click("Apply")
        // The two points still selected, P1 and P3, get the prefix followed by a three-digit
        // sequence.
        app.waitFor("bulk renamed") { app.ws.points.value.map { it.name }.sorted() == listOf("CT-001", "CT-002", "KERB_copy") }
        app.compose.onNodeWithContentDescription("Delete selected points").performScrollTo().performClick()
        app.click("DELETE")
        app.waitFor("two deleted") { app.ws.points.value.map { it.name } == listOf("KERB_copy") }
        app.shown("1 of 1 point")

        // The point left goes to the stakeout targets, then to the Map tab as its target.
        app.ws.viewModelScope.launch { app.ws.stakeout.targets.collect {} }
        app.compose.onNodeWithContentDescription("Select KERB_copy").performClick()
        app.click("Stake out")
        app.waitFor("staked") { app.ws.stakeout.targets.value.map { it.target.name } == listOf("KERB_copy") }
        // The Select description comes back only once the row is no longer selected.
        app.waitFor("selection cleared") { app.compose.onAllNodesWithContentDescription("Select KERB_copy").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Select KERB_copy").performClick()
        app.click("Show on map")
        app.shown("Fit")
        assertEquals("KERB_copy", app.ws.cad.mapMarker.value?.first)
    }

    @Test fun allPointsExportedAsCsvToTheShareSheet() {
        app.compose.onNodeWithContentDescription("Export or batch actions").performClick()
        app.click("Export all")
        val (send, csv) = app.sharedStream()
        assertEquals("text/csv", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val lines = csv.trimEnd().split("\r\n")
        // A header plus one line per point; rows are split on CRLF after trailing whitespace is
        // trimmed.
        assertEquals(4, lines.size)
        assertTrue(lines[0].startsWith("Point,Solution,Satellites"))
        val p2 = lines.single { it.startsWith("P2,") }.split(",")
        assertEquals("RTK_FLOAT", p2[1])
        // Column 9 holds the easting with three decimals: 500000 plus 30 for P2.
        assertEquals("500030.000", p2[9])
    }
}
