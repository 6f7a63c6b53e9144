/*
 * Upgrades the Room database schema from version 1 to 8, one step per Migration object, each
 * running raw SQL on the SupportSQLiteDatabase it is given. Steps 1→2, 2→3, 3→4 and 7→8 create
 * tables and indices; steps 2→3, 5→6, 6→7 and 7→8 add columns with ALTER TABLE; step 4→5 rewrites
 * rows of coordinate_systems that match fixed parameter values. Room checks the resulting schema
 * against the entity definitions, so table, column, index and foreign-key names, types and
 * nullability here must match them exactly. ALL gathers the steps to register with the database
 * builder.
 */
package com.lanmevan.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.LandStarCrs

object Migrations {

    /** v1 → v2: stakeout tabloları. Yalnız YENİ tablolar eklenir; mevcut
     * şema/veri dokunulmaz. Sıra: tablo → indeks. */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        // Creates stakeout_targets before stakeout_results, because the results table references
        // the targets table.
        override fun migrate(db: SupportSQLiteDatabase) {
            // Depends on the projects table already existing; deleting a project deletes its
            // targets through ON DELETE CASCADE. elevation and sourcePointId are the only nullable
            // columns.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `stakeout_targets` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `projectId` INTEGER NOT NULL,
                    `name` TEXT NOT NULL,
                    `easting` REAL NOT NULL,
                    `northing` REAL NOT NULL,
                    `elevation` REAL,
                    `description` TEXT NOT NULL,
                    `coordinateSystemId` INTEGER NOT NULL,
                    `coordinateSystemVersion` INTEGER NOT NULL,
                    `source` TEXT NOT NULL,
                    `sourcePointId` INTEGER,
                    `createdAt` INTEGER NOT NULL,
                    FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_stakeout_targets_projectId` ON `stakeout_targets` (`projectId`)")
            // Two targets with the same name in one project violate this index and make the insert
            // fail; the same name in different projects is allowed.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_stakeout_targets_projectId_name` ON `stakeout_targets` (`projectId`, `name`)")
            // Target name and coordinates are copied into each result row next to targetId.
            // Deleting a target cascades to its results, and deleting a project removes them both
            // directly and through its targets. withinTolerance holds a boolean as 0 or 1.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `stakeout_results` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `projectId` INTEGER NOT NULL,
                    `targetId` INTEGER NOT NULL,
                    `targetName` TEXT NOT NULL,
                    `targetE` REAL NOT NULL,
                    `targetN` REAL NOT NULL,
                    `targetZ` REAL,
                    `measuredE` REAL NOT NULL,
                    `measuredN` REAL NOT NULL,
                    `measuredZ` REAL,
                    `rawLatitude` REAL NOT NULL,
                    `rawLongitude` REAL NOT NULL,
                    `rawEllipsoidalHeight` REAL NOT NULL,
                    `deltaE` REAL NOT NULL,
                    `deltaN` REAL NOT NULL,
                    `deltaZ` REAL,
                    `horizontalErrorM` REAL NOT NULL,
                    `verticalErrorM` REAL,
                    `error3dM` REAL,
                    `solution` TEXT NOT NULL,
                    `satellites` INTEGER NOT NULL,
                    `hdop` REAL,
                    `vdop` REAL,
                    `pdop` REAL,
                    `correctionAgeSec` REAL,
                    `referenceStationId` TEXT,
                    `qcResult` TEXT NOT NULL,
                    `qcMessage` TEXT NOT NULL,
                    `withinTolerance` INTEGER NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `operator` TEXT NOT NULL,
                    `coordinateSystemId` INTEGER NOT NULL,
                    `coordinateSystemVersion` INTEGER NOT NULL,
                    `notes` TEXT NOT NULL,
                    `rawGga` TEXT,
                    FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                    FOREIGN KEY(`targetId`) REFERENCES `stakeout_targets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_stakeout_results_projectId` ON `stakeout_results` (`projectId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_stakeout_results_targetId` ON `stakeout_results` (`targetId`)")
            // projectId is the whole primary key, so each project has at most one settings row,
            // and the row is removed with its project.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `stakeout_settings` (
                    `projectId` INTEGER PRIMARY KEY NOT NULL,
                    `minSolution` TEXT NOT NULL,
                    `minSatellites` INTEGER NOT NULL,
                    `maxHdop` REAL NOT NULL,
                    `maxCorrectionAgeSec` REAL NOT NULL,
                    `horizontalToleranceM` REAL NOT NULL,
                    `verticalToleranceM` REAL NOT NULL,
                    `checkVertical` INTEGER NOT NULL,
                    FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
            """.trimIndent())        }
    }

    /** v4 → v5: yalnız seed parametreleriyle birebir eşleşen yedi parametreli
     * satırlarda döndürme konvensiyonunu ve tz değerini düzeltir; version+1
     * ile değişikliği bildirir. Kullanıcı tarafından değiştirilmiş satırlara
     * DOKUNULMAZ. */
    val MIGRATION_4_5: Migration = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The 13 placeholders are bound in order from the array below: three for SET
            // (convention name, new tzM, timestamp), then semiMajorM, invFlattening, txM, tyM, the
            // two accepted tzM values, the three rotations and scalePpm. REAL columns are compared
            // for exact equality, so a row differing in any value is left untouched. The timestamp
            // is read once, so every updated row gets the same updatedAt. The new tzM equals the
            // first accepted tzM value, so rows that already hold it also match.
            db.execSQL("""
                UPDATE `coordinate_systems` SET
                    `rotationConvention` = ?, `tzM` = ?, `version` = `version` + 1, `updatedAt` = ?
                WHERE `datumType` = 'SEVEN' AND `datumDirection` = 'WGS84_TO_LOCAL'
                  AND `rotationConvention` = 'POSITION_VECTOR'
                  AND `semiMajorM` = ? AND `invFlattening` = ?
                  AND `centralMeridianDeg` = 3.0 AND `originLatitudeDeg` = 0.0 AND `scaleFactor` = 0.9996
                  AND `falseEasting` = 500000.0 AND `falseNorthing` = 0.0
                  AND ((`projectionType` = 'TM') OR (`projectionType` = 'UTM' AND `utmZone` = 31 AND `utmNorth` = 1))
                  AND `averageLatitudeDeg` = 0.0 AND `projectionHeightM` = 0.0
                  AND `txM` = ? AND `tyM` = ? AND (`tzM` = ? OR `tzM` = ?)
                  AND `rxArcSec` = ? AND `ryArcSec` = ? AND `rzArcSec` = ? AND `scalePpm` = ?
                  AND `hAdjType` = 'NONE' AND `vAdjType` = 'NONE'
            """.trimIndent(), arrayOf(
                LandStarCrs.ROTATION_CONVENTION.name,
                -113.2105,
                System.currentTimeMillis(),
                Ellipsoid.CLARKE_1880_RGS.a, Ellipsoid.CLARKE_1880_RGS.invF,
                180.4722, 98.2142, -113.2105, -133.2105,
                -4.944062, -0.021137, -0.466633, -13.962795346535,
            ))
        }
    }

    /** v5 → v6: app_settings'e varsayılan alet yüksekliği; survey_settings ve
     * survey_points'e nullable [instrumentHeightM] kolonları. */
    val MIGRATION_5_6: Migration = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // SQLite requires a DEFAULT when adding a NOT NULL column, so every existing
            // app_settings row gets 0.0.
            db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `defaultInstrumentHeightM` REAL NOT NULL DEFAULT 0.0")
            // No default, so existing rows get NULL here and in survey_points below.
            db.execSQL("ALTER TABLE `survey_settings` ADD COLUMN `instrumentHeightM` REAL")
            db.execSQL("ALTER TABLE `survey_points` ADD COLUMN `instrumentHeightM` REAL")
        }
    }

    /** v6 → v7: stakeout sesli uyarısı (varsayılan AÇIK) ve virgüllü eşik
     * listesi. */
    val MIGRATION_6_7: Migration = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Boolean stored as INTEGER; existing rows get 1, so the beep is on after upgrade.
            db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `stakeoutBeepEnabled` INTEGER NOT NULL DEFAULT 1")
            // Existing rows get this comma-separated list, with its values in descending order.
            db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `stakeoutBeepThresholds` TEXT NOT NULL DEFAULT '20,10,5,2,1'")
        }
    }

    /** v7 → v8: survey_settings'e kontrol toleransları (varsayılan 2 cm / 3 cm)
     * ve nokta kontrol kayıtları için point_checks tablosu. */
    val MIGRATION_7_8: Migration = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing survey_settings rows get 0.02 here and 0.03 in the next column.
            db.execSQL("ALTER TABLE `survey_settings` ADD COLUMN `checkHorizontalTolM` REAL NOT NULL DEFAULT 0.02")
            db.execSQL("ALTER TABLE `survey_settings` ADD COLUMN `checkVerticalTolM` REAL NOT NULL DEFAULT 0.03")
            // Deleting a project or a survey point cascades to its point_checks rows, even though
            // PointCheckDao offers no delete. The Z, instrument height and epoch count columns are
            // NOT NULL, unlike the nullable Z columns of stakeout_results.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `point_checks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `pointId` INTEGER NOT NULL, `pointName` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `operator` TEXT NOT NULL, `originalE` REAL NOT NULL, `originalN` REAL NOT NULL, `originalZ` REAL NOT NULL, `checkE` REAL NOT NULL, `checkN` REAL NOT NULL, `checkZ` REAL NOT NULL, `deltaE` REAL NOT NULL, `deltaN` REAL NOT NULL, `deltaZ` REAL NOT NULL, `horizontalM` REAL NOT NULL, `horizontalTolM` REAL NOT NULL, `verticalTolM` REAL NOT NULL, `verdict` TEXT NOT NULL, `rawLatitude` REAL NOT NULL, `rawLongitude` REAL NOT NULL, `rawEllipsoidalHeight` REAL NOT NULL, `solution` TEXT NOT NULL, `satellites` INTEGER NOT NULL, `hdop` REAL, `vdop` REAL, `correctionAgeSec` REAL, `instrumentHeightM` REAL NOT NULL, `epochCount` INTEGER NOT NULL, `qcResult` TEXT NOT NULL, FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`pointId`) REFERENCES `survey_points`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )
            """.trimIndent())
            // One index per foreign key column, matching the two foreign keys declared above.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_point_checks_projectId` ON `point_checks` (`projectId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_point_checks_pointId` ON `point_checks` (`pointId`)")        }
    }

