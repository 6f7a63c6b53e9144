/*
 * Exercises account handling and cloud sync against Firebase Auth and Firestore. The first test
 * signs up, checks that a wrong password is refused, and then builds the view models as the app
 * does. While signed out it saves a system, a project and a CORS profile, then signs in through
 * the workspace and reads the uploaded documents under users/{uid}. It then edits those documents
 * remotely and pulls the edits back. The second test drives CloudServices directly over an
 * in-memory Room database and shows that edits on both sides become a conflict until one copy is
 * kept.
 */
package com.lanmevan.app.cloud

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.WorkspaceViewModelFactory
import com.lanmevan.app.data.db.CoordinateSystemEntity
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.ProjectionDef
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Account sign-up / sign-in on the Firebase stand-in, then project and CORS-profile sync through
 * CloudServices / SyncEngine / CorsProfileSync over a real Room database: as WorkspaceViewModel wires
 * them, and directly for the conflict rule.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {

    private lateinit var app: Application
    private lateinit var db: SurveyDatabase
    /**
     * SupervisorJob keeps one failed async from cancelling the rest, and tearDown cancels the
     * scope so no work outlives the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A fixed instant for created, modified and updated times, so the timestamps in assertions are
     * known.
     */
    private val now = 1_700_000_000_000L

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        FirebaseApp.initializeApp(app) // the shipped placeholder configuration, served by the stand-in
        // Each test starts with no signed-in user.
        FirebaseAuth.getInstance().signOut()
        // In-memory, so it starts empty each test. It is used by localProject and the conflict
        // test.
        db = Room.inMemoryDatabaseBuilder(app, SurveyDatabase::class.java).build()
    }

    @After
    fun tearDown() {
        scope.cancel()
        db.close()
    }

    /**
     * Inserts a UTM 35N system, then a project that references the system's generated id, and
     * returns the project id.
     */
    private fun localProject(name: String): Long = runBlocking {
        val crsId = db.coordinateSystems().insert(CoordinateSystemEntity(name = "UTM 35N", ellipsoidName = "WGS84",
            semiMajorM = 6378137.0, invFlattening = 298.257223563, projectionType = "UTM", utmZone = 35,
            createdAt = now, updatedAt = now))
        db.projects().insert(ProjectEntity(name = name, operator = "Ada", coordinateSystemId = crsId,
            createdAt = now, modifiedAt = now))
    }

    /**
     * Waits at most 30 s for the first status that is neither signed out nor syncing, so a
     * finished sync is seen whatever its outcome. A timeout throws from withTimeout.
     */
    private suspend fun SyncEngine.settled(): SyncStatus = withTimeout(30_000) {
        status.first { it.state != SyncStatus.State.SIGNED_OUT && it.state != SyncStatus.State.SYNCING }
    }

    private fun userDoc(uid: String): DocumentReference =
        FirebaseFirestore.getInstance().collection("users").document(uid)

    @Test
    fun signUpSignInSyncsProjectAndCorsProfileBothWaysThroughTheWorkspace() {
        // A random address per run, so sign-up never meets an account left by an earlier run.
        val email = "surveyor-${UUID.randomUUID()}@example.org"
        // Sign up signs in; after signing out a wrong password is refused.
        val account = FirebaseCloudAuth(app)
        assertTrue(account.configured)
        runBlocking { account.signUp(email, "correct horse") }
        val uid = checkNotNull(account.user.value).uid
        account.signOut()
        assertEquals(null, account.user.value)
        try {
            // fail throws an AssertionError, which this catch does not take, so an accepted wrong
            // password still fails the test.
            runBlocking { account.signIn(email, "wrong horse") }; fail("wrong password accepted")
        } catch (e: FirebaseAuthException) {
            assertEquals("ERROR_WRONG_PASSWORD", e.errorCode)
        }

        // The app's own wiring: WorkspaceViewModel builds CloudServices, CorsRepository and CorsProfileSync.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val store = ViewModelStore()
        try {
            val engine = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[SurveyViewModel::class.java]
            val ws = ViewModelProvider(store, WorkspaceViewModelFactory(app, engine))[WorkspaceViewModel::class.java]
            var csId = 0L
            ws.saveCoordinateSystem(CoordinateSystemDef(name = "UTM 35N", ellipsoid = Ellipsoid.WGS84,
                projection = ProjectionDef.Utm(35))) { csId = it }
            waitFor("system saved") { csId != 0L }
            var projectId = 0L
            ws.saveProject(null, "Parcel 12", "Ada", csId) { projectId = it }
            waitFor("project saved") { projectId != 0L }
            // The test expects null from a successful save. It runs on a worker so the main looper
            // keeps turning for the view models.
            assertEquals(null, onWorker {
                ws.saveCorsProfile(null, "Base", "caster.example.org", 2101, "MP1", "rover", "s3cret", true, false)
            })
            // Nothing has synced yet: the project and profile exist only locally while signed out.
            assertEquals(SyncStatus.State.SIGNED_OUT, ws.cloud.sync.status.value.state)

            // Sign-in also expects null, and afterwards the CORS account carries the uid created
            // by sign-up.
            assertEquals(null, onWorker { ws.signIn(email, "correct horse") })
            assertEquals(uid, ws.corsAccount.value?.uid)

            // Signing in started both syncs against the stand-in's store.
            waitFor("project sync") { ws.cloud.sync.status.value.state !in setOf(SyncStatus.State.SIGNED_OUT, SyncStatus.State.SYNCING) }
            ws.cloud.sync.status.value.let { assertEquals(it.message, SyncStatus.State.IDLE, it.state) }
            // The project document has the name and revision at top level and the coordinate
            // system as a nested map. Revision 1 marks the first upload.
            val remoteProject = onWorker { userDoc(uid).collection("projects").get().await() }.documents.single()
            assertEquals("Parcel 12", remoteProject.get("name"))
            assertEquals(1L, remoteProject.get("revision"))
            assertEquals("UTM 35N", (remoteProject.get("coordinateSystem") as Map<*, *>)["name"])

            waitFor("CORS sync") { ws.corsSync.status.value.startsWith("CORS profile details synchronized") }
            val profiles = userDoc(uid).collection("corsProfiles")
            val remoteProfile = onWorker { profiles.get().await() }.documents.single()
            assertEquals("caster.example.org", remoteProfile.get("host"))
            assertEquals(1L, remoteProfile.get("revision"))
            // Passwords never leave the device.
            assertFalse(remoteProfile.data!!.keys.any { it.contains("password", ignoreCase = true) })

            // Another device changes both in the cloud; the changes come back here.
            onWorker {
                // The profile is rewritten with a new host and revision 2, above the local 1, so
                // syncOnce takes the cloud copy.
                profiles.document(remoteProfile.id).set(remoteProfile.data!! + mapOf("host" to "caster2.example.org",
                    "revision" to 2L, "updatedAt" to now)).await()
                ws.corsSync.syncOnce(uid)
                val profile = ws.corsRepo.observeAll().first().single()
                assertEquals("caster2.example.org", profile.host)
                // The caster changed, so the password stored for the old one is not reused.
                assertEquals("", profile.passwordEnc)

                @Suppress("UNCHECKED_CAST")
                val project = remoteProject.get("project") as Map<String, Any?>
                // Only revision and the nested project map change, merged into the document. The
                // top-level name stays Parcel 12, so the local rename to Parcel 12B shows that the
                // pull reads the nested map.
                remoteProject.reference.set(mapOf("revision" to 2L, "project" to project + ("name" to "Parcel 12B")),
                    SetOptions.merge()).await()
                assertEquals(SyncStatus.State.IDLE, ws.cloud.sync.syncNow().state)
                assertEquals("Parcel 12B", ws.projectsRepo.get(projectId)?.name)
            }
        } finally {
            store.clear()
        }
    }

    /** Runs [block] off the main thread while the main looper keeps turning (the view models use it). */
    private fun <T> onWorker(block: suspend CoroutineScope.() -> T): T {
        // The block runs on the IO scope while waitFor turns the main looper. await then returns
        // the block's value or rethrows its exception.
        val work = scope.async(block = block)
        waitFor("background work") { work.isCompleted }
        return runBlocking { work.await() }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            // Each pass advances the main looper by 50 ms so posted work runs, then sleeps 10 ms
            // of real time for the IO threads. The wait gives up after 30 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun changesOnBothSidesBecomeAConflictUntilTheUserKeepsOneCopy() = runBlocking {
        val projectId = localProject("Road A")
        val cloud = CloudServices(app, scope, db)
        cloud.auth.signUp("conflict-${UUID.randomUUID()}@example.org", "correct horse")
        val uid = checkNotNull(cloud.auth.user.value).uid
        // Sign-up starts the first sync, which uploads the one local project. IDLE means it
        // finished without a conflict.
        assertEquals(SyncStatus.State.IDLE, cloud.sync.settled().state)
        val remote = userDoc(uid).collection("projects").get().await().documents.single()

        @Suppress("UNCHECKED_CAST")
        val cloudProject = remote.get("project") as Map<String, Any?>
        // Acts as another device: revision 2 and a renamed nested project, merged in so updatedAt
        // keeps the value read above, which the conflict reports.
        remote.reference.set(mapOf("revision" to 2L, "updatedByDevice" to "tablet",
            "project" to cloudProject + ("name" to "Road A (tablet)")), SetOptions.merge()).await()
        val local = db.projects().get(projectId)!!
        // A local edit after the upload, so both sides have changed since revision 1.
        db.projects().update(local.copy(name = "Road A (phone)", modifiedAt = now + 1))

        val conflicted = cloud.sync.syncNow()
        assertEquals(SyncStatus.State.CONFLICT, conflicted.state)
        // The conflict pairs the local project and its local name with the cloud revision, device
        // and update time it would overwrite.
        assertEquals(listOf(SyncConflict(projectId, "Road A (phone)", 2L, "tablet", remote.get("updatedAt") as Long)),
            conflicted.conflicts)

        // Keeping this phone's copy writes it over the cloud revision it saw.
        assertEquals(SyncStatus.State.IDLE, cloud.sync.keepThisPhone(projectId).state)
        val kept = remote.reference.get().await()
        assertEquals("Road A (phone)", kept.get("name"))
        // The kept copy goes up as revision 3, one past the cloud revision 2 it replaced.
        assertEquals(3L, kept.get("revision"))
    }
}
