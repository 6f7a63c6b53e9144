/*
 * Runs the data layer against the database that SurveyDatabase.get opens, using repositories with
 * fixed clocks so stored times are known. The main test creates a project, adds points, sets QC,
 * stakes a target, and records a COGO result and a point check. It then deletes the project and
 * checks that the project's rows go with it. The other tests cover CORS password encryption, the
 * recent CAD file list, and refusing to delete a coordinate system in use. The helpers fix every
 * survey value except names, ids and coordinates.
 */
package com.lanmevan.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.data.db.CadRecentEntity
import com.lanmevan.app.data.db.PointCheckEntity
import com.lanmevan.app.data.db.StakeoutResultEntity
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.data.repo.CogoRepository
import com.lanmevan.app.data.repo.CoordinateSystemRepository
import com.lanmevan.app.data.repo.CorsLedger
import com.lanmevan.app.data.repo.CorsRepository
import com.lanmevan.app.data.repo.KeystoreSecretStore
import com.lanmevan.app.data.repo.PointCheckRepository
import com.lanmevan.app.data.repo.PointRepository
import com.lanmevan.app.data.repo.ProjectRepository
import com.lanmevan.app.data.repo.SettingsRepository
import com.lanmevan.app.data.repo.StakeoutRepository
import com.lanmevan.app.data.repo.state
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import com.lanmevan.app.domain.stakeout.StakeoutState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The data jobs through the database SurveyDatabase.get opens (the given SurveyDatabase_Impl with
 * its DAO implementations) and the repositories the workspace uses.
 */
@RunWith(RobolectricTestRunner::class)
class SurveyDatabaseJobsTest {
    private lateinit var db: SurveyDatabase

