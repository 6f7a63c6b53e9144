package com.lanmevan.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanmevan.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Where MapLibre's native engine cannot load (as on this JVM), choosing a base map says so instead
 * of crashing, and the survey grid map comes back with None.
 */
@RunWith(RobolectricTestRunner::class)
class MapImageryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun imageryWithoutEngineFallsBackToTheGridMap() {
        // Via Tools, whose screen has no other "Map" text than the tab's.
        rule.onNodeWithText("Tools", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Map", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Satellite").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Imagery is not available on this device.").assertExists()
        rule.onNodeWithText("None").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Imagery is not available on this device.").assertDoesNotExist()
        rule.onNodeWithText("No points yet. Points you survey appear here.").assertExists()
    }
}
