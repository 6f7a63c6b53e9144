/*
 * Drives MainActivity through the Projects tab with clicks and typed fields, then checks both the
 * visible text and the workspace view model's active and archived project flows. The create helper
 * fills in the whole new-project editor and blocks until the active project has the given name, so
 * the next step can rely on that project being open. The single test runs in a fixed order: a
 * refused empty form, two creations, reopening the first project, renaming it, archiving the
 * second and then archiving the open one. Each step depends on the state the previous one left.
 */
package com.lanmevan.app.jobs

import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Projects from the Projects tab: create, open, edit, archive; Home and Survey show the open one. */
@RunWith(RobolectricTestRunner::class)
class ProjectJobsTest {
    private val app = MainActivityRig()
    @get:Rule val rules = app.rules

    private fun create(name: String) {
        app.tab("Projects")
        app.click("+ NEW PROJECT")
        app.type("Project name", name)
        app.type("Operator", "Ann")
        app.click("Choose…")
        app.click("UTM 32N")
        app.click("CREATE AND OPEN")
        // Waiting on the view model rather than on text keeps the next step from running before
        // the save has made the project active.
        app.waitFor("$name open") { app.ws.activeProject.value?.name == name }
    }

    @Test fun projectCreatedOpenedEditedAndArchived() {
        // A coordinate system is saved first so that "UTM 32N" can be picked inside the create
        // helper.
        app.saveSystem()
        app.tab("Projects")
        app.click("+ NEW PROJECT")
        // Neither a name nor a system: refused, the editor stays.
        app.click("CREATE AND OPEN")
        app.shown("Enter a name")
        app.shown("Choose a coordinate system")
        app.back()
        create("Quarry")
        // Saving a new project opens it on the Survey tab.
        app.shown("Next point")
        app.shown("UTM 32N")
        app.shown("0 POINTS IN QUARRY")
        app.tab("Home")
        app.shown("Quarry")

        // A second project is created and becomes the open one, so opening Quarry below really
        // switches projects.
        create("Road")
        app.tab("Projects")
        app.click("Quarry")
        app.click("OPEN")
        app.waitFor("Quarry open") { app.ws.activeProject.value?.name == "Quarry" }
        app.shown("0 POINTS IN QUARRY")

        app.tab("Projects")
        app.click("Quarry")
        app.click("Edit")
        app.type("Project name", "Quarry North")
        app.type("Point name prefix", "Q")
        app.click("SAVE")
        // Name and prefix are checked on the same emitted project, so a partly applied edit does
        // not end the wait.
        app.waitFor("renamed") { app.ws.activeProject.value.let { it?.name == "Quarry North" && it.pointPrefix == "Q" } }
        app.shown("Quarry North")

        app.click("Road")
        app.click("Archive")
        app.waitFor("Road archived") { app.ws.archivedProjects.value.map { it.project.name } == listOf("Road") }
        app.click("Show archived (1)")
        app.shown("Restore")
        // Archiving the open project closes it.
        app.click("Quarry North")
        app.click("Archive")
        app.waitFor("project closed") { app.ws.activeProject.value == null }
        assertNull(app.ws.activeProject.value)
        app.tab("Home")
        app.shown("No project open")
    }
}
