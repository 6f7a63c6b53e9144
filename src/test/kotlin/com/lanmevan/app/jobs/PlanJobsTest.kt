/*
 * Drives the survey plan screen end to end through MainActivityRig. Four points are stored in
 * project Lot 7, then a second project is opened, so the screen starts on a project without
 * points. The test switches back through CHANGE and picks the captured order. It then fills in the
 * title and client, sets labels, scale and paper, and exports. Finally it checks both the PDF
 * saved in Lot 7's files and the PDF text handed to the share sheet.
 */
package com.lanmevan.app.jobs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Survey plan from Tools: project, points, title, labels, scale and paper; the preview
 * shows and EXPORT PDF writes the PDF to the project's files and hands it to the share sheet.
 */
@RunWith(RobolectricTestRunner::class)
class PlanJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    @Test fun planChosenPreviewedExportedAndShared() {
        val csId = app.openProject("Lot 7")
        val lot = app.ws.activeProject.value!!.id
        // Four corners of a 40 m by 30 m rectangle, as offsets added to easting 500 000 and
        // northing 5 300 000, so B1 is at 500000.0, 5300000.0 and B3 at 500040.0, 5300030.0.
        listOf("B1" to (0.0 to 0.0), "B2" to (40.0 to 0.0), "B3" to (40.0 to 30.0), "B4" to (0.0 to 30.0))
            .forEach { (name, en) -> app.addPoint(name, 500_000.0 + en.first, 5_300_000.0 + en.second, csId) }
        app.ws.saveProject(null, "Other", "Ann", csId)
        app.waitFor("other project") { app.ws.activeProject.value?.name == "Other" }

        app.tab("Tools")
        app.click("Survey plan")
        app.shown("This project has no points yet.")
        app.click("CHANGE")
        app.click("Lot 7")
        app.waitFor("Lot 7 chosen") { app.ws.activeProject.value?.id == lot }
        app.shown("Select at least two points to build the plan.")
        app.click("Captured order")
        app.shown("Boundary in this order (4):")
        app.gone("Select at least two points to build the plan.")

        app.click("TITLE AND PLAN INFORMATION")
        app.type("Plan title", "Plan of Lot 7")
        app.type("Client / owner", "Ann Smith")
        app.click("LABELS, TIE AND STREET")
        app.press("Point name")
        app.press("Manual")
        app.press("1:500")
        app.press("A3")
        app.click("EXPORT PDF")

        // The expected file name begins with the client with its space as an underscore, then the
        // scale with a hyphen for the colon, then the paper size.
        app.shown("Saved Ann_Smith_1-500_A3_")
        val pdf = File(app.ws.projectFilesDir(lot).listFiles()!!.single { it.name.endsWith(".pdf") }.path)
        assertTrue(pdf.name, pdf.name.startsWith("Ann_Smith_1-500_A3_"))
        val (send, text) = app.sharedStream()
        assertEquals("application/pdf", send.type)
        assertTrue(text.startsWith("%PDF-"))
        assertTrue(text.contains("PLAN OF LOT 7", ignoreCase = true))
        assertTrue(text.contains("(B1)") && text.contains("SCALE 1 : 500"))
    }
}