    /** v2 → v3: COGO geçmişi tablosu + app_settings'e COGO birim/hassasiyet
     * kolonları. Mevcut tablolara el sürülmez. */
    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // savedPointId has no foreign key, so deleting a survey point does not change or
            // remove the history rows that name it.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `cogo_history` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `projectId` INTEGER NOT NULL,
                    `kind` TEXT NOT NULL,
                    `title` TEXT NOT NULL,
                    `summary` TEXT NOT NULL,
                    `inputs` TEXT NOT NULL,
                    `resultE` REAL,
                    `resultN` REAL,
                    `resultZ` REAL,
                    `savedPointId` INTEGER,
                    `createdAt` INTEGER NOT NULL,
                    FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_cogo_history_projectId` ON `cogo_history` (`projectId`)")
            // Each existing app_settings row receives these four defaults: METERS, DMS, 3 distance
            // decimals and 1 angle decimal.
            db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `cogoDistanceUnit` TEXT NOT NULL DEFAULT 'METERS'")
            db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `cogoAngleFormat` TEXT NOT NULL DEFAULT 'DMS'")
            db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `cogoDistanceDecimals` INTEGER NOT NULL DEFAULT 3")
            db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `cogoAngleDecimals` INTEGER NOT NULL DEFAULT 1")
        }
    }

    /** v3 → v4: CAD "Son dosyalar" tablosu (`cad_recent`). Mevcut tablolara
     * DOKUNULMAZ. */
    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The table has no projectId and no foreign key, so its rows do not depend on any
            // project.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `cad_recent` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `uri` TEXT NOT NULL,
                    `displayName` TEXT NOT NULL,
                    `lastOpenedAt` INTEGER NOT NULL,
                    `unitsOverride` TEXT,
                    `georeference` TEXT NOT NULL,
                    `entityCount` INTEGER NOT NULL,
                    `layerCount` INTEGER NOT NULL
                )
            """.trimIndent())
            // A second row with the same uri violates this index.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cad_recent_uri` ON `cad_recent` (`uri`)")
        }
    }

    /**
     * Declared after every migration property, since object properties initialize top to bottom
     * and an earlier declaration would put nulls into the array. Room picks steps by their start
     * and end versions, so a database at version 5 upgraded to 8 runs 5→6, 6→7 and 7→8 in that
     * order.
     */
    val ALL: Array<Migration> = arrayOf(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
    )
}
