package com.lanmevan.app.jobs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base / Rover from Tools: the base coordinate, antenna height and radio are validated
 * and every reason shows; the start buttons stay disabled while the i50 commands are unverified.
 */
@RunWith(RobolectricTestRunner::class)
class BaseRoverJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    private fun startDisabled(label: String) = app.compose.onNodeWithText(label).assertIsNotEnabled()

    @Test fun baseAndRoverShowWhyStartIsDisabled() {
        val csId = app.openProject("Site")
        app.addPoint("BM1", 691_000.0, 5_334_000.0, csId)
        app.tab("Tools")
        app.click("Base / Rover")
        app.shown("is not available yet: the i50 commands are awaiting verification")

        // Rover on the internal radio: no receiver, radio not read.
        app.click("INTERNAL_UHF")
        app.shown("• Connect the rover receiver.")
        app.shown("• Radio capabilities have not been read from the receiver.")
        startDisabled("START ROVER (UHF)")

        app.click("BASE")
        app.shown("• Connect the base receiver.")
        app.shown("• No base coordinate chosen.")
        // The current position needs the warning accepted; cancelling goes back to a known point.
        app.click("CURRENT_POSITION")
        app.click("CANCEL")
        app.click("Known point")
        app.click("BM1")
        app.gone("• No base coordinate chosen.")
        app.shown("48.100000000")
        app.type("Antenna height", "12")
        app.shown("• Enter an antenna height (0 to 10.0 m).")
        app.type("Antenna height", "1.5")
        app.gone("• Enter an antenna height")

        // With the receiver connected only the unread radio is left, and start stays disabled.
        app.connectRover()
        app.gone("• Connect the base receiver.")
        app.shown("Receiver: Rover")
        app.shown("• Radio capabilities have not been read from the receiver.")
        startDisabled("START BASE")
    }
}
