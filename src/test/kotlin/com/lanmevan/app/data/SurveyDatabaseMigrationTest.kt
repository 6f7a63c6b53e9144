/*
 * Builds a version 1 survey database by hand with raw SQLite, gives it one row per table, then
 * opens it through SurveyDatabase.get so the registered migrations run on it. The DAOs then show
 * that old values kept their columns and that columns added later hold their defaults. They also
 * show that the seed coordinate system row was rewritten while the edited row was left alone, and
 * that tables added on the way answer queries. The raw handle must be closed, which the use block
 * does, before SurveyDatabase.get opens the same file. Deleting the file first keeps an earlier
 * run's database from being reused.
 */
package com.lanmevan.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.data.db.SurveyDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A version 1 database file opened by SurveyDatabase.get runs Migrations.ALL up to version 8. */
@RunWith(RobolectricTestRunner::class)
class SurveyDatabaseMigrationTest {
    /**
     * Robolectric supplies the application context, so getDatabasePath resolves inside its file
     * sandbox rather than on a device.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun versionOneFileUpgradesToEightKeepingRows() = runBlocking {
        // Uses the same file name that SurveyDatabase.get opens, so the hand-built file is the one
        // that gets migrated.
        val file = context.getDatabasePath(SurveyDatabase.NAME)
        // SQLite does not create missing parent directories, so the databases directory has to
        // exist before openOrCreateDatabase.
        file.parentFile?.mkdirs()
        // Removes any file left by an earlier run, so the schema below is created from nothing and
        // the starting version is exactly 1.
        file.delete()
        // Opened with plain SQLiteDatabase rather than through SurveyDatabase, so the file holds
        // only V1_SCHEMA and the rows inserted here.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            V1_SCHEMA.forEach(old::execSQL)
            // A LandStar seed row with the mistyped tz that 4 -> 5 repairs, and one the user edited.
            old.execSQL(CS_INSERT, arrayOf<Any>(1, "LandStar", 180.4722, -133.2105))
            // Differs from the seed row in name and txM. The assertions on id 2 show the migration
            // leaves such a row as it was.
            old.execSQL(CS_INSERT, arrayOf<Any>(2, "Edited", 180.5, -133.2105))
            // Values are positional, so their order must match the projects columns in V1_SCHEMA:
            // coordinate system 1, nextPointNumber 3, createdAt 10, modifiedAt 20, lastOpenedAt
            // NULL, archived 0.
            old.execSQL("INSERT INTO projects VALUES (1, 'Old site', 'Ann', 1, 'PT', 3, 10, 20, NULL, 0)")
            // Positional as well; projectY 718000.25 and the notes value 'kerb' are read back
            // later to prove each value stayed in its own column.
            old.execSQL(
                "INSERT INTO survey_points VALUES (1, 1, 'PT001', 30, 'Ann', 'RTK_FIXED', 18, 0.8, 1.2, 1.0, NULL, " +
                    "6.5, 3.4, 60.0, 500100.5, 718000.25, 60.0, 1, 1, 'PASS', '', 'kerb', 1, NULL, 5.0, NULL, 0)",
            )
            // Keyed by projectId 1; minSatellites 7 is checked after the upgrade.
            old.execSQL("INSERT INTO survey_settings VALUES (1, 'RTK_FIXED', 7, 2.0, 5.0, 1, NULL, 1)")
            // Single settings row with id 1 and lastProjectId 1.
            old.execSQL("INSERT INTO app_settings VALUES (1, 0, 1, 1, NULL)")
            // Sets SQLite's user_version, which Room reads as the starting version when it picks
            // the migrations to run.
            old.version = 1
        }

        // Opening runs the migrations; everything below reads the upgraded file through the DAOs
        // only.
        val db = SurveyDatabase.get(context)
        val point = db.points().get(1)!!
        assertEquals("PT001", point.name)
        assertEquals(718000.25, point.projectY, 0.0)
        assertEquals("kerb", point.notes)
        // instrumentHeightM has no version 1 column, so an upgraded point reads it as null.
        assertNull(point.instrumentHeightM)
        assertEquals("Old site", db.projects().get(1)?.name)
        // A count of 1 shows the summary query links the migrated point to its migrated project.
        assertEquals(1, db.projects().observeSummaries(false).first().single().pointCount)

        // lastProjectId comes from the old row. The unit, beep thresholds and beep flag did not
        // exist in version 1 and show the values the migrations fill in.
        val app = db.settings().getApp()!!
        assertEquals(1L, app.lastProjectId)
        assertEquals("METERS", app.cogoDistanceUnit)
        assertEquals("20,10,5,2,1", app.stakeoutBeepThresholds)
        assertTrue(app.stakeoutBeepEnabled)
        // checkHorizontalTolM is added on the way and reads 0.02, while minSatellites 7 is carried
        // over.
        val qc = db.settings().getSurvey(1)!!
        assertEquals(7, qc.minSatellites)
        assertEquals(0.02, qc.checkHorizontalTolM, 0.0)

        // The seed row gets COORDINATE_FRAME, tzM goes from -133.2105 to -113.2105, and version
        // goes from 1 to 2.
        val seed = db.coordinateSystems().get(1)!!
        assertEquals("COORDINATE_FRAME", seed.rotationConvention)
        assertEquals(-113.2105, seed.tzM, 0.0)
        assertEquals(2, seed.version)
        // The edited row keeps POSITION_VECTOR and version 1.
        val edited = db.coordinateSystems().get(2)!!
        assertEquals("POSITION_VECTOR", edited.rotationConvention)
        assertEquals(1, edited.version)

        // The tables added on the way are usable.
        assertTrue(db.stakeout().targetsFor(1).isEmpty())
        assertTrue(db.pointChecks().observe(1).first().isEmpty())
        assertTrue(db.cad().observeRecent().first().isEmpty())
    }

    private companion object {
        /**
         * Four placeholders, in order id, name, txM and tzM; every other column is fixed,
         * including version 1, POSITION_VECTOR and createdAt and updatedAt 1.
         */
        const val CS_INSERT = "INSERT INTO coordinate_systems VALUES (?, ?, 1, 'Clarke 1880 (RGS)', 6378249.145, 293.465, " +
            "'TM', 31, 1, 3.0, 0.0, 0.9996, 500000.0, 0.0, 0.0, 0.0, 'SEVEN', 'WGS84_TO_LOCAL', ?, 98.2142, ?, " +
            "-4.944062, -0.021137, -0.466633, -13.962795346535, 'POSITION_VECTOR', 'NONE', 0.0, 0.0, 'NONE', 0.0, 1, 1)"

