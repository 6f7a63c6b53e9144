package com.lanmevan.app.jobs

import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.lanmevan.app.MainActivity
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.testing.TestApplication
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID

/**
 * Account and cloud sync from Tools on the Firebase stand-in: sign up, sign out, password
 * reset, sign in; the open project and a CORS profile reach the stand-in's store, and a change
 * made there comes back with SYNC NOW; after the app's data is wiped, signing in brings the project back.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = MainActivityRig()

    /** The app starts the stand-in from its shipped configuration; nobody is signed in at first. */
    @get:Rule val rules = app.rules

    @Test fun signUpOutResetInAndSyncBothWays() {
        val email = "ann-${UUID.randomUUID()}@example.org"
        app.openProject("Parcel 9")
        assertNull(runBlocking { app.ws.saveCorsProfile(null, "Base", "caster.example.org", 2101, "MP1", "rover", "pw", true, false) })
        app.tab("Tools")
        app.click("Account & cloud sync")
        app.shown("Signed out")

        app.type("Email", email)
        app.type("Password", "correct horse")
        app.click("SIGN UP")
        app.shown("SIGN OUT")
        app.shown(email)
        app.shown("Idle")
        val uid = app.ws.corsAccount.value!!.uid
        val user = FirebaseFirestore.getInstance().collection("users").document(uid)
        val project = runBlocking { user.collection("projects").get().await() }.documents.single()
        assertEquals("Parcel 9", project.get("name"))
        app.waitFor("CORS profile in the cloud") {
            runBlocking { user.collection("corsProfiles").get().await() }.documents.singleOrNull()?.get("host") == "caster.example.org"
        }

        app.click("SIGN OUT")
        app.shown("Signed out")
        app.type("Email", email)
        app.click("Forgot password? Send a reset email")
        app.shown("A password reset email was sent to $email.")
        app.type("Password", "wrong horse")
        app.click("SIGN IN", 1) // 0 is the section header
        app.shown("password is invalid")
        app.type("Password", "correct horse")
        app.click("SIGN IN", 1) // 0 is the section header
        app.shown("SIGN OUT")
        app.shown("Idle")

        // Another device renames the project in the cloud; SYNC NOW brings it back.
        @Suppress("UNCHECKED_CAST")
        val fields = project.get("project") as Map<String, Any?>
        runBlocking {
            project.reference.set(mapOf("revision" to 2L, "project" to fields + ("name" to "Parcel 9B")), SetOptions.merge()).await()
        }
        app.click("SYNC NOW")
        app.waitFor("cloud name back") { app.ws.activeProject.value?.name == "Parcel 9B" }
        app.shown("Idle")

        // The app's data wiped (a new phone): signing in again brings the project back from the cloud.
        app.click("SIGN OUT")
        app.shown("Signed out")
        app.compose.activityRule.scenario.close()
        val context = ApplicationProvider.getApplicationContext<Application>()
        TestApplication.dropSingletons()
        context.deleteDatabase(SurveyDatabase.NAME)
        context.filesDir.deleteRecursively()
        File(context.dataDir, "shared_prefs").list().orEmpty()
            .forEach { context.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit() }
        ActivityScenario.launch(MainActivity::class.java).use { phone ->
            app.shown("Tools")
            app.tab("Tools")
            app.click("Account & cloud sync")
            app.type("Email", email)
            app.type("Password", "correct horse")
            app.click("SIGN IN", 1)
            app.shown("Idle")
            phone.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            app.tab("Projects")
            app.shown("Parcel 9B")
        }
    }
}
