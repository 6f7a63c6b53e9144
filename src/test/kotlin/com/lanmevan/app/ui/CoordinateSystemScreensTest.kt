/*
 * Walks the coordinate-system editor from the Tools tab. An unnamed save is refused; then a name
 * and the Minna UTM 31 template are applied and the system is saved. The test reads the saved
 * definition back from WorkspaceViewModel, then deletes it through a confirmation dialog. Saves
 * and deletes reach the coordinateSystems flow asynchronously, so waitFor polls through a shared
 * helper and then lets Compose settle before the next assertion.
 */
package com.lanmevan.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanmevan.app.MainActivity
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.coordinates.DatumTransformDef
import com.lanmevan.app.domain.coordinates.ProjectionDef
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Coordinate systems from the Tools tab: new from a template, listed, then deleted. */
@RunWith(RobolectricTestRunner::class)
class CoordinateSystemScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun systemFromTemplateIsSavedListedAndDeleted() {
        // Taken from the activity's ViewModelProvider, so it is the instance the screens write to.
        val ws = ViewModelProvider(rule.activity)[WorkspaceViewModel::class.java]
        rule.onNodeWithText("Tools", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Coordinate systems").performScrollTo().performClick()
        rule.onNodeWithText("ADD COORDINATE SYSTEM").performClick()
        // A nameless system is refused and the editor stays open.
        rule.onNodeWithText("SAVE COORDINATE SYSTEM").performScrollTo().performClick()
        rule.onNodeWithText("Fix the highlighted fields to save.").assertExists()
        rule.onNodeWithText("Name").performTextInput("Minna 31")
        rule.onNodeWithText("START FROM TEMPLATE").performScrollTo().performClick()
        rule.onNodeWithText(CsTemplate.MINNA_UTM31.label).performScrollTo().performClick()
        // Opening the datum section shows its translation fields, which the template fills.
        rule.onNodeWithText("Datum Transformation").performScrollTo().performClick()
        rule.onNodeWithText("Translation X").assertExists()
        rule.onNodeWithText("SAVE COORDINATE SYSTEM").performScrollTo().performClick()
        // The editor closes after a successful save; the list's add button reappearing marks the
        // return.
        waitFor { rule.onAllNodesWithText("ADD COORDINATE SYSTEM").fetchSemanticsNodes().isNotEmpty() }
        val saved = ws.coordinateSystems.value.single()
        assertEquals("Minna 31", saved.name)
        assertEquals(31, (saved.projection as ProjectionDef.Utm).zone)
        // Compared with zero tolerance, so the template's translation must be stored exactly.
        assertEquals(-92.0, (saved.datum as DatumTransformDef.ThreeParameter).txM, 0.0)
        rule.onNodeWithText("Minna 31").assertExists()
        // No project uses it, so it can be deleted after the confirmation.
        rule.onNodeWithText("DELETE").performScrollTo().performClick()
        // Two nodes read "DELETE". Restricting the match to a dialog's descendants picks the
        // confirmation button, not the list action.
        rule.onNode(hasText("DELETE") and hasAnyAncestor(isDialog())).performClick()
        waitFor { ws.coordinateSystems.value.isEmpty() }
        rule.onNodeWithText("Minna 31").assertDoesNotExist()
    }

    private fun waitFor(condition: () -> Boolean) {
        // The Compose wait after polling lets the screen recompose from the new state before the
        // caller asserts on it.
        com.lanmevan.app.link.waitFor("", condition = condition)
        rule.waitForIdle()
    }
}
