/*
 * Stores and reads two kinds of settings rows in SQLite through Room: survey settings looked up by
 * projectId, and one app-wide row read with id 1. Writes go through two insertion adapters built
 * once in the constructor; each runs INSERT OR REPLACE inside a transaction on a coroutine. Reads
 * come either as one-shot suspend calls or as Flows that re-run the query whenever their table
 * changes. Each read maps the first cursor row to an entity column by column, turning 0/1 integers
 * back into booleans and SQL NULL into null boxed numbers, and yields null when no row matches.
 * Every method works against the single RoomDatabase held in __db.
 */
package com.lanmevan.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingsDao_Impl implements SettingsDao {
  // Shared by every method: both adapters are bound to it, and all queries and transactions run
  // against it.
  private final RoomDatabase __db;

  // Holds the survey settings insert SQL and binds entity fields to its eleven placeholders by
  // position, so the SQL and the bind order must change together.
  private final EntityInsertionAdapter<SurveySettingsEntity> __insertionAdapterOfSurveySettingsEntity;

  // Same role as the survey adapter, for the twelve-column app settings row.
  private final EntityInsertionAdapter<AppSettingsEntity> __insertionAdapterOfAppSettingsEntity;

  public SettingsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurveySettingsEntity = new EntityInsertionAdapter<SurveySettingsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With INSERT OR REPLACE, a new row that clashes on the primary key or a unique constraint
        // replaces the old row instead of failing. That lets upsertSurvey act both as insert and
        // overwrite. The column list order fixes the placeholder numbers used in bind.
        return "INSERT OR REPLACE INTO `survey_settings` (`projectId`,`minSolution`,`minSatellites`,`maxHdop`,`maxCorrectionAgeSec`,`minObservationSec`,`stabilityToleranceM`,`blockOnFail`,`instrumentHeightM`,`checkHorizontalTolM`,`checkVerticalTolM`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SurveySettingsEntity entity) {
        // Placeholder indices are 1-based and follow the column list: projectId is 1 and
        // checkVerticalTolM is 11. Moving a column in the SQL without moving its bind call writes
        // values into the wrong columns.
        statement.bindLong(1, entity.getProjectId());
        statement.bindString(2, entity.getMinSolution());
        statement.bindLong(3, entity.getMinSatellites());
        statement.bindDouble(4, entity.getMaxHdop());
        statement.bindDouble(5, entity.getMaxCorrectionAgeSec());
        statement.bindLong(6, entity.getMinObservationSec());
        // The tolerance is a nullable Double. Binding NULL explicitly avoids unboxing null, which
        // would throw NullPointerException, and lets "not set" survive the round trip that
        // observeSurvey and getSurvey read back.
        if (entity.getStabilityToleranceM() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getStabilityToleranceM());
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers below
        // treat any non-zero value as true.
        final int _tmp = entity.getBlockOnFail() ? 1 : 0;
        statement.bindLong(8, _tmp);
        // Same null handling as the tolerance: a missing instrument height is stored as NULL
        // rather than as a number.
        if (entity.getInstrumentHeightM() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getInstrumentHeightM());
        }
        // Both check tolerances are primitive doubles, so a number is always bound here and never
        // NULL.
        statement.bindDouble(10, entity.getCheckHorizontalTolM());
        statement.bindDouble(11, entity.getCheckVerticalTolM());
      }
    };
    this.__insertionAdapterOfAppSettingsEntity = new EntityInsertionAdapter<AppSettingsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id column is part of the insert, so the entity's id decides which row is replaced.
        // observeApp and getApp only read the row with id 1, so they never return a row saved
        // under any other id.
        return "INSERT OR REPLACE INTO `app_settings` (`id`,`voiceEnabled`,`autoConnectLastCors`,`lastProjectId`,`lastCorsProfileId`,`cogoDistanceUnit`,`cogoAngleFormat`,`cogoDistanceDecimals`,`cogoAngleDecimals`,`defaultInstrumentHeightM`,`stakeoutBeepEnabled`,`stakeoutBeepThresholds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AppSettingsEntity entity) {
        statement.bindLong(1, entity.getId());
        // Each flag becomes 1 or 0 before binding, matching the non-zero test used when the row is
        // read back.
        final int _tmp = entity.getVoiceEnabled() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getAutoConnectLastCors() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        // A null lastProjectId or lastCorsProfileId is stored as NULL. The readers test isNull
        // before getLong, so "none chosen" comes back as null and not as 0.
        if (entity.getLastProjectId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getLastProjectId());
        }
        if (entity.getLastCorsProfileId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getLastCorsProfileId());
        }
        // Unit and angle format are stored as the text given; this class does no checking or
        // mapping of the values.
        statement.bindString(6, entity.getCogoDistanceUnit());
        statement.bindString(7, entity.getCogoAngleFormat());
        // Decimal counts are stored as integers and read back with getInt.
        statement.bindLong(8, entity.getCogoDistanceDecimals());
        statement.bindLong(9, entity.getCogoAngleDecimals());
        statement.bindDouble(10, entity.getDefaultInstrumentHeightM());
        final int _tmp_2 = entity.getStakeoutBeepEnabled() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        // The beep thresholds are kept as one text value exactly as given; nothing in this class
        // parses or splits it.
        statement.bindString(12, entity.getStakeoutBeepThresholds());
      }
    };
  }

  // Passing true to CoroutinesRoom.execute marks this as transactional work, which Room runs on
  // its transaction executor. The caller suspends until the insert commits or fails, and gets Unit
  // back through the continuation.
  @Override
  public Object upsertSurvey(final SurveySettingsEntity settings,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful must come before endTransaction, or endTransaction rolls the
        // work back. If insert throws, the flag is never set, finally still ends the transaction,
        // the insert is undone and the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSurveySettingsEntity.insert(settings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Follows the same suspend, transaction and rollback path as upsertSurvey, but writes the app
  // settings row through its own adapter.
  @Override
  public Object upsertApp(final AppSettingsEntity settings,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAppSettingsEntity.insert(settings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // projectId is bound once, when the Flow is built. createFlow then runs the callable on
  // collection and again after each change to survey_settings, including changes to other
  // projects' rows. Each run emits the mapped row, or null if this project has none.
  @Override
  public Flow<SurveySettingsEntity> observeSurvey(final long projectId) {
    final String _sql = "SELECT * FROM survey_settings WHERE projectId = ?";
    // Takes a pooled query with one argument slot; slot 1 fills the single ? in the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    // The false argument means the read is not wrapped in a transaction. The table array lists
    // what Room watches to trigger re-runs.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"survey_settings"}, new Callable<SurveySettingsEntity>() {
      @Override
      @Nullable
      public SurveySettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name, so the column order of SELECT * does not matter.
          // A renamed or missing column throws instead of reading the wrong field.
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfMinSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "minSolution");
          final int _cursorIndexOfMinSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "minSatellites");
          final int _cursorIndexOfMaxHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHdop");
          final int _cursorIndexOfMaxCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "maxCorrectionAgeSec");
          final int _cursorIndexOfMinObservationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "minObservationSec");
          final int _cursorIndexOfStabilityToleranceM = CursorUtil.getColumnIndexOrThrow(_cursor, "stabilityToleranceM");
          final int _cursorIndexOfBlockOnFail = CursorUtil.getColumnIndexOrThrow(_cursor, "blockOnFail");
          final int _cursorIndexOfInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "instrumentHeightM");
          final int _cursorIndexOfCheckHorizontalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "checkHorizontalTolM");
          final int _cursorIndexOfCheckVerticalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "checkVerticalTolM");
          final SurveySettingsEntity _result;
          // Only the first row is mapped; any further matches are ignored. If the cursor is empty,
          // the result is null rather than an exception.
          if (_cursor.moveToFirst()) {
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpMinSolution;
            _tmpMinSolution = _cursor.getString(_cursorIndexOfMinSolution);
            final int _tmpMinSatellites;
            _tmpMinSatellites = _cursor.getInt(_cursorIndexOfMinSatellites);
            final double _tmpMaxHdop;
            _tmpMaxHdop = _cursor.getDouble(_cursorIndexOfMaxHdop);
            final double _tmpMaxCorrectionAgeSec;
            _tmpMaxCorrectionAgeSec = _cursor.getDouble(_cursorIndexOfMaxCorrectionAgeSec);
            final int _tmpMinObservationSec;
            _tmpMinObservationSec = _cursor.getInt(_cursorIndexOfMinObservationSec);
            final Double _tmpStabilityToleranceM;
            // getDouble cannot return null, so NULL has to be detected first. Otherwise an unset
            // tolerance would come back as a number.
            if (_cursor.isNull(_cursorIndexOfStabilityToleranceM)) {
              _tmpStabilityToleranceM = null;
            } else {
              _tmpStabilityToleranceM = _cursor.getDouble(_cursorIndexOfStabilityToleranceM);
            }
            final boolean _tmpBlockOnFail;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBlockOnFail);
            // Any non-zero integer counts as true; for example 1 or 2 both give true, and only 0
            // gives false.
            _tmpBlockOnFail = _tmp != 0;
            final Double _tmpInstrumentHeightM;
            if (_cursor.isNull(_cursorIndexOfInstrumentHeightM)) {
              _tmpInstrumentHeightM = null;
            } else {
              _tmpInstrumentHeightM = _cursor.getDouble(_cursorIndexOfInstrumentHeightM);
            }
            final double _tmpCheckHorizontalTolM;
            _tmpCheckHorizontalTolM = _cursor.getDouble(_cursorIndexOfCheckHorizontalTolM);
            final double _tmpCheckVerticalTolM;
            _tmpCheckVerticalTolM = _cursor.getDouble(_cursorIndexOfCheckVerticalTolM);
            // The argument order must match the SurveySettingsEntity constructor. Neighbouring
            // doubles such as maxHdop and maxCorrectionAgeSec would swap silently if misordered,
            // because the types still match.
            _result = new SurveySettingsEntity(_tmpProjectId,_tmpMinSolution,_tmpMinSatellites,_tmpMaxHdop,_tmpMaxCorrectionAgeSec,_tmpMinObservationSec,_tmpStabilityToleranceM,_tmpBlockOnFail,_tmpInstrumentHeightM,_tmpCheckHorizontalTolM,_tmpCheckVerticalTolM);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed after every run. The statement is kept, because the Flow may run
          // the same query again on the next table change.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back to Room only when this callable is finalized. The Flow
        // can re-run the query any number of times, so it cannot be released after the first run.
        _statement.release();
      }
    });
  }

  // One-shot form of observeSurvey. It suspends, runs the same query once, and returns the mapped
  // row, or null when the project has no survey settings.
  @Override
  public Object getSurvey(final long projectId,
      final Continuation<? super SurveySettingsEntity> $completion) {
    final String _sql = "SELECT * FROM survey_settings WHERE projectId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    // This signal is handed to CoroutinesRoom.execute, which can cancel it if the calling
    // coroutine is cancelled while the read is under way.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SurveySettingsEntity>() {
      @Override
      @Nullable
      public SurveySettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfMinSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "minSolution");
          final int _cursorIndexOfMinSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "minSatellites");
          final int _cursorIndexOfMaxHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHdop");
          final int _cursorIndexOfMaxCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "maxCorrectionAgeSec");
          final int _cursorIndexOfMinObservationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "minObservationSec");
          final int _cursorIndexOfStabilityToleranceM = CursorUtil.getColumnIndexOrThrow(_cursor, "stabilityToleranceM");
          final int _cursorIndexOfBlockOnFail = CursorUtil.getColumnIndexOrThrow(_cursor, "blockOnFail");
          final int _cursorIndexOfInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "instrumentHeightM");
          final int _cursorIndexOfCheckHorizontalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "checkHorizontalTolM");
          final int _cursorIndexOfCheckVerticalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "checkVerticalTolM");
          final SurveySettingsEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpMinSolution;
            _tmpMinSolution = _cursor.getString(_cursorIndexOfMinSolution);
            final int _tmpMinSatellites;
            _tmpMinSatellites = _cursor.getInt(_cursorIndexOfMinSatellites);
            final double _tmpMaxHdop;
            _tmpMaxHdop = _cursor.getDouble(_cursorIndexOfMaxHdop);
            final double _tmpMaxCorrectionAgeSec;
            _tmpMaxCorrectionAgeSec = _cursor.getDouble(_cursorIndexOfMaxCorrectionAgeSec);
            final int _tmpMinObservationSec;
            _tmpMinObservationSec = _cursor.getInt(_cursorIndexOfMinObservationSec);
            final Double _tmpStabilityToleranceM;
            if (_cursor.isNull(_cursorIndexOfStabilityToleranceM)) {
              _tmpStabilityToleranceM = null;
            } else {
              _tmpStabilityToleranceM = _cursor.getDouble(_cursorIndexOfStabilityToleranceM);
            }
            final boolean _tmpBlockOnFail;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBlockOnFail);
            _tmpBlockOnFail = _tmp != 0;
            final Double _tmpInstrumentHeightM;
            if (_cursor.isNull(_cursorIndexOfInstrumentHeightM)) {
              _tmpInstrumentHeightM = null;
            } else {
              _tmpInstrumentHeightM = _cursor.getDouble(_cursorIndexOfInstrumentHeightM);
            }
            final double _tmpCheckHorizontalTolM;
            _tmpCheckHorizontalTolM = _cursor.getDouble(_cursorIndexOfCheckHorizontalTolM);
            final double _tmpCheckVerticalTolM;
            _tmpCheckVerticalTolM = _cursor.getDouble(_cursorIndexOfCheckVerticalTolM);
            _result = new SurveySettingsEntity(_tmpProjectId,_tmpMinSolution,_tmpMinSatellites,_tmpMaxHdop,_tmpMaxCorrectionAgeSec,_tmpMinObservationSec,_tmpStabilityToleranceM,_tmpBlockOnFail,_tmpInstrumentHeightM,_tmpCheckHorizontalTolM,_tmpCheckVerticalTolM);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released straight after its single use, returning it to Room's pool.
          // The Flow variant instead holds it until finalize.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Watches the fixed row id = 1 in app_settings and emits it after every change to that table. It
  // emits null until upsertApp has saved a row with that id.
  @Override
  public Flow<AppSettingsEntity> observeApp() {
    final String _sql = "SELECT * FROM app_settings WHERE id = 1";
    // The id is a literal in the SQL, so the query has no argument slots and nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"app_settings"}, new Callable<AppSettingsEntity>() {
      @Override
      @Nullable
      public AppSettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The same by-name index lookup as the survey readers, so the SELECT * column order is
          // irrelevant here too.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVoiceEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "voiceEnabled");
          final int _cursorIndexOfAutoConnectLastCors = CursorUtil.getColumnIndexOrThrow(_cursor, "autoConnectLastCors");
          final int _cursorIndexOfLastProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastProjectId");
          final int _cursorIndexOfLastCorsProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCorsProfileId");
          final int _cursorIndexOfCogoDistanceUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cogoDistanceUnit");
          final int _cursorIndexOfCogoAngleFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "cogoAngleFormat");
          final int _cursorIndexOfCogoDistanceDecimals = CursorUtil.getColumnIndexOrThrow(_cursor, "cogoDistanceDecimals");
          final int _cursorIndexOfCogoAngleDecimals = CursorUtil.getColumnIndexOrThrow(_cursor, "cogoAngleDecimals");
          final int _cursorIndexOfDefaultInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultInstrumentHeightM");
          final int _cursorIndexOfStakeoutBeepEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "stakeoutBeepEnabled");
          final int _cursorIndexOfStakeoutBeepThresholds = CursorUtil.getColumnIndexOrThrow(_cursor, "stakeoutBeepThresholds");
          final AppSettingsEntity _result;
          // Only one row can match id = 1, so moveToFirst either finds it or the method emits
          // null.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final boolean _tmpVoiceEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVoiceEnabled);
            // Each stored flag turns back into a boolean by comparing with zero: 1 becomes true
            // and 0 becomes false.
            _tmpVoiceEnabled = _tmp != 0;
            final boolean _tmpAutoConnectLastCors;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAutoConnectLastCors);
            _tmpAutoConnectLastCors = _tmp_1 != 0;
            final Long _tmpLastProjectId;
            // Both optional ids are read as boxed Long, with NULL mapped to null, so an unset id
            // never appears as 0.
            if (_cursor.isNull(_cursorIndexOfLastProjectId)) {
              _tmpLastProjectId = null;
            } else {
              _tmpLastProjectId = _cursor.getLong(_cursorIndexOfLastProjectId);
            }
            final Long _tmpLastCorsProfileId;
            if (_cursor.isNull(_cursorIndexOfLastCorsProfileId)) {
              _tmpLastCorsProfileId = null;
            } else {
              _tmpLastCorsProfileId = _cursor.getLong(_cursorIndexOfLastCorsProfileId);
            }
            final String _tmpCogoDistanceUnit;
            // The text columns are read with getString and passed to the constructor unchanged.
            _tmpCogoDistanceUnit = _cursor.getString(_cursorIndexOfCogoDistanceUnit);
            final String _tmpCogoAngleFormat;
            _tmpCogoAngleFormat = _cursor.getString(_cursorIndexOfCogoAngleFormat);
            final int _tmpCogoDistanceDecimals;
            _tmpCogoDistanceDecimals = _cursor.getInt(_cursorIndexOfCogoDistanceDecimals);
            final int _tmpCogoAngleDecimals;
            _tmpCogoAngleDecimals = _cursor.getInt(_cursorIndexOfCogoAngleDecimals);
            final double _tmpDefaultInstrumentHeightM;
            _tmpDefaultInstrumentHeightM = _cursor.getDouble(_cursorIndexOfDefaultInstrumentHeightM);
            final boolean _tmpStakeoutBeepEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfStakeoutBeepEnabled);
            _tmpStakeoutBeepEnabled = _tmp_2 != 0;
            final String _tmpStakeoutBeepThresholds;
            _tmpStakeoutBeepThresholds = _cursor.getString(_cursorIndexOfStakeoutBeepThresholds);
            // The argument order must match the AppSettingsEntity constructor. The two Long ids
            // and the two int decimal counts sit next to each other and could swap without a type
            // error.
            _result = new AppSettingsEntity(_tmpId,_tmpVoiceEnabled,_tmpAutoConnectLastCors,_tmpLastProjectId,_tmpLastCorsProfileId,_tmpCogoDistanceUnit,_tmpCogoAngleFormat,_tmpCogoDistanceDecimals,_tmpCogoAngleDecimals,_tmpDefaultInstrumentHeightM,_tmpStakeoutBeepEnabled,_tmpStakeoutBeepThresholds);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor here frees each run's result window. The statement itself stays
          // alive for later emissions.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As in observeSurvey, the pooled statement is released only when the callable is
        // collected, since the Flow reuses it.
        _statement.release();
      }
    });
  }

  // Reads the id = 1 row once. It runs outside a transaction, can be cancelled with the calling
  // coroutine, and returns null if no app settings have been saved yet.
  @Override
  public Object getApp(final Continuation<? super AppSettingsEntity> $completion) {
    final String _sql = "SELECT * FROM app_settings WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AppSettingsEntity>() {
      @Override
      @Nullable
      public AppSettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVoiceEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "voiceEnabled");
          final int _cursorIndexOfAutoConnectLastCors = CursorUtil.getColumnIndexOrThrow(_cursor, "autoConnectLastCors");
          final int _cursorIndexOfLastProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastProjectId");
          final int _cursorIndexOfLastCorsProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCorsProfileId");
          final int _cursorIndexOfCogoDistanceUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "cogoDistanceUnit");
          final int _cursorIndexOfCogoAngleFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "cogoAngleFormat");
          final int _cursorIndexOfCogoDistanceDecimals = CursorUtil.getColumnIndexOrThrow(_cursor, "cogoDistanceDecimals");
          final int _cursorIndexOfCogoAngleDecimals = CursorUtil.getColumnIndexOrThrow(_cursor, "cogoAngleDecimals");
          final int _cursorIndexOfDefaultInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultInstrumentHeightM");
          final int _cursorIndexOfStakeoutBeepEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "stakeoutBeepEnabled");
          final int _cursorIndexOfStakeoutBeepThresholds = CursorUtil.getColumnIndexOrThrow(_cursor, "stakeoutBeepThresholds");
          final AppSettingsEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final boolean _tmpVoiceEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVoiceEnabled);
            _tmpVoiceEnabled = _tmp != 0;
            final boolean _tmpAutoConnectLastCors;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAutoConnectLastCors);
            _tmpAutoConnectLastCors = _tmp_1 != 0;
            final Long _tmpLastProjectId;
            if (_cursor.isNull(_cursorIndexOfLastProjectId)) {
              _tmpLastProjectId = null;
            } else {
              _tmpLastProjectId = _cursor.getLong(_cursorIndexOfLastProjectId);
            }
            final Long _tmpLastCorsProfileId;
            if (_cursor.isNull(_cursorIndexOfLastCorsProfileId)) {
              _tmpLastCorsProfileId = null;
            } else {
              _tmpLastCorsProfileId = _cursor.getLong(_cursorIndexOfLastCorsProfileId);
            }
            final String _tmpCogoDistanceUnit;
            _tmpCogoDistanceUnit = _cursor.getString(_cursorIndexOfCogoDistanceUnit);
            final String _tmpCogoAngleFormat;
            _tmpCogoAngleFormat = _cursor.getString(_cursorIndexOfCogoAngleFormat);
            final int _tmpCogoDistanceDecimals;
            _tmpCogoDistanceDecimals = _cursor.getInt(_cursorIndexOfCogoDistanceDecimals);
            final int _tmpCogoAngleDecimals;
            _tmpCogoAngleDecimals = _cursor.getInt(_cursorIndexOfCogoAngleDecimals);
            final double _tmpDefaultInstrumentHeightM;
            _tmpDefaultInstrumentHeightM = _cursor.getDouble(_cursorIndexOfDefaultInstrumentHeightM);
            final boolean _tmpStakeoutBeepEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfStakeoutBeepEnabled);
            _tmpStakeoutBeepEnabled = _tmp_2 != 0;
            final String _tmpStakeoutBeepThresholds;
            _tmpStakeoutBeepThresholds = _cursor.getString(_cursorIndexOfStakeoutBeepThresholds);
            _result = new AppSettingsEntity(_tmpId,_tmpVoiceEnabled,_tmpAutoConnectLastCors,_tmpLastProjectId,_tmpLastCorsProfileId,_tmpCogoDistanceUnit,_tmpCogoAngleFormat,_tmpCogoDistanceDecimals,_tmpCogoAngleDecimals,_tmpDefaultInstrumentHeightM,_tmpStakeoutBeepEnabled,_tmpStakeoutBeepThresholds);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released after this single read, so each getApp call acquires a fresh
          // pooled statement.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Room calls this to find the type converters this DAO depends on. Every column here binds as a
  // number, a 0/1 flag or a String directly, so the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
