package com.lanmevan.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lanmevan.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app starts from MainActivity, every bottom tab shows its own content, and a pushed
 * sub-route opens and closes with Back.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tab(label: String) {
        rule.onNodeWithText(label, useUnmergedTree = true).performClick()
        rule.waitForIdle()
    }

    @Test fun startsAndEveryTabShowsItsContent() {
        // Home
        rule.onNodeWithText("START SURVEY").assertExists()
        tab("Projects")
        rule.onNodeWithText("+ NEW PROJECT").assertIsDisplayed()
        tab("Map")
        rule.onNodeWithText("Base map").assertIsDisplayed()
        tab("Tools")
        rule.onNodeWithText("Receiver / Connect").assertIsDisplayed()
        // Survey needs a connected receiver: without one the gate asks, and No stays put.
        tab("Survey")
        rule.onNodeWithText("Receiver not connected").assertIsDisplayed()
        rule.onNodeWithText("No").performClick()
        rule.onNodeWithText("Receiver not connected").assertDoesNotExist()
        rule.onNodeWithText("Receiver / Connect").assertIsDisplayed()
        tab("Home")
        rule.onNodeWithText("START SURVEY").assertExists()
    }

    @Test fun subRouteOpensAndBackReturns() {
        tab("Tools")
        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Android app settings").assertIsDisplayed()
        rule.onNodeWithText("Receiver / Connect").assertDoesNotExist()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Receiver / Connect").assertIsDisplayed()
        // System back from a sub-route also pops it.
        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.waitForIdle()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        rule.onNodeWithText("Receiver / Connect").assertIsDisplayed()
        // Yes at the receiver gate opens the connection screen on top of Tools.
        tab("Survey")
        rule.onNodeWithText("Yes").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("SELECT RECEIVER").assertIsDisplayed()
        rule.onNodeWithText("Back").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Receiver / Connect").assertIsDisplayed()
    }
}
