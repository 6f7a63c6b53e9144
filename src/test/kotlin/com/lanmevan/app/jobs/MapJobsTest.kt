package com.lanmevan.app.jobs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanmevan.app.ui.ImageryAlignment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The Map tab's grid map with MapLibre unavailable: surveyed points, the rover and a
 * target are drawn (read back from the rendered window by their colours), Fit and GPS frame
 * them, and the imagery alignment is kept per project.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    private val fixed = 0xFF1B873F.toInt()   // RTK fixed point fill (light theme)
    private val rover = 0xFF0B57D0.toInt()   // primary: the rover cursor
    private val target = 0xFFA85F00.toInt()  // warn: the target and its measure line

    /** Pixels of [color] on the map canvas, below the zoom buttons and above the tab bar. */
    private fun count(color: Int): Int {
        app.compose.waitForIdle()
        val top = app.compose.onNodeWithText("+").fetchSemanticsNode().boundsInWindow.bottom.toInt()
        val bottom = app.compose.onNodeWithText("Tools", useUnmergedTree = true).fetchSemanticsNode().boundsInWindow.top.toInt() - 60
        val window = app.compose.activity.window
        val shot = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, shot, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return (top until bottom).sumOf { y -> (0 until shot.width).count { x -> shot.getPixel(x, y) == color } }
    }

    private fun click(text: String) {
        app.compose.onNodeWithText(text).performClick()
        app.compose.waitForIdle()
    }

    @Test fun pointsRoverAndTargetDrawnFitGpsAndAlignmentPerProject() {
        val csId = app.openProject("Site")
        val site = app.ws.activeProject.value!!.id
        app.tab("Tools")
        app.tab("Map")
        app.shown("No points yet. Points you survey appear here.")
        app.shown("Live rover: NO DATA")
        app.compose.onNodeWithText("GPS").assertIsNotEnabled()

        app.connectRover()
        app.waitFor("rover projected") { app.ws.livePosition.value?.projected != null }
        val r = app.ws.livePosition.value!!.projected!!
        app.addPoint("P1", r.easting + 30, r.northing, csId)
        val p2 = app.addPoint("P2", r.easting + 60, r.northing + 10, csId)
        app.gone("Live rover: NO DATA")
        app.gone("No points yet.")
        app.compose.onNodeWithText("GPS").assertIsEnabled()
        // Framed once on the first data; Fit frames points and rover again.
        click("Fit")
        assertTrue("points drawn", count(fixed) > 0)
        assertTrue("rover drawn", count(rover) > 0)

        // Zoomed far in on the middle both are off screen; GPS brings the rover back, Fit the points.
        repeat(6) { click("+") }
        assertEquals(0, count(fixed))
        assertEquals(0, count(rover))
        click("GPS")
        assertTrue(count(rover) > 0)
        assertEquals(0, count(fixed))
        click("Fit")
        assertTrue(count(fixed) > 0)

        // A point sent to the map is the target: it and the measure line from the rover are drawn.
        assertEquals(0, count(target))
        app.ws.showPointOnMap(p2)
        app.waitFor("target drawn") { count(target) > 0 }

        // The imagery pane falls back; the alignment row shows the project's own value.
        click("Satellite")
        app.shown("Imagery is not available on this device.")
        app.shown("Map Imagery Alignment: none")
        app.ws.setImageryAlignment(ImageryAlignment(1.25, -0.5, 3))
        app.shown("Map Imagery Alignment: E +1.25 m, N -0.50 m (from 3 points)")
        app.ws.saveProject(null, "Other", "Ann", csId)
        app.waitFor("other project") { app.ws.activeProject.value?.name == "Other" }
        app.shown("Map Imagery Alignment: none")
        app.ws.openProject(site)
        app.shown("Map Imagery Alignment: E +1.25 m, N -0.50 m (from 3 points)")
        click("Clear")
        app.shown("Map Imagery Alignment: none")
        app.ws.loadImageryAlignment(site)
        assertTrue(app.ws.imageryAlignment.value.isNone)
    }
}
