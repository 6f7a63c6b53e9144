package com.lanmevan.app.cloud

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.lanmevan.app.data.db.CoordinateSystemEntity
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.data.repo.CorsLedger
import com.lanmevan.app.data.repo.CorsRepository
import com.lanmevan.app.data.repo.KeystoreSecretStore
import com.lanmevan.app.testing.AndroidKeyStoreStandIn
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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

/**
 * Account sign-up / sign-in on the Firebase stand-in, then project and CORS-profile sync through
 * CloudServices / SyncEngine / CorsProfileSync over a real Room database, wired as cloud-api.md says.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {

    private lateinit var app: Application
    private lateinit var db: SurveyDatabase
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val now = 1_700_000_000_000L

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        app = ApplicationProvider.getApplicationContext()
        // No google-services values here: the stand-in runs once a FirebaseApp exists for a local project.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setProjectId("lanmevan-local")
                .setApplicationId("1:0:android:0").setApiKey("local").build())
        }
        FirebaseAuth.getInstance().signOut()
        db = Room.inMemoryDatabaseBuilder(app, SurveyDatabase::class.java).build()
    }

    @After
    fun tearDown() {
        scope.cancel()
        db.close()
    }

    private class Wiring(val cloud: CloudServices, val corsRepo: CorsRepository, val corsSync: CorsProfileSync)

    private fun wire(): Wiring {
        val cloud = CloudServices(app, scope, db)
        val corsRepo = CorsRepository(db, KeystoreSecretStore(),
            ledger = CorsLedger(File(app.filesDir, "cloud/cors-ledger.json")), auth = cloud.auth)
        val corsSync = CorsProfileSync(cloud.auth, corsRepo)
        corsSync.start(scope)
        return Wiring(cloud, corsRepo, corsSync)
    }

    private fun localProject(name: String): Long = runBlocking {
        val crsId = db.coordinateSystems().insert(CoordinateSystemEntity(name = "UTM 35N", ellipsoidName = "WGS84",
            semiMajorM = 6378137.0, invFlattening = 298.257223563, projectionType = "UTM", utmZone = 35,
            createdAt = now, updatedAt = now))
        db.projects().insert(ProjectEntity(name = name, operator = "Ada", coordinateSystemId = crsId,
            createdAt = now, modifiedAt = now))
    }

    private suspend fun SyncEngine.settled(): SyncStatus = withTimeout(30_000) {
        status.first { it.state != SyncStatus.State.SIGNED_OUT && it.state != SyncStatus.State.SYNCING }
    }

    private fun userDoc(uid: String): DocumentReference =
        FirebaseFirestore.getInstance().collection("users").document(uid)

    @Test
    fun signUpSignInSyncsProjectAndCorsProfileBothWays() = runBlocking {
        val email = "surveyor-${UUID.randomUUID()}@example.org"
        // Sign up signs in; after signing out a wrong password is refused.
        val account = FirebaseCloudAuth(app)
        assertTrue(account.configured)
        account.signUp(email, "correct horse")
        val uid = checkNotNull(account.user.value).uid
        account.signOut()
        assertEquals(null, account.user.value)
        try {
            account.signIn(email, "wrong horse"); fail("wrong password accepted")
        } catch (e: FirebaseAuthException) {
            assertEquals("ERROR_WRONG_PASSWORD", e.errorCode)
        }

        val projectId = localProject("Parcel 12")
        val w = wire()
        assertEquals(SyncStatus.State.SIGNED_OUT, w.cloud.sync.status.value.state)
        val profileId = w.corsRepo.save(0, "Base", "caster.example.org", 2101, "MP1", "rover", "s3cret",
            sendGga = true, autoConnect = false)
        w.cloud.auth.signIn(email, "correct horse")
        assertEquals(uid, w.cloud.auth.user.value?.uid)

        // Signing in started both syncs against the stand-in's store.
        val synced = w.cloud.sync.settled()
        assertEquals(synced.message, SyncStatus.State.IDLE, synced.state)
        val remoteProject = userDoc(uid).collection("projects").get().await().documents.single()
        assertEquals("Parcel 12", remoteProject.get("name"))
        assertEquals(1L, remoteProject.get("revision"))
        assertEquals("UTM 35N", (remoteProject.get("coordinateSystem") as Map<*, *>)["name"])

        withTimeout(30_000) { w.corsSync.status.first { it.startsWith("CORS profile details synchronized") } }
        val profiles = userDoc(uid).collection("corsProfiles")
        val remoteProfile = profiles.get().await().documents.single()
        assertEquals("caster.example.org", remoteProfile.get("host"))
        assertEquals(1L, remoteProfile.get("revision"))
        // Passwords never leave the device.
        assertFalse(remoteProfile.data!!.keys.any { it.contains("password", ignoreCase = true) })

        // Another device changes both in the cloud; the changes come back here.
        profiles.document(remoteProfile.id).set(remoteProfile.data!! + mapOf("host" to "caster2.example.org",
            "revision" to 2L, "updatedAt" to now)).await()
        w.corsSync.syncOnce(uid)
        val profile = checkNotNull(w.corsRepo.get(profileId))
        assertEquals("caster2.example.org", profile.host)
        // The caster changed, so the password stored for the old one is not reused.
        assertEquals("", profile.passwordEnc)

        @Suppress("UNCHECKED_CAST")
        val project = remoteProject.get("project") as Map<String, Any?>
        userDoc(uid).collection("projects").document(remoteProject.id)
            .set(mapOf("revision" to 2L, "project" to project + ("name" to "Parcel 12B")), SetOptions.merge()).await()
        assertEquals(SyncStatus.State.IDLE, w.cloud.sync.syncNow().state)
        assertEquals("Parcel 12B", db.projects().get(projectId)?.name)
    }

    @Test
    fun changesOnBothSidesBecomeAConflictUntilTheUserKeepsOneCopy() = runBlocking {
        val projectId = localProject("Road A")
        val w = wire()
        w.cloud.auth.signUp("conflict-${UUID.randomUUID()}@example.org", "correct horse")
        val uid = checkNotNull(w.cloud.auth.user.value).uid
        assertEquals(SyncStatus.State.IDLE, w.cloud.sync.settled().state)
        val remote = userDoc(uid).collection("projects").get().await().documents.single()

        @Suppress("UNCHECKED_CAST")
        val cloudProject = remote.get("project") as Map<String, Any?>
        remote.reference.set(mapOf("revision" to 2L, "updatedByDevice" to "tablet",
            "project" to cloudProject + ("name" to "Road A (tablet)")), SetOptions.merge()).await()
        val local = db.projects().get(projectId)!!
        db.projects().update(local.copy(name = "Road A (phone)", modifiedAt = now + 1))

        val conflicted = w.cloud.sync.syncNow()
        assertEquals(SyncStatus.State.CONFLICT, conflicted.state)
        assertEquals(listOf(SyncConflict(projectId, "Road A (phone)", 2L, "tablet", remote.get("updatedAt") as Long)),
            conflicted.conflicts)

        // Keeping this phone's copy writes it over the cloud revision it saw.
        assertEquals(SyncStatus.State.IDLE, w.cloud.sync.keepThisPhone(projectId).state)
        val kept = remote.reference.get().await()
        assertEquals("Road A (phone)", kept.get("name"))
        assertEquals(3L, kept.get("revision"))
    }
}
