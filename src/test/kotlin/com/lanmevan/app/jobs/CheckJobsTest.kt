/*
 * Captures one point, verifies it twice from its detail screen, then reads the QC dashboard.
 * Values are found through row, which pairs a label with the texts beside it. row takes the
 * label's parent and keeps the siblings whose vertical centre lies within 2 px of the label's and
 * that start further right. It then joins their texts, so the value next to ΔZ comes back as
 * "+0.000 m".
 */
package com.lanmevan.app.jobs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A stored point re-checked from its details, and the QC dashboard. */
@RunWith(RobolectricTestRunner::class)
class CheckJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    /** The value drawn on the same line as [label] (KeyValueRow). */
    private fun row(label: String): String {
        val node = app.compose.onNodeWithText(label, useUnmergedTree = true).fetchSemanticsNode()
        // The label node must have a parent. An empty result throws and lists app.texts(), so a
        // layout change fails with what was on screen.
        return node.parent!!.children
            .filter { abs(it.midY - node.midY) < 2f && it.positionInRoot.x > node.positionInRoot.x }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .joinToString(" ") { it.text }
            .ifEmpty { throw AssertionError("No value beside $label; shown: ${app.texts()}") }
    }

    /** Unclipped, so rows scrolled out of view count too. */
    private val SemanticsNode.midY get() = positionInRoot.y + size.height / 2f

    @Test fun storedPointVerifiedThenOutOfToleranceAndSummedOnTheDashboard() {
        app.openProject()
        app.connectRover()
        app.tab("Survey")
        app.click("PICK POINT")
        app.shown("Point saved")
        app.click("OK")
        val name = app.ws.points.value.single().name
        app.click("POINTS")
        app.click(name)
        app.shown("Verification (0)")
        // The same antenna position again: within 2 cm / 3 cm.
        app.click("Verify collocation")
        app.shown("Point $name checked")
        app.compose.onNodeWithTag("checkVerdict").assertTextEquals("PASS")
        assertEquals("+0.000 m", row("ΔZ"))
        app.click("OK")
        app.shown("Verification (1)")
        // With a 0.100 m antenna height the ground comes out 10 cm lower: check required.
        app.ws.setProjectInstrumentHeight(0.1)
        app.waitFor("height") { app.ws.instrumentHeight.value.effectiveM == 0.1 }
        app.click("Verify collocation")
        app.shown("Point $name checked")
        app.compose.onNodeWithTag("checkVerdict").assertTextEquals("CHECK")
        assertEquals("-0.100 m", row("ΔZ"))
        app.click("OK")
        app.shown("Verification (2)")
        // Both verifications are stored as checks against the single point, and neither adds a
        // point.
        assertEquals(2, app.ws.checks.value.size)
        assertEquals(1, app.ws.points.value.size)

        app.back()
        app.back()
        app.tab("Tools")
        app.click("QC dashboard")
        // Each row shows the current value with its limit, for example 12 satellites against a
        // minimum of 5.
        assertEquals("FIXED (min FIXED)", row("Solution"))
        assertEquals("12 (min 5)", row("Satellites"))
        assertEquals("0.8 (max 2.0)", row("HDOP"))
        app.shown("Meets the capture QC limits")
        assertEquals("1", row("Points"))
        // With one PASS and one CHECK on the same point, the dashboard counts the point under
        // Check required, not as verified.
        assertEquals("0", row("Verified"))
        assertEquals("1", row("Check required"))
        assertEquals("0", row("QC failed"))
    }
}