        /** The version 1 tables: those of version 8 before the columns and tables later steps add. */
        val V1_SCHEMA = listOf(
            "CREATE TABLE `coordinate_systems` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `version` INTEGER NOT NULL, `ellipsoidName` TEXT NOT NULL, `semiMajorM` REAL NOT NULL, `invFlattening` REAL NOT NULL, `projectionType` TEXT NOT NULL, `utmZone` INTEGER NOT NULL, `utmNorth` INTEGER NOT NULL, `centralMeridianDeg` REAL NOT NULL, `originLatitudeDeg` REAL NOT NULL, `scaleFactor` REAL NOT NULL, `falseEasting` REAL NOT NULL, `falseNorthing` REAL NOT NULL, `averageLatitudeDeg` REAL NOT NULL, `projectionHeightM` REAL NOT NULL, `datumType` TEXT NOT NULL, `datumDirection` TEXT NOT NULL, `txM` REAL NOT NULL, `tyM` REAL NOT NULL, `tzM` REAL NOT NULL, `rxArcSec` REAL NOT NULL, `ryArcSec` REAL NOT NULL, `rzArcSec` REAL NOT NULL, `scalePpm` REAL NOT NULL, `rotationConvention` TEXT NOT NULL, `hAdjType` TEXT NOT NULL, `hAdjEasting` REAL NOT NULL, `hAdjNorthing` REAL NOT NULL, `vAdjType` TEXT NOT NULL, `vAdjDz` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
            "CREATE TABLE `projects` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `operator` TEXT NOT NULL, `coordinateSystemId` INTEGER NOT NULL, `pointPrefix` TEXT NOT NULL, `nextPointNumber` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `modifiedAt` INTEGER NOT NULL, `lastOpenedAt` INTEGER, `archived` INTEGER NOT NULL, FOREIGN KEY(`coordinateSystemId`) REFERENCES `coordinate_systems`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )",
            "CREATE INDEX `index_projects_coordinateSystemId` ON `projects` (`coordinateSystemId`)",
            "CREATE TABLE `survey_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `operator` TEXT NOT NULL, `solution` TEXT NOT NULL, `satellites` INTEGER NOT NULL, `hdop` REAL, `vdop` REAL, `correctionAgeSec` REAL, `referenceStationId` TEXT, `rawLatitude` REAL NOT NULL, `rawLongitude` REAL NOT NULL, `rawEllipsoidalHeight` REAL NOT NULL, `projectX` REAL NOT NULL, `projectY` REAL NOT NULL, `projectElevation` REAL NOT NULL, `coordinateSystemId` INTEGER NOT NULL, `coordinateSystemVersion` INTEGER NOT NULL, `qcResult` TEXT NOT NULL, `qcMessage` TEXT NOT NULL, `notes` TEXT NOT NULL, `epochCount` INTEGER NOT NULL, `spreadM` REAL, `observationSeconds` REAL NOT NULL, `rawGga` TEXT, `reobservedCount` INTEGER NOT NULL, FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_survey_points_projectId` ON `survey_points` (`projectId`)",
            "CREATE UNIQUE INDEX `index_survey_points_projectId_name` ON `survey_points` (`projectId`, `name`)",
            "CREATE TABLE `cors_profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `mountpoint` TEXT NOT NULL, `username` TEXT NOT NULL, `passwordEnc` TEXT NOT NULL, `sendGga` INTEGER NOT NULL, `autoConnect` INTEGER NOT NULL, `lastUsedAt` INTEGER, `createdAt` INTEGER NOT NULL)",
            "CREATE TABLE `survey_settings` (`projectId` INTEGER NOT NULL, `minSolution` TEXT NOT NULL, `minSatellites` INTEGER NOT NULL, `maxHdop` REAL NOT NULL, `maxCorrectionAgeSec` REAL NOT NULL, `minObservationSec` INTEGER NOT NULL, `stabilityToleranceM` REAL, `blockOnFail` INTEGER NOT NULL, PRIMARY KEY(`projectId`), FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE TABLE `app_settings` (`id` INTEGER NOT NULL, `voiceEnabled` INTEGER NOT NULL, `autoConnectLastCors` INTEGER NOT NULL, `lastProjectId` INTEGER, `lastCorsProfileId` INTEGER, PRIMARY KEY(`id`))",
        )
    }
}
