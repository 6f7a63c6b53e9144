/*
 * Stores projects, survey points, stakeout, COGO, CAD and settings data in SQLite through Room,
 * and implements the abstract SurveyDatabase for that purpose. createOpenHelper hands Room a
 * delegate for schema version 8 that creates twelve tables with their indices and foreign keys,
 * turns on foreign-key enforcement each time a connection opens, and checks the on-disk schema
 * table by table after migrations. createInvalidationTracker names the same twelve tables so
 * observers of queries hear about row changes, and clearAllTables empties them in one transaction.
 * The nine DAO accessors build their implementation on first call and return that instance
 * afterwards. The CREATE statements, the validation expectations, the table lists and the identity
 * hash must all change together, or opening or validating the database fails.
 */
package com.lanmevan.app.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SurveyDatabase_Impl extends SurveyDatabase {
  // Each DAO field starts null and is set at most once by its accessor below. It is volatile so
  // that a thread taking the unlocked fast path sees a fully constructed instance written by
  // another thread inside the synchronized block. The eight fields that follow use the same
  // pattern.
  private volatile CoordinateSystemDao _coordinateSystemDao;

  private volatile ProjectDao _projectDao;

  private volatile SurveyPointDao _surveyPointDao;

  private volatile CorsProfileDao _corsProfileDao;

  private volatile SettingsDao _settingsDao;

  private volatile StakeoutDao _stakeoutDao;

  private volatile CogoDao _cogoDao;

  private volatile CadDao _cadDao;

  private volatile PointCheckDao _pointCheckDao;

  // Room calls this while the database object is being built. It wraps the schema delegate in a
  // RoomOpenHelper callback, then asks the configured factory for the SQLite helper that actually
  // opens the file.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 8 passed to the delegate is the schema version. RoomOpenHelper compares it with the
    // version stored in the file to decide between create, migrate or open, so raising it without
    // a matching migration path changes what happens on the next open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // coordinate_systems has no foreign keys of its own and is the parent of projects. Every
        // column is NOT NULL, so each coordinate system row must supply all 33 values, and
        // boolean-looking fields such as utmNorth are stored as INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `coordinate_systems` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `version` INTEGER NOT NULL, `ellipsoidName` TEXT NOT NULL, `semiMajorM` REAL NOT NULL, `invFlattening` REAL NOT NULL, `projectionType` TEXT NOT NULL, `utmZone` INTEGER NOT NULL, `utmNorth` INTEGER NOT NULL, `centralMeridianDeg` REAL NOT NULL, `originLatitudeDeg` REAL NOT NULL, `scaleFactor` REAL NOT NULL, `falseEasting` REAL NOT NULL, `falseNorthing` REAL NOT NULL, `averageLatitudeDeg` REAL NOT NULL, `projectionHeightM` REAL NOT NULL, `datumType` TEXT NOT NULL, `datumDirection` TEXT NOT NULL, `txM` REAL NOT NULL, `tyM` REAL NOT NULL, `tzM` REAL NOT NULL, `rxArcSec` REAL NOT NULL, `ryArcSec` REAL NOT NULL, `rzArcSec` REAL NOT NULL, `scalePpm` REAL NOT NULL, `rotationConvention` TEXT NOT NULL, `hAdjType` TEXT NOT NULL, `hAdjEasting` REAL NOT NULL, `hAdjNorthing` REAL NOT NULL, `vAdjType` TEXT NOT NULL, `vAdjDz` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)");
        // The RESTRICT action on coordinateSystemId means a coordinate system cannot be deleted
        // while any project still points at it. For example, if project 3 uses coordinate system
        // 7, deleting row 7 fails until project 3 is deleted or moved to another system.
        // lastOpenedAt is the only nullable column here.
        db.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `operator` TEXT NOT NULL, `coordinateSystemId` INTEGER NOT NULL, `pointPrefix` TEXT NOT NULL, `nextPointNumber` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `modifiedAt` INTEGER NOT NULL, `lastOpenedAt` INTEGER, `archived` INTEGER NOT NULL, FOREIGN KEY(`coordinateSystemId`) REFERENCES `coordinate_systems`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
        // This index lets SQLite find the projects that use a given coordinate system without a
        // full scan when it checks the RESTRICT rule on each coordinate_systems delete.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_projects_coordinateSystemId` ON `projects` (`coordinateSystemId`)");
        // Deleting a project cascades to its survey points. The nullable columns (hdop, vdop,
        // correctionAgeSec, referenceStationId, spreadM, rawGga, instrumentHeightM) are the only
        // ones a row may leave empty. coordinateSystemId has no foreign key here, so the database
        // does not check it against coordinate_systems.
        db.execSQL("CREATE TABLE IF NOT EXISTS `survey_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `operator` TEXT NOT NULL, `solution` TEXT NOT NULL, `satellites` INTEGER NOT NULL, `hdop` REAL, `vdop` REAL, `correctionAgeSec` REAL, `referenceStationId` TEXT, `rawLatitude` REAL NOT NULL, `rawLongitude` REAL NOT NULL, `rawEllipsoidalHeight` REAL NOT NULL, `projectX` REAL NOT NULL, `projectY` REAL NOT NULL, `projectElevation` REAL NOT NULL, `coordinateSystemId` INTEGER NOT NULL, `coordinateSystemVersion` INTEGER NOT NULL, `qcResult` TEXT NOT NULL, `qcMessage` TEXT NOT NULL, `notes` TEXT NOT NULL, `epochCount` INTEGER NOT NULL, `spreadM` REAL, `observationSeconds` REAL NOT NULL, `rawGga` TEXT, `reobservedCount` INTEGER NOT NULL, `instrumentHeightM` REAL, FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_survey_points_projectId` ON `survey_points` (`projectId`)");
        // Point names are unique within a project but not across projects. A second point named
        // "P1" in project 3 violates this index, while "P1" in project 4 is accepted. The
        // single-column projectId index above covers the cascade lookups.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_survey_points_projectId_name` ON `survey_points` (`projectId`, `name`)");
        // cors_profiles stands alone, with no foreign keys and no indices. Rows are only linked to
        // other data through values the application stores elsewhere, such as lastCorsProfileId in
        // app_settings.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cors_profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `mountpoint` TEXT NOT NULL, `username` TEXT NOT NULL, `passwordEnc` TEXT NOT NULL, `sendGga` INTEGER NOT NULL, `autoConnect` INTEGER NOT NULL, `lastUsedAt` INTEGER, `createdAt` INTEGER NOT NULL)");
        // projectId is both the primary key and a cascading foreign key, so each project has at
        // most one survey_settings row, and that row disappears when its project is deleted.
        // stabilityToleranceM and instrumentHeightM are the only nullable settings.
        db.execSQL("CREATE TABLE IF NOT EXISTS `survey_settings` (`projectId` INTEGER NOT NULL, `minSolution` TEXT NOT NULL, `minSatellites` INTEGER NOT NULL, `maxHdop` REAL NOT NULL, `maxCorrectionAgeSec` REAL NOT NULL, `minObservationSec` INTEGER NOT NULL, `stabilityToleranceM` REAL, `blockOnFail` INTEGER NOT NULL, `instrumentHeightM` REAL, `checkHorizontalTolM` REAL NOT NULL, `checkVerticalTolM` REAL NOT NULL, PRIMARY KEY(`projectId`), FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // app_settings is keyed by an id the caller supplies, because there is no AUTOINCREMENT.
        // lastProjectId and lastCorsProfileId carry no foreign key, so the database neither checks
        // them nor clears them when the referenced rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`id` INTEGER NOT NULL, `voiceEnabled` INTEGER NOT NULL, `autoConnectLastCors` INTEGER NOT NULL, `lastProjectId` INTEGER, `lastCorsProfileId` INTEGER, `cogoDistanceUnit` TEXT NOT NULL, `cogoAngleFormat` TEXT NOT NULL, `cogoDistanceDecimals` INTEGER NOT NULL, `cogoAngleDecimals` INTEGER NOT NULL, `defaultInstrumentHeightM` REAL NOT NULL, `stakeoutBeepEnabled` INTEGER NOT NULL, `stakeoutBeepThresholds` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Stakeout targets belong to a project and cascade with it. sourcePointId is nullable and
        // has no foreign key, so deleting a survey point does not touch targets created from it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stakeout_targets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `name` TEXT NOT NULL, `easting` REAL NOT NULL, `northing` REAL NOT NULL, `elevation` REAL, `description` TEXT NOT NULL, `coordinateSystemId` INTEGER NOT NULL, `coordinateSystemVersion` INTEGER NOT NULL, `source` TEXT NOT NULL, `sourcePointId` INTEGER, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stakeout_targets_projectId` ON `stakeout_targets` (`projectId`)");
        // Target names are unique per project, in the same way as survey point names. Inserting a
        // second target "T1" for the same project violates this index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_stakeout_targets_projectId_name` ON `stakeout_targets` (`projectId`, `name`)");
        // A result row cascades from two parents. Deleting a target removes its results, and
        // deleting a project removes its results both directly and through its targets. The target
        // coordinates and name are copied into the row, so reading a result does not need a join
        // back to stakeout_targets.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stakeout_results` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, `targetName` TEXT NOT NULL, `targetE` REAL NOT NULL, `targetN` REAL NOT NULL, `targetZ` REAL, `measuredE` REAL NOT NULL, `measuredN` REAL NOT NULL, `measuredZ` REAL, `rawLatitude` REAL NOT NULL, `rawLongitude` REAL NOT NULL, `rawEllipsoidalHeight` REAL NOT NULL, `deltaE` REAL NOT NULL, `deltaN` REAL NOT NULL, `deltaZ` REAL, `horizontalErrorM` REAL NOT NULL, `verticalErrorM` REAL, `error3dM` REAL, `solution` TEXT NOT NULL, `satellites` INTEGER NOT NULL, `hdop` REAL, `vdop` REAL, `pdop` REAL, `correctionAgeSec` REAL, `referenceStationId` TEXT, `qcResult` TEXT NOT NULL, `qcMessage` TEXT NOT NULL, `withinTolerance` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `operator` TEXT NOT NULL, `coordinateSystemId` INTEGER NOT NULL, `coordinateSystemVersion` INTEGER NOT NULL, `notes` TEXT NOT NULL, `rawGga` TEXT, FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`targetId`) REFERENCES `stakeout_targets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The projectId and targetId indices give each of the two cascading foreign keys an index,
        // so a parent delete can find its child results without scanning the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stakeout_results_projectId` ON `stakeout_results` (`projectId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stakeout_results_targetId` ON `stakeout_results` (`targetId`)");
        // As with survey_settings, projectId is the primary key, so each project has at most one
        // stakeout_settings row, and the row is removed with its project.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stakeout_settings` (`projectId` INTEGER NOT NULL, `minSolution` TEXT NOT NULL, `minSatellites` INTEGER NOT NULL, `maxHdop` REAL NOT NULL, `maxCorrectionAgeSec` REAL NOT NULL, `horizontalToleranceM` REAL NOT NULL, `verticalToleranceM` REAL NOT NULL, `checkVertical` INTEGER NOT NULL, PRIMARY KEY(`projectId`), FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // cogo_history rows cascade with their project. savedPointId is nullable and has no
        // foreign key, so removing that survey point leaves the history entry in place with a
        // stale id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cogo_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `inputs` TEXT NOT NULL, `resultE` REAL, `resultN` REAL, `resultZ` REAL, `savedPointId` INTEGER, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cogo_history_projectId` ON `cogo_history` (`projectId`)");
        // cad_recent is not tied to any project and has no foreign keys. Each row is identified in
        // practice by its uri.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cad_recent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `lastOpenedAt` INTEGER NOT NULL, `unitsOverride` TEXT, `georeference` TEXT NOT NULL, `entityCount` INTEGER NOT NULL, `layerCount` INTEGER NOT NULL)");
        // The unique index on uri allows only one row per file location. Inserting a second row
        // with an identical uri raises a conflict, which the DAO's conflict strategy must handle.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cad_recent_uri` ON `cad_recent` (`uri`)");
        // point_checks cascades from both its project and its survey point. For example, deleting
        // project 5 removes its survey points, and each of those deletes removes the point_checks
        // that reference them, in addition to the direct projectId cascade. Unlike survey_points,
        // instrumentHeightM is NOT NULL here.
        db.execSQL("CREATE TABLE IF NOT EXISTS `point_checks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `pointId` INTEGER NOT NULL, `pointName` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `operator` TEXT NOT NULL, `originalE` REAL NOT NULL, `originalN` REAL NOT NULL, `originalZ` REAL NOT NULL, `checkE` REAL NOT NULL, `checkN` REAL NOT NULL, `checkZ` REAL NOT NULL, `deltaE` REAL NOT NULL, `deltaN` REAL NOT NULL, `deltaZ` REAL NOT NULL, `horizontalM` REAL NOT NULL, `horizontalTolM` REAL NOT NULL, `verticalTolM` REAL NOT NULL, `verdict` TEXT NOT NULL, `rawLatitude` REAL NOT NULL, `rawLongitude` REAL NOT NULL, `rawEllipsoidalHeight` REAL NOT NULL, `solution` TEXT NOT NULL, `satellites` INTEGER NOT NULL, `hdop` REAL, `vdop` REAL, `correctionAgeSec` REAL, `instrumentHeightM` REAL NOT NULL, `epochCount` INTEGER NOT NULL, `qcResult` TEXT NOT NULL, FOREIGN KEY(`projectId`) REFERENCES `projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`pointId`) REFERENCES `survey_points`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_point_checks_projectId` ON `point_checks` (`projectId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_point_checks_pointId` ON `point_checks` (`pointId`)");
        // room_master_table holds the identity hash that RoomOpenHelper reads on later opens to
        // confirm the file matches this schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writing to the fixed row id with INSERT OR REPLACE keeps exactly one row in the table.
        // The hash literal must equal the first hash string passed to RoomOpenHelper at the end of
        // the delegate, or the next open reports a schema identity mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e40750766e994e153b41d2d7c9f4e533')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `coordinate_systems`");
        db.execSQL("DROP TABLE IF EXISTS `projects`");
        db.execSQL("DROP TABLE IF EXISTS `survey_points`");
        db.execSQL("DROP TABLE IF EXISTS `cors_profiles`");
        db.execSQL("DROP TABLE IF EXISTS `survey_settings`");
        db.execSQL("DROP TABLE IF EXISTS `app_settings`");
        db.execSQL("DROP TABLE IF EXISTS `stakeout_targets`");
        db.execSQL("DROP TABLE IF EXISTS `stakeout_results`");
        db.execSQL("DROP TABLE IF EXISTS `stakeout_settings`");
        db.execSQL("DROP TABLE IF EXISTS `cogo_history`");
        db.execSQL("DROP TABLE IF EXISTS `cad_recent`");
        db.execSQL("DROP TABLE IF EXISTS `point_checks`");
        // Reading mCallbacks into a local once means the null check and the loop see the same
        // list. The field is null when no callbacks were registered with the builder.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Recorded before the remaining steps so that the RoomDatabase base class holds this
        // connection before tracker setup and callbacks use it.
        mDatabase = db;
        // SQLite leaves foreign-key enforcement off by default, and the setting applies per
        // connection. Without it, none of the CASCADE or RESTRICT rules declared above would take
        // effect, and deleting a project would leave its points behind.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the change tracking that lets observed queries on the twelve tracked tables be
        // re-run after writes.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map capacity matches the 33 columns put below. Keys are column names, so renaming a
        // column means changing both the key and the name inside TableInfo.Column.
        final HashMap<String, TableInfo.Column> _columnsCoordinateSystems = new HashMap<String, TableInfo.Column>(33);
        // The Column arguments are name, type affinity, NOT NULL flag, position in the primary key
        // (1 for the first key column, 0 when not part of the key), default value (none here) and
        // the source of the definition.
        _columnsCoordinateSystems.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("ellipsoidName", new TableInfo.Column("ellipsoidName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("semiMajorM", new TableInfo.Column("semiMajorM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("invFlattening", new TableInfo.Column("invFlattening", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("projectionType", new TableInfo.Column("projectionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("utmZone", new TableInfo.Column("utmZone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("utmNorth", new TableInfo.Column("utmNorth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("centralMeridianDeg", new TableInfo.Column("centralMeridianDeg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("originLatitudeDeg", new TableInfo.Column("originLatitudeDeg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("scaleFactor", new TableInfo.Column("scaleFactor", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("falseEasting", new TableInfo.Column("falseEasting", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("falseNorthing", new TableInfo.Column("falseNorthing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("averageLatitudeDeg", new TableInfo.Column("averageLatitudeDeg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("projectionHeightM", new TableInfo.Column("projectionHeightM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("datumType", new TableInfo.Column("datumType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("datumDirection", new TableInfo.Column("datumDirection", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("txM", new TableInfo.Column("txM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("tyM", new TableInfo.Column("tyM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("tzM", new TableInfo.Column("tzM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("rxArcSec", new TableInfo.Column("rxArcSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("ryArcSec", new TableInfo.Column("ryArcSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("rzArcSec", new TableInfo.Column("rzArcSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("scalePpm", new TableInfo.Column("scalePpm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("rotationConvention", new TableInfo.Column("rotationConvention", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("hAdjType", new TableInfo.Column("hAdjType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("hAdjEasting", new TableInfo.Column("hAdjEasting", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("hAdjNorthing", new TableInfo.Column("hAdjNorthing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("vAdjType", new TableInfo.Column("vAdjType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("vAdjDz", new TableInfo.Column("vAdjDz", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoordinateSystems.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // An empty set records that coordinate_systems has no foreign keys or indices. Adding an
        // index in createAllTables without adding it here would make validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCoordinateSystems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCoordinateSystems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCoordinateSystems = new TableInfo("coordinate_systems", _columnsCoordinateSystems, _foreignKeysCoordinateSystems, _indicesCoordinateSystems);
        // Reads the live table's columns, foreign keys and indices from the database, so the
        // comparison reflects the file as it actually is after migrations.
        final TableInfo _existingCoordinateSystems = TableInfo.read(db, "coordinate_systems");
        // TableInfo equality compares the table name, columns, foreign keys and indices. Any
        // difference, such as a column that became nullable during a migration, fails validation
        // for the whole database.
        if (!_infoCoordinateSystems.equals(_existingCoordinateSystems)) {
          return new RoomOpenHelper.ValidationResult(false, "coordinate_systems(com.lanmevan.app.data.db.CoordinateSystemEntity).\n"
                  + " Expected:\n" + _infoCoordinateSystems + "\n"
                  + " Found:\n" + _existingCoordinateSystems);
        }
        // Ten columns are expected for projects. The foreign key and index built below must mirror
        // the CREATE TABLE and CREATE INDEX statements exactly.
        final HashMap<String, TableInfo.Column> _columnsProjects = new HashMap<String, TableInfo.Column>(10);
        _columnsProjects.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("operator", new TableInfo.Column("operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("coordinateSystemId", new TableInfo.Column("coordinateSystemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("pointPrefix", new TableInfo.Column("pointPrefix", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("nextPointNumber", new TableInfo.Column("nextPointNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("modifiedAt", new TableInfo.Column("modifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // lastOpenedAt is the one column expected to be nullable (NOT NULL flag false), matching
        // the column left without NOT NULL in the projects table.
        _columnsProjects.put("lastOpenedAt", new TableInfo.Column("lastOpenedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProjects = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns. A migration that recreated
        // projects with CASCADE instead of RESTRICT would fail here.
        _foreignKeysProjects.add(new TableInfo.ForeignKey("coordinate_systems", "RESTRICT", "NO ACTION", Arrays.asList("coordinateSystemId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesProjects = new HashSet<TableInfo.Index>(1);
        // Index arguments are the index name, the unique flag, the columns and their sort orders.
        // The name must match the CREATE INDEX statement, since index names are part of the
        // comparison.
        _indicesProjects.add(new TableInfo.Index("index_projects_coordinateSystemId", false, Arrays.asList("coordinateSystemId"), Arrays.asList("ASC")));
        final TableInfo _infoProjects = new TableInfo("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects);
        final TableInfo _existingProjects = TableInfo.read(db, "projects");
        if (!_infoProjects.equals(_existingProjects)) {
          return new RoomOpenHelper.ValidationResult(false, "projects(com.lanmevan.app.data.db.ProjectEntity).\n"
                  + " Expected:\n" + _infoProjects + "\n"
                  + " Found:\n" + _existingProjects);
        }
        // Capacity 28 matches the survey_points column count. The expected shape includes one
        // cascading foreign key and two indices, one of them unique.
        final HashMap<String, TableInfo.Column> _columnsSurveyPoints = new HashMap<String, TableInfo.Column>(28);
        _columnsSurveyPoints.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("operator", new TableInfo.Column("operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("solution", new TableInfo.Column("solution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("satellites", new TableInfo.Column("satellites", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // hdop, vdop and correctionAgeSec are expected to be nullable here. A migration must add
        // them without NOT NULL, or this check fails.
        _columnsSurveyPoints.put("hdop", new TableInfo.Column("hdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("vdop", new TableInfo.Column("vdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("correctionAgeSec", new TableInfo.Column("correctionAgeSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("referenceStationId", new TableInfo.Column("referenceStationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("rawLatitude", new TableInfo.Column("rawLatitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("rawLongitude", new TableInfo.Column("rawLongitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("rawEllipsoidalHeight", new TableInfo.Column("rawEllipsoidalHeight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("projectX", new TableInfo.Column("projectX", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("projectY", new TableInfo.Column("projectY", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("projectElevation", new TableInfo.Column("projectElevation", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("coordinateSystemId", new TableInfo.Column("coordinateSystemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("coordinateSystemVersion", new TableInfo.Column("coordinateSystemVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("qcResult", new TableInfo.Column("qcResult", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("qcMessage", new TableInfo.Column("qcMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("epochCount", new TableInfo.Column("epochCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("spreadM", new TableInfo.Column("spreadM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("observationSeconds", new TableInfo.Column("observationSeconds", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("rawGga", new TableInfo.Column("rawGga", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("reobservedCount", new TableInfo.Column("reobservedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyPoints.put("instrumentHeightM", new TableInfo.Column("instrumentHeightM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurveyPoints = new HashSet<TableInfo.ForeignKey>(1);
        // The expected foreign key cascades deletes from projects and takes no action on updates,
        // matching ON DELETE CASCADE and ON UPDATE NO ACTION in the CREATE statement.
        _foreignKeysSurveyPoints.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSurveyPoints = new HashSet<TableInfo.Index>(2);
        _indicesSurveyPoints.add(new TableInfo.Index("index_survey_points_projectId", false, Arrays.asList("projectId"), Arrays.asList("ASC")));
        // The unique composite index is described with its columns in declaration order, projectId
        // then name. Swapping that order, or dropping the unique flag, in a migration would fail
        // validation.
        _indicesSurveyPoints.add(new TableInfo.Index("index_survey_points_projectId_name", true, Arrays.asList("projectId", "name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSurveyPoints = new TableInfo("survey_points", _columnsSurveyPoints, _foreignKeysSurveyPoints, _indicesSurveyPoints);
        final TableInfo _existingSurveyPoints = TableInfo.read(db, "survey_points");
        if (!_infoSurveyPoints.equals(_existingSurveyPoints)) {
          return new RoomOpenHelper.ValidationResult(false, "survey_points(com.lanmevan.app.data.db.SurveyPointEntity).\n"
                  + " Expected:\n" + _infoSurveyPoints + "\n"
                  + " Found:\n" + _existingSurveyPoints);
        }
        // cors_profiles is expected with eleven columns, no foreign keys and no indices.
        // lastUsedAt is the only nullable column.
        final HashMap<String, TableInfo.Column> _columnsCorsProfiles = new HashMap<String, TableInfo.Column>(11);
        _columnsCorsProfiles.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("host", new TableInfo.Column("host", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("mountpoint", new TableInfo.Column("mountpoint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("passwordEnc", new TableInfo.Column("passwordEnc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("sendGga", new TableInfo.Column("sendGga", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("autoConnect", new TableInfo.Column("autoConnect", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("lastUsedAt", new TableInfo.Column("lastUsedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorsProfiles.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCorsProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCorsProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCorsProfiles = new TableInfo("cors_profiles", _columnsCorsProfiles, _foreignKeysCorsProfiles, _indicesCorsProfiles);
        final TableInfo _existingCorsProfiles = TableInfo.read(db, "cors_profiles");
        if (!_infoCorsProfiles.equals(_existingCorsProfiles)) {
          return new RoomOpenHelper.ValidationResult(false, "cors_profiles(com.lanmevan.app.data.db.CorsProfileEntity).\n"
                  + " Expected:\n" + _infoCorsProfiles + "\n"
                  + " Found:\n" + _existingCorsProfiles);
        }
        // survey_settings marks projectId as primary key position 1. This matches PRIMARY
        // KEY(projectId) in the CREATE statement, rather than an AUTOINCREMENT id.
        final HashMap<String, TableInfo.Column> _columnsSurveySettings = new HashMap<String, TableInfo.Column>(11);
        _columnsSurveySettings.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("minSolution", new TableInfo.Column("minSolution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("minSatellites", new TableInfo.Column("minSatellites", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("maxHdop", new TableInfo.Column("maxHdop", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("maxCorrectionAgeSec", new TableInfo.Column("maxCorrectionAgeSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("minObservationSec", new TableInfo.Column("minObservationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("stabilityToleranceM", new TableInfo.Column("stabilityToleranceM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("blockOnFail", new TableInfo.Column("blockOnFail", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("instrumentHeightM", new TableInfo.Column("instrumentHeightM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("checkHorizontalTolM", new TableInfo.Column("checkHorizontalTolM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveySettings.put("checkVerticalTolM", new TableInfo.Column("checkVerticalTolM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurveySettings = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSurveySettings.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSurveySettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSurveySettings = new TableInfo("survey_settings", _columnsSurveySettings, _foreignKeysSurveySettings, _indicesSurveySettings);
        final TableInfo _existingSurveySettings = TableInfo.read(db, "survey_settings");
        if (!_infoSurveySettings.equals(_existingSurveySettings)) {
          return new RoomOpenHelper.ValidationResult(false, "survey_settings(com.lanmevan.app.data.db.SurveySettingsEntity).\n"
                  + " Expected:\n" + _infoSurveySettings + "\n"
                  + " Found:\n" + _existingSurveySettings);
        }
        // app_settings expects twelve columns, with id as primary key position 1 and only
        // lastProjectId and lastCorsProfileId nullable. Both empty sets confirm that these two id
        // columns carry no declared relations.
        final HashMap<String, TableInfo.Column> _columnsAppSettings = new HashMap<String, TableInfo.Column>(12);
        _columnsAppSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("voiceEnabled", new TableInfo.Column("voiceEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("autoConnectLastCors", new TableInfo.Column("autoConnectLastCors", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("lastProjectId", new TableInfo.Column("lastProjectId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("lastCorsProfileId", new TableInfo.Column("lastCorsProfileId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("cogoDistanceUnit", new TableInfo.Column("cogoDistanceUnit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("cogoAngleFormat", new TableInfo.Column("cogoAngleFormat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("cogoDistanceDecimals", new TableInfo.Column("cogoDistanceDecimals", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("cogoAngleDecimals", new TableInfo.Column("cogoAngleDecimals", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("defaultInstrumentHeightM", new TableInfo.Column("defaultInstrumentHeightM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("stakeoutBeepEnabled", new TableInfo.Column("stakeoutBeepEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSettings.put("stakeoutBeepThresholds", new TableInfo.Column("stakeoutBeepThresholds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppSettings = new TableInfo("app_settings", _columnsAppSettings, _foreignKeysAppSettings, _indicesAppSettings);
        final TableInfo _existingAppSettings = TableInfo.read(db, "app_settings");
        if (!_infoAppSettings.equals(_existingAppSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "app_settings(com.lanmevan.app.data.db.AppSettingsEntity).\n"
                  + " Expected:\n" + _infoAppSettings + "\n"
                  + " Found:\n" + _existingAppSettings);
        }
        // stakeout_targets mirrors survey_points in structure: one cascading foreign key to
        // projects, a plain projectId index and a unique index on projectId and name.
        final HashMap<String, TableInfo.Column> _columnsStakeoutTargets = new HashMap<String, TableInfo.Column>(12);
        _columnsStakeoutTargets.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("easting", new TableInfo.Column("easting", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("northing", new TableInfo.Column("northing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("elevation", new TableInfo.Column("elevation", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("coordinateSystemId", new TableInfo.Column("coordinateSystemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("coordinateSystemVersion", new TableInfo.Column("coordinateSystemVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("sourcePointId", new TableInfo.Column("sourcePointId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutTargets.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStakeoutTargets = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysStakeoutTargets.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesStakeoutTargets = new HashSet<TableInfo.Index>(2);
        _indicesStakeoutTargets.add(new TableInfo.Index("index_stakeout_targets_projectId", false, Arrays.asList("projectId"), Arrays.asList("ASC")));
        _indicesStakeoutTargets.add(new TableInfo.Index("index_stakeout_targets_projectId_name", true, Arrays.asList("projectId", "name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoStakeoutTargets = new TableInfo("stakeout_targets", _columnsStakeoutTargets, _foreignKeysStakeoutTargets, _indicesStakeoutTargets);
        final TableInfo _existingStakeoutTargets = TableInfo.read(db, "stakeout_targets");
        if (!_infoStakeoutTargets.equals(_existingStakeoutTargets)) {
          return new RoomOpenHelper.ValidationResult(false, "stakeout_targets(com.lanmevan.app.data.db.StakeoutTargetEntity).\n"
                  + " Expected:\n" + _infoStakeoutTargets + "\n"
                  + " Found:\n" + _existingStakeoutTargets);
        }
        // Capacity 35 matches the stakeout_results column count. Z values, error figures that
        // depend on height, and the DOP values are expected to be nullable.
        final HashMap<String, TableInfo.Column> _columnsStakeoutResults = new HashMap<String, TableInfo.Column>(35);
        _columnsStakeoutResults.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("targetName", new TableInfo.Column("targetName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("targetE", new TableInfo.Column("targetE", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("targetN", new TableInfo.Column("targetN", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("targetZ", new TableInfo.Column("targetZ", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("measuredE", new TableInfo.Column("measuredE", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("measuredN", new TableInfo.Column("measuredN", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("measuredZ", new TableInfo.Column("measuredZ", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("rawLatitude", new TableInfo.Column("rawLatitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("rawLongitude", new TableInfo.Column("rawLongitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("rawEllipsoidalHeight", new TableInfo.Column("rawEllipsoidalHeight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("deltaE", new TableInfo.Column("deltaE", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("deltaN", new TableInfo.Column("deltaN", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("deltaZ", new TableInfo.Column("deltaZ", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("horizontalErrorM", new TableInfo.Column("horizontalErrorM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("verticalErrorM", new TableInfo.Column("verticalErrorM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("error3dM", new TableInfo.Column("error3dM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("solution", new TableInfo.Column("solution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("satellites", new TableInfo.Column("satellites", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("hdop", new TableInfo.Column("hdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("vdop", new TableInfo.Column("vdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("pdop", new TableInfo.Column("pdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("correctionAgeSec", new TableInfo.Column("correctionAgeSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("referenceStationId", new TableInfo.Column("referenceStationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("qcResult", new TableInfo.Column("qcResult", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("qcMessage", new TableInfo.Column("qcMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("withinTolerance", new TableInfo.Column("withinTolerance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("operator", new TableInfo.Column("operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("coordinateSystemId", new TableInfo.Column("coordinateSystemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("coordinateSystemVersion", new TableInfo.Column("coordinateSystemVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutResults.put("rawGga", new TableInfo.Column("rawGga", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStakeoutResults = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysStakeoutResults.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        // The second expected foreign key makes results cascade from stakeout_targets. Both
        // foreign keys must be present in the file, or validation fails.
        _foreignKeysStakeoutResults.add(new TableInfo.ForeignKey("stakeout_targets", "CASCADE", "NO ACTION", Arrays.asList("targetId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesStakeoutResults = new HashSet<TableInfo.Index>(2);
        _indicesStakeoutResults.add(new TableInfo.Index("index_stakeout_results_projectId", false, Arrays.asList("projectId"), Arrays.asList("ASC")));
        _indicesStakeoutResults.add(new TableInfo.Index("index_stakeout_results_targetId", false, Arrays.asList("targetId"), Arrays.asList("ASC")));
        final TableInfo _infoStakeoutResults = new TableInfo("stakeout_results", _columnsStakeoutResults, _foreignKeysStakeoutResults, _indicesStakeoutResults);
        final TableInfo _existingStakeoutResults = TableInfo.read(db, "stakeout_results");
        if (!_infoStakeoutResults.equals(_existingStakeoutResults)) {
          return new RoomOpenHelper.ValidationResult(false, "stakeout_results(com.lanmevan.app.data.db.StakeoutResultEntity).\n"
                  + " Expected:\n" + _infoStakeoutResults + "\n"
                  + " Found:\n" + _existingStakeoutResults);
        }
        // stakeout_settings uses projectId as its single primary key column, matching the
        // one-row-per-project layout in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsStakeoutSettings = new HashMap<String, TableInfo.Column>(8);
        _columnsStakeoutSettings.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutSettings.put("minSolution", new TableInfo.Column("minSolution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutSettings.put("minSatellites", new TableInfo.Column("minSatellites", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutSettings.put("maxHdop", new TableInfo.Column("maxHdop", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutSettings.put("maxCorrectionAgeSec", new TableInfo.Column("maxCorrectionAgeSec", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutSettings.put("horizontalToleranceM", new TableInfo.Column("horizontalToleranceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutSettings.put("verticalToleranceM", new TableInfo.Column("verticalToleranceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStakeoutSettings.put("checkVertical", new TableInfo.Column("checkVertical", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStakeoutSettings = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysStakeoutSettings.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesStakeoutSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStakeoutSettings = new TableInfo("stakeout_settings", _columnsStakeoutSettings, _foreignKeysStakeoutSettings, _indicesStakeoutSettings);
        final TableInfo _existingStakeoutSettings = TableInfo.read(db, "stakeout_settings");
        if (!_infoStakeoutSettings.equals(_existingStakeoutSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "stakeout_settings(com.lanmevan.app.data.db.StakeoutSettingsEntity).\n"
                  + " Expected:\n" + _infoStakeoutSettings + "\n"
                  + " Found:\n" + _existingStakeoutSettings);
        }
        // cogo_history expects eleven columns. The result coordinates and savedPointId are
        // nullable, and there is a single cascading foreign key to projects.
        final HashMap<String, TableInfo.Column> _columnsCogoHistory = new HashMap<String, TableInfo.Column>(11);
        _columnsCogoHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("summary", new TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("inputs", new TableInfo.Column("inputs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("resultE", new TableInfo.Column("resultE", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("resultN", new TableInfo.Column("resultN", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("resultZ", new TableInfo.Column("resultZ", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("savedPointId", new TableInfo.Column("savedPointId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCogoHistory.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCogoHistory = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCogoHistory.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesCogoHistory = new HashSet<TableInfo.Index>(1);
        _indicesCogoHistory.add(new TableInfo.Index("index_cogo_history_projectId", false, Arrays.asList("projectId"), Arrays.asList("ASC")));
        final TableInfo _infoCogoHistory = new TableInfo("cogo_history", _columnsCogoHistory, _foreignKeysCogoHistory, _indicesCogoHistory);
        final TableInfo _existingCogoHistory = TableInfo.read(db, "cogo_history");
        if (!_infoCogoHistory.equals(_existingCogoHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "cogo_history(com.lanmevan.app.data.db.CogoHistoryEntity).\n"
                  + " Expected:\n" + _infoCogoHistory + "\n"
                  + " Found:\n" + _existingCogoHistory);
        }
        // cad_recent expects eight columns, with unitsOverride the only nullable one, no foreign
        // keys and one unique index on uri.
        final HashMap<String, TableInfo.Column> _columnsCadRecent = new HashMap<String, TableInfo.Column>(8);
        _columnsCadRecent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadRecent.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadRecent.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadRecent.put("lastOpenedAt", new TableInfo.Column("lastOpenedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadRecent.put("unitsOverride", new TableInfo.Column("unitsOverride", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadRecent.put("georeference", new TableInfo.Column("georeference", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadRecent.put("entityCount", new TableInfo.Column("entityCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadRecent.put("layerCount", new TableInfo.Column("layerCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCadRecent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCadRecent = new HashSet<TableInfo.Index>(1);
        // The unique flag is true here, so a database whose uri index lost its uniqueness during a
        // migration would be rejected.
        _indicesCadRecent.add(new TableInfo.Index("index_cad_recent_uri", true, Arrays.asList("uri"), Arrays.asList("ASC")));
        final TableInfo _infoCadRecent = new TableInfo("cad_recent", _columnsCadRecent, _foreignKeysCadRecent, _indicesCadRecent);
        final TableInfo _existingCadRecent = TableInfo.read(db, "cad_recent");
        if (!_infoCadRecent.equals(_existingCadRecent)) {
          return new RoomOpenHelper.ValidationResult(false, "cad_recent(com.lanmevan.app.data.db.CadRecentEntity).\n"
                  + " Expected:\n" + _infoCadRecent + "\n"
                  + " Found:\n" + _existingCadRecent);
        }
        // Capacity 30 matches the point_checks column count. The expected shape includes two
        // cascading foreign keys and two plain indices.
        final HashMap<String, TableInfo.Column> _columnsPointChecks = new HashMap<String, TableInfo.Column>(30);
        _columnsPointChecks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("pointId", new TableInfo.Column("pointId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("pointName", new TableInfo.Column("pointName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("operator", new TableInfo.Column("operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("originalE", new TableInfo.Column("originalE", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("originalN", new TableInfo.Column("originalN", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("originalZ", new TableInfo.Column("originalZ", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("checkE", new TableInfo.Column("checkE", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("checkN", new TableInfo.Column("checkN", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("checkZ", new TableInfo.Column("checkZ", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("deltaE", new TableInfo.Column("deltaE", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("deltaN", new TableInfo.Column("deltaN", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("deltaZ", new TableInfo.Column("deltaZ", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("horizontalM", new TableInfo.Column("horizontalM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("horizontalTolM", new TableInfo.Column("horizontalTolM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("verticalTolM", new TableInfo.Column("verticalTolM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("verdict", new TableInfo.Column("verdict", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("rawLatitude", new TableInfo.Column("rawLatitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("rawLongitude", new TableInfo.Column("rawLongitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("rawEllipsoidalHeight", new TableInfo.Column("rawEllipsoidalHeight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("solution", new TableInfo.Column("solution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("satellites", new TableInfo.Column("satellites", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("hdop", new TableInfo.Column("hdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("vdop", new TableInfo.Column("vdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("correctionAgeSec", new TableInfo.Column("correctionAgeSec", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // instrumentHeightM is expected to be NOT NULL in point_checks, unlike the nullable column
        // of the same name in survey_points and survey_settings.
        _columnsPointChecks.put("instrumentHeightM", new TableInfo.Column("instrumentHeightM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("epochCount", new TableInfo.Column("epochCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointChecks.put("qcResult", new TableInfo.Column("qcResult", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPointChecks = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysPointChecks.add(new TableInfo.ForeignKey("projects", "CASCADE", "NO ACTION", Arrays.asList("projectId"), Arrays.asList("id")));
        // Cascading from survey_points means point checks vanish when their point is deleted. The
        // pointId index below supports that lookup.
        _foreignKeysPointChecks.add(new TableInfo.ForeignKey("survey_points", "CASCADE", "NO ACTION", Arrays.asList("pointId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPointChecks = new HashSet<TableInfo.Index>(2);
        _indicesPointChecks.add(new TableInfo.Index("index_point_checks_projectId", false, Arrays.asList("projectId"), Arrays.asList("ASC")));
        _indicesPointChecks.add(new TableInfo.Index("index_point_checks_pointId", false, Arrays.asList("pointId"), Arrays.asList("ASC")));
        final TableInfo _infoPointChecks = new TableInfo("point_checks", _columnsPointChecks, _foreignKeysPointChecks, _indicesPointChecks);
        final TableInfo _existingPointChecks = TableInfo.read(db, "point_checks");
        if (!_infoPointChecks.equals(_existingPointChecks)) {
          return new RoomOpenHelper.ValidationResult(false, "point_checks(com.lanmevan.app.data.db.PointCheckEntity).\n"
                  + " Expected:\n" + _infoPointChecks + "\n"
                  + " Found:\n" + _existingPointChecks);
        }
        // Reached only when all twelve tables matched their expected shape. No error message is
        // needed in that case.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e40750766e994e153b41d2d7c9f4e533", "fea239232bc80a517a4ed6990f8d2ce1");
    // The helper configuration takes the context and file name from the Room configuration and
    // installs the RoomOpenHelper callback, so that the create, migrate, validate and open steps
    // above run when the file is opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the Room configuration, so the SQLite implementation can be swapped
    // through the database builder without changing this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker watches the twelve listed tables. Empty maps record that there are no FTS shadow
  // tables and no views whose underlying tables would need mapping.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The table names must match the CREATE statements. A table left out of this list would not
    // trigger re-queries of observed results when it changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "coordinate_systems","projects","survey_points","cors_profiles","survey_settings","app_settings","stakeout_targets","stakeout_results","stakeout_settings","cogo_history","cad_recent","point_checks");
  }

  @Override
  public void clearAllTables() {
    // Fails fast when called on the main thread, because the deletes, checkpoint and VACUUM below
    // block on disk I/O.
    super.assertNotMainThread();
    // The writable connection is fetched before the transaction so that the finally block can
    // still checkpoint and vacuum through it.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so either every table is emptied or, if any statement
      // throws, none is.
      super.beginTransaction();
      // Deferring foreign-key checks to commit lets child rows be deleted after their parents
      // inside the transaction, so the order of the later deletes need not follow the parent-child
      // chain.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // projects is emptied before coordinate_systems because the RESTRICT rule is checked
      // immediately even while checks are deferred. Deleting coordinate systems first would fail
      // while any project still referenced one. Deleting projects also cascades into most of the
      // other tables.
      _db.execSQL("DELETE FROM `projects`");
      // By this point no project row remains, so the RESTRICT rule on coordinate_systems has
      // nothing left to block.
      _db.execSQL("DELETE FROM `coordinate_systems`");
      _db.execSQL("DELETE FROM `survey_points`");
      _db.execSQL("DELETE FROM `cors_profiles`");
      _db.execSQL("DELETE FROM `survey_settings`");
      _db.execSQL("DELETE FROM `app_settings`");
      _db.execSQL("DELETE FROM `stakeout_targets`");
      _db.execSQL("DELETE FROM `stakeout_results`");
      _db.execSQL("DELETE FROM `stakeout_settings`");
      _db.execSQL("DELETE FROM `cogo_history`");
      _db.execSQL("DELETE FROM `cad_recent`");
      _db.execSQL("DELETE FROM `point_checks`");
      // Marking success before endTransaction makes the deletes commit. If any delete throws, this
      // line is skipped and endTransaction rolls every delete back.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction whether or not the deletes succeeded, so the connection is never left
      // with a transaction open.
      super.endTransaction();
      // A full WAL checkpoint copies the committed deletes into the main database file. The
      // returned cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection and the file then keeps its size.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CoordinateSystemDao.class, CoordinateSystemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProjectDao.class, ProjectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SurveyPointDao.class, SurveyPointDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CorsProfileDao.class, CorsProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StakeoutDao.class, StakeoutDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CogoDao.class, CogoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CadDao.class, CadDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PointCheckDao.class, PointCheckDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public CoordinateSystemDao coordinateSystems() {
    if (_coordinateSystemDao != null) {
      return _coordinateSystemDao;
    } else {
      synchronized(this) {
        if(_coordinateSystemDao == null) {
          _coordinateSystemDao = new CoordinateSystemDao_Impl(this);
        }
        return _coordinateSystemDao;
      }
    }
  }

  @Override
  public ProjectDao projects() {
    if (_projectDao != null) {
      return _projectDao;
    } else {
      synchronized(this) {
        if(_projectDao == null) {
          _projectDao = new ProjectDao_Impl(this);
        }
        return _projectDao;
      }
    }
  }

  @Override
  public SurveyPointDao points() {
    if (_surveyPointDao != null) {
      return _surveyPointDao;
    } else {
      synchronized(this) {
        if(_surveyPointDao == null) {
          _surveyPointDao = new SurveyPointDao_Impl(this);
        }
        return _surveyPointDao;
      }
    }
  }

  @Override
  public CorsProfileDao corsProfiles() {
    if (_corsProfileDao != null) {
      return _corsProfileDao;
    } else {
      synchronized(this) {
        if(_corsProfileDao == null) {
          _corsProfileDao = new CorsProfileDao_Impl(this);
        }
        return _corsProfileDao;
      }
    }
  }

  @Override
  public SettingsDao settings() {
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          _settingsDao = new SettingsDao_Impl(this);
        }
        return _settingsDao;
      }
    }
  }

  @Override
  public StakeoutDao stakeout() {
    if (_stakeoutDao != null) {
      return _stakeoutDao;
    } else {
      synchronized(this) {
        if(_stakeoutDao == null) {
          _stakeoutDao = new StakeoutDao_Impl(this);
        }
        return _stakeoutDao;
      }
    }
  }

  @Override
  public CogoDao cogo() {
    if (_cogoDao != null) {
      return _cogoDao;
    } else {
      synchronized(this) {
        if(_cogoDao == null) {
          _cogoDao = new CogoDao_Impl(this);
        }
        return _cogoDao;
      }
    }
  }

  @Override
  public CadDao cad() {
    if (_cadDao != null) {
      return _cadDao;
    } else {
      synchronized(this) {
        if(_cadDao == null) {
          _cadDao = new CadDao_Impl(this);
        }
        return _cadDao;
      }
    }
  }

  @Override
  public PointCheckDao pointChecks() {
    if (_pointCheckDao != null) {
      return _pointCheckDao;
    } else {
      synchronized(this) {
        if(_pointCheckDao == null) {
          _pointCheckDao = new PointCheckDao_Impl(this);
        }
        return _pointCheckDao;
      }
    }
  }
}
