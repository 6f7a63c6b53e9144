/*
 * Drives the coordinate-system editor, share and import through MainActivity and checks the
 * results on app.ws.coordinateSystems. The first case edits the projection, datum, horizontal and
 * vertical groups in one save, shares the definition, and imports the shared text back as a second
 * system. The second case shows that DELETE is disabled for the system the open project uses. It
 * then shows that after the project is archived, the delete still fails with a message, while the
 * spare system deletes.
 */
package com.lanmevan.app.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import com.lanmevan.app.domain.coordinates.CoordinateSystemFile
import com.lanmevan.app.domain.coordinates.DatumTransformDef
import com.lanmevan.app.domain.coordinates.HorizontalAdjustment
import com.lanmevan.app.domain.coordinates.ProjectionDef
import com.lanmevan.app.domain.coordinates.VerticalAdjustment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Coordinate systems from Tools: edit every group, share as a .crs file and import it
 * back, and delete refused while a project uses the system. (New from a template and deleting an
 * unused one: ui/CoordinateSystemScreensTest.)
 */
@RunWith(RobolectricTestRunner::class)
class CoordinateSystemJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    private fun openList() {
        app.tab("Tools")
        app.click("Coordinate systems")
    }

    @Test fun editedSharedAndImportedBackAsACopy() {
        // saveSystem returns the new system's id. That id must survive the edit, showing that the
        // save updated the system instead of adding one.
        val id = app.saveSystem("Grid A")
        openList()
        app.click("Grid A")
        app.shown("Edit coordinate system")
        app.press("Projection")
        app.type("Zone", "33")
        app.press("Datum Transformation")
        // The current choice is clicked first to open the selector, then the new type is picked.
        app.click("No transformation")
        app.click("3 parameters")
        app.type("Translation X", "-87")
        app.type("Translation Y", "-98")
        app.type("Translation Z", "-121")
        app.press("Horizontal Adjustment")
        app.click("No adjustment")
        app.click("Translation")
        app.type("Easting offset", "10")
        app.type("Northing offset", "-5")
        app.press("Vertical Adjustment")
        app.click("No adjustment")
        app.click("Constant offset")
        app.type("Height offset", "1.25")
        app.click("SAVE COORDINATE SYSTEM")
        // Waits for zone 33 because the save completes asynchronously. The other groups are then
        // read from the same stored definition.
        app.waitFor("saved") { (app.ws.coordinateSystems.value.single().projection as? ProjectionDef.Utm)?.zone == 33 }
        val saved = app.ws.coordinateSystems.value.single()
        assertEquals(id, saved.id)
        assertEquals(-121.0, (saved.datum as DatumTransformDef.ThreeParameter).tzM, 0.0)
        assertEquals(HorizontalAdjustment.Translation(10.0, -5.0), saved.horizontal)
        assertEquals(VerticalAdjustment.ConstantOffset(1.25), saved.vertical)

        // SHARE hands a .crs file to the share sheet; it decodes to the saved definition.
        app.click("SHARE")
        // sharedStream gives back the send intent and the text of the shared file.
        val (send, text) = app.sharedStream()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Grid A", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // Decoding must succeed, or the cast to Result.Ok throws and fails the test.
        val shared = (CoordinateSystemFile.decode(text) as CoordinateSystemFile.Result.Ok).definition
        assertEquals(saved.projection, shared.projection)

        // Importing it back clashes by name: a copy is offered besides replacing.
        val file = File(app.compose.activity.cacheDir, "grid.crs").apply { writeText(text) }
        app.click("IMPORT FROM CRS FILE")
        val pick = shadowOf(app.compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(app.compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The imported definition keeps the name Grid A, so the import reports a clash and offers
        // a copy.
        app.shown("already exists")
        app.click("Import as a new copy")
        app.waitFor("copy imported") { app.ws.coordinateSystems.value.size == 2 }
        val copy = app.ws.coordinateSystems.value.single { it.id != id }
        // The copy gets a distinct name and its own id while keeping the datum and vertical
        // adjustment.
        assertEquals("Grid A (imported)", copy.name)
        assertEquals(saved.datum, copy.datum)
        assertEquals(saved.vertical, copy.vertical)
    }

    @Test fun systemInUseIsNotDeleted() {
        app.openProject()
        app.saveSystem("Spare", 33)
        openList()
        // Sorted by name: Spare, then the open project's UTM 32N whose DELETE is disabled.
        app.waitFor("both listed") { app.compose.onAllNodesWithText("DELETE").fetchSemanticsNodes().size == 2 }
        val delete = app.compose.onAllNodesWithText("DELETE")
        delete[0].assertIsEnabled()
        delete[1].assertIsNotEnabled()
        // With no project open the button is there, and the repository refuses.
        app.ws.archiveProject(app.ws.activeProject.value!!.id, true)
        app.waitFor("project closed") { app.ws.activeProject.value == null }
        app.click("DELETE", 1)
        // Index 2 is the confirming DELETE in the dialog, after the two buttons in the list.
        app.click("DELETE", 2)
        app.waitFor("refused") { app.ws.message.value?.contains("used by 1 project") == true }
        assertEquals(2, app.ws.coordinateSystems.value.size)
        app.click("DELETE", 0)
        app.click("DELETE", 2)
        // Only UTM 32N remains, the system the repository kept because the archived project uses
        // it.
        app.waitFor("spare deleted") { app.ws.coordinateSystems.value.map { it.name } == listOf("UTM 32N") }
    }
}
