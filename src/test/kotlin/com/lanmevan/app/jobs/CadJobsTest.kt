/*
 * Drives the CAD viewer and the stakeout point import through MainActivity with a small DXF held
 * in memory. The file is written to the activity's cache directory and handed back as the
 * OpenDocument result. Each case then waits on ws.cad.state before it reads layers, recent files,
 * the selection or imported points. A project is opened before every case. openDrawing relies on
 * openCad having shown the CAD screen, so that the Open DXF file button exists.
 */
package com.lanmevan.app.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanmevan.app.CadState
import com.lanmevan.app.domain.cad.CadUnits
import com.lanmevan.app.domain.stakeout.TargetSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * CAD drawings from MainActivity (jobs 18-19): a DXF picked through the document picker, its layers,
 * recent files, selection, rover and the import of its points, on a UTM 32N project.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class CadJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules
    private val compose = app.compose
    /**
     * This is a getter, so each read goes back to app.ws instead of keeping a value captured when
     * the class is built.
     */
    private val ws get() = app.ws

    /** Two points on PTS and a line on ROADS, in project metres. */
    private val dxf = listOf(
        "0", "SECTION", "2", "ENTITIES",
        "0", "POINT", "8", "PTS", "10", "500010.0", "20", "5300020.0", "30", "0.0",
        "0", "POINT", "8", "PTS", "10", "500030.0", "20", "5300040.0", "30", "0.0",
        "0", "LINE", "8", "ROADS", "10", "500000.0", "20", "5300000.0", "30", "0.0", "11", "500050.0", "21", "5300000.0", "31", "0.0",
        "0", "ENDSEC", "0", "EOF",
    ).joinToString("\n")

    /**
     * Each case starts with a project open. The import case reads that project's active system and
     * transformer.
     */
    @Before fun openProject() { app.openProject() }

    /**
     * Overwrites any earlier file with the same name, so reusing site.dxf within one test gives
     * the same content.
     */
    private fun file(name: String, bytes: ByteArray) = File(compose.activity.cacheDir, name).apply { writeBytes(bytes) }

    /** Answers the OpenDocument picker MainActivity started with [file]. */
    private fun pick(file: File) {
        // Takes the most recent start-for-result, so the click just before this call must have
        // launched the picker.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Returns once loading has ended, in any state other than Empty. Callers that need a
        // drawing therefore wait again for CadState.Open, while the refusal case can read its
        // message.
        app.waitFor { ws.cad.state.value !is CadState.Loading && ws.cad.state.value !is CadState.Empty }
    }

    private fun openCad() {
        compose.onNodeWithText("Tools", useUnmergedTree = true).performClick()
        app.click("CAD")
    }

    private fun openDrawing(name: String = "site.dxf") {
        app.click("Open DXF file")
        pick(file(name, dxf.toByteArray()))
        app.waitFor { ws.cad.state.value is CadState.Open }
    }

    @Test fun pickedDrawingListsAndHidesLayersAndIsRememberedForgottenAndCleared() {
        openCad()
        openDrawing()
        app.click("Layers")
        app.shown("PTS (2)"); app.shown("ROADS (1)")
        val layers = (ws.cad.state.value as CadState.Open).drawing.layers.map { it.name }
        // Toggles are matched by index, which assumes the switches appear in the same order as
        // drawing.layers.
        compose.onAllNodes(isToggleable())[layers.indexOf("ROADS")].performClick()
        app.waitFor { ws.cad.hiddenLayers.value == setOf("ROADS") }
        app.click("Show all layers")
        app.waitFor { ws.cad.hiddenLayers.value.isEmpty() }
        app.click("Layers")
        app.click("Close")

        openDrawing("second.dxf")
        app.click("Close")
        // Two distinct file names make two recent entries, and site.dxf then reopens from that
        // list.
        app.waitFor { ws.cad.recent.value.size == 2 }
        // A recent file reopens from the list.
        app.click("site.dxf")
        app.waitFor { (ws.cad.state.value as? CadState.Open)?.drawing?.fileName == "site.dxf" }
        app.click("Close")
        // The recent list then shrinking to one entry shows that this Close removed a single
        // recent file.
        app.click("Close", 0)
        app.waitFor { ws.cad.recent.value.size == 1 }
        app.click("Close All")
        app.waitFor { ws.cad.recent.value.isEmpty() }
        app.gone("Recent drawings")
    }

    @Test fun selectedEntityShowsItsDetailsAndTheViewFollowsTheRover() {
        openCad()
        openDrawing()
        // Units and grid are set directly, so the stored coordinates are read as project metres
        // and match the raw DXF values.
        ws.cad.setUnits(CadUnits.METERS)
        ws.cad.useProjectGrid(true)
        // The canvas tap's call, at the first point.
        ws.cad.selectAt(500010.2, 5300020.1, 1.0)
        // A tap 0.2 m east and 0.1 m north of the point, with a radius of 1.0, still selects it.
        // The detail shows the entity's own coordinates, not the tap position.
        app.shown("on PTS"); app.shown("E 500010.000  N 5300020.000")

        app.connectRover()
        app.roverAt(500005.0, 5300005.0)
        app.click("FOLLOW ROVER")
        app.waitFor { ws.cad.followRover.value }
        app.shown("FOLLOWING ROVER")
    }

    @Test fun drawingPointsBecomeStakeoutTargetsAndSurveyPoints() {
        app.click("Stakeout"); app.click("Point")
        app.click("Select point"); app.click("Extract the points of a CAD file")
        app.click("Choose a drawing")
        pick(file("site.dxf", dxf.toByteArray()))
        app.shown("2 point entities")
        // Declared in metres on the project grid, as the CAD viewer's setup does.
        ws.cad.setUnits(CadUnits.METERS)
        ws.cad.useProjectGrid(true)
        app.click("Select all")
        app.click("Use selected as stakeout targets (2)")
        app.waitFor { ws.stakeout.targets.value.size == 2 }
        // Sorted by easting because the order in which the targets arrive is not asserted.
        val targets = ws.stakeout.targets.value.map { it.target }.sortedBy { it.easting }
        assertEquals(listOf(500010.0, 500030.0), targets.map { it.easting })
        assertEquals(5300040.0, targets[1].northing, 1e-9)
        assertTrue(targets.all { it.source == TargetSource.CAD_IMPORTED.name })

        app.click("Select point"); app.click("Extract the points of a CAD file")
        app.click("Select all")
        app.click("Import these as project survey points")
        app.waitFor { ws.points.value.size == 2 }
        // Sorted by projectX, so index 0 is the point at 500010, 5300020.
        val points = ws.points.value.sortedBy { it.projectX }
        assertEquals(5300020.0, points[0].projectY, 1e-9)
        assertEquals(ws.activeSystem.value!!.id, points[0].coordinateSystemId)
        // The stored geodetic position is the grid coordinate taken back through the projection.
        val back = ws.transformer.value!!.forward(points[0].rawLatitude, points[0].rawLongitude, 0.0)
        assertEquals(500010.0, back.easting, 0.001)
    }

    @Test fun binaryDxfAndDwgAreRefusedWithTheirMessage() {
        openCad()
        app.click("Open DXF file")
        // A binary header followed by zero padding is enough for the refusal. The message shows
        // both the file name and the reason.
        pick(file("bin.dxf", "AutoCAD Binary DXF\r\n\u001a\u0000".toByteArray(Charsets.ISO_8859_1) + ByteArray(32)))
        app.shown("Could not open bin.dxf"); app.shown("This is a binary DXF")
        app.click("Open another file")
        // This file is picked from the error screen's Open another file button, so the second pick
        // needs no return to the CAD menu.
        pick(file("plan.dwg", "AC1032".toByteArray() + ByteArray(64)))
        app.shown("DWG is not supported")
        app.click("OK")
        // Dismissing the error returns the viewer to Empty.
        app.waitFor { ws.cad.state.value is CadState.Empty }
    }
}