    @Before
    fun setUp() {
        db = SurveyDatabase.get(ApplicationProvider.getApplicationContext<Context>())
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun projectPointsStakeoutCogoChecksAndSettingsRoundTrip() = runBlocking {
        val csId = CoordinateSystemRepository(db).save(CoordinateTransformer.wgs84Utm("UTM 31N", 3.0, true))
        val projects = ProjectRepository(db, clock = { 1_000L })
        val projectId = projects.create("Site A", "Ann", csId, prefix = "BM")
        val points = PointRepository(db, clock = { 2_000L })
        // add passes the generated name to the builder, so each point gets the project's prefix
        // and the next number.
        val p1 = points.add(projectId) { name -> point(projectId, name, 500_000.0, 1_000.0) }
        val p2 = points.add(projectId) { name -> point(projectId, name, 500_010.0, 1_000.0) }
        // Numbers are zero-padded to three digits after the prefix.
        assertEquals(listOf("BM001", "BM002"), listOf(p1.name, p2.name))

        val summary = projects.observeSummaries().first().single()
        assertEquals(2, summary.pointCount)
        assertEquals("UTM 31N", summary.coordinateSystemName)
        // Two points used numbers 1 and 2, so the next number is 3.
        assertEquals(3, summary.project.nextPointNumber)
        // The modified time is 2 000, from the point repository's clock, so adding a point also
        // updates the project.
        assertEquals(2_000L, summary.project.modifiedAt)

        // Per-project QC starts from the defaults create() stored and keeps its check tolerance.
        val settings = SettingsRepository(db)
        // Reads the current QC settings and writes back a copy with only the satellite minimum
        // changed.
        settings.saveQc(projectId, settings.qc(projectId).copy(minSatellites = 9))
        assertEquals(9, settings.observeQc(projectId).first().minSatellites)
        assertEquals(0.02, settings.observeCheckTolerance(projectId).first().horizontalM, 1e-12)
        settings.updateApp { it.copy(lastProjectId = projectId) }
        assertEquals(projectId, settings.observeApp().first().lastProjectId)

        val stakeout = StakeoutRepository(db, clock = { 3_000L })
        val targetId = stakeout.addTargetFromPoint(projectId, p2.id)
        // A second call for the same point returns the existing target instead of adding another.
        assertEquals(targetId, stakeout.addTargetFromPoint(projectId, p2.id))
        assertEquals(StakeoutState.NOT_STAKED, stakeout.observeTargets(projectId).first().single().state)
        stakeout.addResult(result(projectId, targetId, qc = "PASS", within = true, at = 4_000L))
        val staked = stakeout.observeTargets(projectId).first().single()
        assertEquals(1, staked.attempts)
        // The last-staked time comes from the result's timestamp (4 000), not from the repository
        // clock (3 000).
        assertEquals(4_000L, staked.lastStakedAt)
        assertEquals(StakeoutState.STAKED, staked.state)
        // The target keeps the point's coordinates: p2 was added at easting 500 010.
        assertEquals(500_010.0, staked.target.easting, 0.0)

        val cogo = CogoRepository(db, clock = { 5_000L })
        // A NaN result easting is stored as null, as the assertion below shows.
        val historyId = cogo.record(projectId, CogoKind.values().first(), "Inverse", "10.000 m", "A, B", resultE = Double.NaN)
        cogo.markSaved(historyId, p1.id)
        val history = cogo.observeHistory(projectId).first().single()
        assertEquals(p1.id, history.savedPointId)
        assertNull(history.resultE)
        // The suggestion follows the project's next point number, 3.
        assertEquals("BM003", cogo.suggestPointName(projectId, prefix = "BM"))

        val checks = PointCheckRepository(db)
        val checkId = checks.add(check(projectId, p1))
        assertEquals(checkId, checks.observe(projectId).first().single().id)

        // Deleting the project takes its points, targets, results, history and checks with it.
        projects.delete(projectId)
        assertTrue(points.all(projectId).isEmpty())
        assertTrue(stakeout.allResults(projectId).isEmpty())
        assertTrue(cogo.observeHistory(projectId).first().isEmpty())
        assertTrue(checks.observe(projectId).first().isEmpty())
    }

    @Test
    fun corsProfilePasswordIsStoredEncryptedAndReadBack() = runBlocking {
        val repo = CorsRepository(db, KeystoreSecretStore(), clock = { 7_000L }, ledger = CorsLedger())
        val id = repo.save(0L, "Caster", "caster.example", 2101, "/MOUNT", "user", "s3cret, \"x\"", sendGga = true, autoConnect = false)
        val stored = db.corsProfiles().get(id)!!
        // The leading slash of /MOUNT is not stored.
        assertEquals("MOUNT", stored.mountpoint)
        // Only the encrypted form is stored; connectable decrypts it, commas and quotes included.
        assertFalse(stored.passwordEnc.contains("s3cret"))
        assertEquals("s3cret, \"x\"", repo.connectable(id)!!.password)
        assertTrue(repo.observeAll().first().any { it.id == id })
        assertTrue(repo.hasPassword(id))

        // Saving without a new password keeps the stored one; a profile saved with none has none.
        repo.save(id, "Caster 2", "caster.example", 2102, "MOUNT", "user", null, sendGga = false, autoConnect = true)
        assertEquals("s3cret, \"x\"", repo.connectable(id)!!.password)
        // Saved with no password and an empty user: hasPassword is false, and connectable yields
        // an empty password.
        val bare = repo.save(0L, "Open", "open.example", 2101, "M", "", null, sendGga = true, autoConnect = false)
        repo.observeAll().first()
        assertFalse(repo.hasPassword(bare))
        assertEquals("", repo.connectable(bare)!!.password)
    }

    @Test
    fun cadRecentKeepsOneRowPerFileNewestFirst() = runBlocking {
        val cad = db.cad()
        val first = cad.upsert(CadRecentEntity(uri = "content://a.dxf", displayName = "a.dxf", lastOpenedAt = 1L))
        cad.upsert(CadRecentEntity(uri = "content://b.dxf", displayName = "b.dxf", lastOpenedAt = 2L))
        val reopened = cad.byUri("content://a.dxf")!!.copy(lastOpenedAt = 3L, entityCount = 12)
        // Upserting the row already stored for that URI keeps its id and updates the time and
        // entity count.
        assertEquals(first, cad.upsert(reopened))
        val recent = cad.observeRecent().first()
        // Rows are ordered by last opened time, newest first: a at 3 comes ahead of b at 2.
        assertEquals(listOf("a.dxf", "b.dxf"), recent.map { it.displayName })
        assertEquals(12, recent.first().entityCount)
        assertEquals(1, cad.observeRecent(limit = 1).first().size)
        cad.delete(first)
        assertNull(cad.byUri("content://a.dxf"))
    }

    @Test
    fun systemInUseCannotBeDeletedAndSecretsDifferPerEncryption() = runBlocking {
        val systems = CoordinateSystemRepository(db)
        val csId = systems.save(CoordinateTransformer.wgs84Utm("UTM 32N", 9.0, true))
        ProjectRepository(db).create("Site B", "Bo", csId)
        assertEquals(1, systems.projectsUsing(csId))
        // Deleting a system that a project still uses throws, and the row stays.
        assertTrue(runCatching { db.coordinateSystems().delete(db.coordinateSystems().get(csId)!!) }.isFailure)
        assertEquals(csId, db.coordinateSystems().get(csId)?.id)

        val secrets = KeystoreSecretStore("test_alias")
        val a = secrets.encrypt("pw")
        // The same text encrypts differently each time yet still decrypts, and an empty string
        // encrypts to an empty string.
        assertNotEquals(a, secrets.encrypt("pw"))
        assertEquals("pw", secrets.decrypt(a))
        assertEquals("", secrets.encrypt(""))
        // A changed byte fails the GCM tag check instead of decrypting to garbage.
        val bytes = android.util.Base64.decode(a, android.util.Base64.NO_WRAP)
        // Flips the lowest bit of the last decoded byte, then re-encodes with the same NO_WRAP
        // flag.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        assertTrue(runCatching { secrets.decrypt(android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)) }.isFailure)
    }

    /**
     * Every field except project, name and position is fixed. coordinateSystemId is always 1,
     * whatever system the project uses.
     */
    private fun point(projectId: Long, name: String, e: Double, n: Double) = SurveyPointEntity(
        projectId = projectId, name = name, timestamp = 1L, operator = "Ann", solution = "RTK_FIXED",
        satellites = 20, hdop = 0.7, vdop = 1.1, correctionAgeSec = 1.0, referenceStationId = null,
        rawLatitude = 0.009, rawLongitude = 3.0, rawEllipsoidalHeight = 50.0,
        projectX = e, projectY = n, projectElevation = 50.0,
        coordinateSystemId = 1, coordinateSystemVersion = 1, qcResult = "PASS", qcMessage = "",
    )

    /**
     * The target name and coordinates match p2, with a 1 cm easting miss.
     */
    private fun result(projectId: Long, targetId: Long, qc: String, within: Boolean, at: Long) = StakeoutResultEntity(
        projectId = projectId, targetId = targetId, targetName = "BM002", targetE = 500_010.0, targetN = 1_000.0,
        measuredE = 500_010.01, measuredN = 1_000.0, rawLatitude = 0.009, rawLongitude = 3.0,
        rawEllipsoidalHeight = 50.0, deltaE = 0.01, deltaN = 0.0, horizontalErrorM = 0.01, solution = "RTK_FIXED",
        satellites = 20, qcResult = qc, withinTolerance = within, timestamp = at, coordinateSystemId = 1,
        coordinateSystemVersion = 1,
    )

    /**
     * Copies the point's id, name and position, so the horizontal delta is 0 and the vertical
     * delta 0.01 m, within the 0.03 m tolerance.
     */
    private fun check(projectId: Long, p: SurveyPointEntity) = PointCheckEntity(
        projectId = projectId, pointId = p.id, pointName = p.name, timestamp = 6_000L, operator = "Ann",
        originalE = p.projectX, originalN = p.projectY, originalZ = 50.0, checkE = p.projectX, checkN = p.projectY,
        checkZ = 50.01, deltaE = 0.0, deltaN = 0.0, deltaZ = 0.01, horizontalM = 0.0, horizontalTolM = 0.02,
        verticalTolM = 0.03, verdict = "PASS", rawLatitude = 0.009, rawLongitude = 3.0, rawEllipsoidalHeight = 50.0,
        solution = "RTK_FIXED", satellites = 20, hdop = 0.7, vdop = 1.1, correctionAgeSec = 1.0,
        instrumentHeightM = 2.0, epochCount = 5, qcResult = "PASS",
    )
}
