/*
 * Maps rows of the survey_points table to SurveyPointEntity objects and back for a Room database,
 * giving coroutine-friendly insert, update, delete and read calls. Writes go through reusable
 * statement adapters built once in the constructor and each runs inside its own transaction. Reads
 * bind a project id or point id to a RoomSQLiteQuery, walk the resulting Cursor and rebuild each
 * entity from 28 named columns. The one shared state is the RoomDatabase handle, which every call
 * uses for transactions, queries and table-change tracking. The observe call returns a Flow that
 * re-runs its query whenever survey_points changes, while getAll, get and names run once and
 * suspend until done.
 */
package com.lanmevan.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements the SurveyPointDao contract on top of one RoomDatabase. Suspending methods return
 * Object because they take a Continuation, and the value comes back through CoroutinesRoom. The
 * three entity reads share the same column-to-constructor mapping, so a column added to the insert
 * and update SQL must also be added to the read block in observe, getAll and get.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SurveyPointDao_Impl implements SurveyPointDao {
  // Database that owns every statement below. It supplies transactions, cursors and the
  // invalidation tracker that drives the Flow from observe.
  private final RoomDatabase __db;

  // Built once and reused for every insert. It compiles the INSERT SQL and fills its 28
  // placeholders from an entity through bind.
  private final EntityInsertionAdapter<SurveyPointEntity> __insertionAdapterOfSurveyPointEntity;

  // Reused for every update. Its SQL has 29 placeholders: the 28 columns plus the id in the WHERE
  // clause.
  private final EntityDeletionOrUpdateAdapter<SurveyPointEntity> __updateAdapterOfSurveyPointEntity;

  // Single compiled DELETE statement shared across calls. Each call acquires it, binds the id and
  // releases it when done.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Creates the three statement holders up front so each write call only binds values and runs
  // them. The database must already be open or ready to open, because the adapters prepare their
  // SQL against it.
  public SurveyPointDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurveyPointEntity = new EntityInsertionAdapter<SurveyPointEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that has not been saved yet can
        // keep id 0 and SQLite chooses the row id of an integer primary key. OR ABORT makes a
        // constraint clash, such as a duplicate id, fail the statement instead of replacing the
        // row.
        return "INSERT OR ABORT INTO `survey_points` (`id`,`projectId`,`name`,`timestamp`,`operator`,`solution`,`satellites`,`hdop`,`vdop`,`correctionAgeSec`,`referenceStationId`,`rawLatitude`,`rawLongitude`,`rawEllipsoidalHeight`,`projectX`,`projectY`,`projectElevation`,`coordinateSystemId`,`coordinateSystemVersion`,`qcResult`,`qcMessage`,`notes`,`epochCount`,`spreadM`,`observationSeconds`,`rawGga`,`reobservedCount`,`instrumentHeightM`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers follow the column list in createQuery exactly. For example, hdop is
      // the 8th column, so it binds at 8, and instrumentHeightM is the 28th, so it binds at 28.
      // Reordering either side without the other would store values in the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SurveyPointEntity entity) {
        // The entity id goes in as a plain long, and the nullif in the SQL decides whether it is
        // used or replaced.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProjectId());
        // Text columns such as name, operator, solution, qcResult, qcMessage and notes are bound
        // with no null check, so these getters are treated as always giving a value.
        statement.bindString(3, entity.getName());
        statement.bindLong(4, entity.getTimestamp());
        statement.bindString(5, entity.getOperator());
        statement.bindString(6, entity.getSolution());
        statement.bindLong(7, entity.getSatellites());
        // Each nullable value (hdop, vdop, correctionAgeSec, referenceStationId, spreadM, rawGga,
        // instrumentHeightM) gets an explicit bindNull when missing, so SQL NULL and a real 0.0
        // stay different in storage.
        if (entity.getHdop() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getHdop());
        }
        if (entity.getVdop() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getVdop());
        }
        if (entity.getCorrectionAgeSec() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getCorrectionAgeSec());
        }
        if (entity.getReferenceStationId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getReferenceStationId());
        }
        // Raw latitude, longitude and ellipsoidal height are stored next to the projected X, Y and
        // elevation. Both sets are plain doubles and always written.
        statement.bindDouble(12, entity.getRawLatitude());
        statement.bindDouble(13, entity.getRawLongitude());
        statement.bindDouble(14, entity.getRawEllipsoidalHeight());
        statement.bindDouble(15, entity.getProjectX());
        statement.bindDouble(16, entity.getProjectY());
        statement.bindDouble(17, entity.getProjectElevation());
        // The coordinate system id and version are stored with the point, so the projected values
        // can be tied to the system they were computed in.
        statement.bindLong(18, entity.getCoordinateSystemId());
        statement.bindLong(19, entity.getCoordinateSystemVersion());
        statement.bindString(20, entity.getQcResult());
        statement.bindString(21, entity.getQcMessage());
        statement.bindString(22, entity.getNotes());
        statement.bindLong(23, entity.getEpochCount());
        if (entity.getSpreadM() == null) {
          statement.bindNull(24);
        } else {
          statement.bindDouble(24, entity.getSpreadM());
        }
        // observationSeconds is a primitive double and is always written, unlike spreadM before
        // it, which may be NULL.
        statement.bindDouble(25, entity.getObservationSeconds());
        if (entity.getRawGga() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getRawGga());
        }
        // reobservedCount is written as a long even though the read path takes it back with
        // getInt.
        statement.bindLong(27, entity.getReobservedCount());
        if (entity.getInstrumentHeightM() == null) {
          statement.bindNull(28);
        } else {
          statement.bindDouble(28, entity.getInstrumentHeightM());
        }
      }
    };
    this.__updateAdapterOfSurveyPointEntity = new EntityDeletionOrUpdateAdapter<SurveyPointEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets every column including id, then matches the row by id. OR ABORT stops the statement
        // on a constraint clash. An entity whose id matches no row changes nothing and raises no
        // error.
        return "UPDATE OR ABORT `survey_points` SET `id` = ?,`projectId` = ?,`name` = ?,`timestamp` = ?,`operator` = ?,`solution` = ?,`satellites` = ?,`hdop` = ?,`vdop` = ?,`correctionAgeSec` = ?,`referenceStationId` = ?,`rawLatitude` = ?,`rawLongitude` = ?,`rawEllipsoidalHeight` = ?,`projectX` = ?,`projectY` = ?,`projectElevation` = ?,`coordinateSystemId` = ?,`coordinateSystemVersion` = ?,`qcResult` = ?,`qcMessage` = ?,`notes` = ?,`epochCount` = ?,`spreadM` = ?,`observationSeconds` = ?,`rawGga` = ?,`reobservedCount` = ?,`instrumentHeightM` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SurveyPointEntity entity) {
        // Index 1 writes the id column back to the same value that the WHERE clause at index 29
        // matches on, so the row keeps its key.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProjectId());
        statement.bindString(3, entity.getName());
        statement.bindLong(4, entity.getTimestamp());
        statement.bindString(5, entity.getOperator());
        statement.bindString(6, entity.getSolution());
        statement.bindLong(7, entity.getSatellites());
        if (entity.getHdop() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getHdop());
        }
        if (entity.getVdop() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getVdop());
        }
        if (entity.getCorrectionAgeSec() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getCorrectionAgeSec());
        }
        if (entity.getReferenceStationId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getReferenceStationId());
        }
        statement.bindDouble(12, entity.getRawLatitude());
        statement.bindDouble(13, entity.getRawLongitude());
        statement.bindDouble(14, entity.getRawEllipsoidalHeight());
        statement.bindDouble(15, entity.getProjectX());
        statement.bindDouble(16, entity.getProjectY());
        statement.bindDouble(17, entity.getProjectElevation());
        statement.bindLong(18, entity.getCoordinateSystemId());
        statement.bindLong(19, entity.getCoordinateSystemVersion());
        statement.bindString(20, entity.getQcResult());
        statement.bindString(21, entity.getQcMessage());
        statement.bindString(22, entity.getNotes());
        statement.bindLong(23, entity.getEpochCount());
        if (entity.getSpreadM() == null) {
          statement.bindNull(24);
        } else {
          statement.bindDouble(24, entity.getSpreadM());
        }
        statement.bindDouble(25, entity.getObservationSeconds());
        if (entity.getRawGga() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getRawGga());
        }
        statement.bindLong(27, entity.getReobservedCount());
        if (entity.getInstrumentHeightM() == null) {
          statement.bindNull(28);
        } else {
          statement.bindDouble(28, entity.getInstrumentHeightM());
        }
        // The 29th placeholder is the WHERE `id` = ? filter. Leaving it out would leave the WHERE
        // placeholder unbound.
        statement.bindLong(29, entity.getId());
      }
    };
    // A SharedSQLiteStatement compiles its query once and hands the same statement to callers one
    // at a time through acquire and release.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes by primary key only. An id with no row deletes nothing and does not fail.
        final String _query = "DELETE FROM survey_points WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspends until the row is written, then resumes with the row id from the insert. For an entity
  // with id 0, that is the key SQLite assigned.
  @Override
  public Object insert(final SurveyPointEntity entity, final Continuation<? super Long> $completion) {
    // The second argument, true, asks CoroutinesRoom to run the Callable as a transactional write
    // instead of on the calling thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The begin, setTransactionSuccessful and endTransaction sequence commits only if the
        // insert returns normally. If insertAndReturnId throws, for example on an OR ABORT
        // conflict, endTransaction rolls back and the exception reaches the caller.
        __db.beginTransaction();
        try {
          // Binds the entity through the insertion adapter, runs the INSERT and returns the new
          // row id.
          final Long _result = __insertionAdapterOfSurveyPointEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure so the transaction is always closed. Whether it
          // commits depends on whether setTransactionSuccessful was reached.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites the stored row that has the entity's id with all of its fields. It completes with
  // Unit whether or not a row matched.
  @Override
  public Object update(final SurveyPointEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity, runs the UPDATE and returns the number of changed rows. That
          // count is not used, so a missing row goes unnoticed.
          __updateAdapterOfSurveyPointEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes one point by id inside a transaction and completes with Unit, also when no row had
  // that id.
  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Takes the shared DELETE statement. The release in the outer finally must run on every
        // path, or later callers could not get the statement back.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        // The query has one placeholder, so the id binds at index 1.
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Runs the DELETE and returns the affected row count, which is dropped here. The count
            // is 0 or 1 for a key match.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Hands the statement back even if the transaction failed, so the next delete can
          // acquire it again.
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the full point list for one project, newest id first. It runs the
  // query again and emits a fresh list whenever survey_points is changed through this database.
  @Override
  public Flow<List<SurveyPointEntity>> observe(final long projectId) {
    // Descending id order: stored ids 3, 7 and 5 come back as 7, 5, 3.
    final String _sql = "SELECT * FROM survey_points WHERE projectId = ? ORDER BY id DESC";
    // The query object is kept for the whole life of the Flow, because the Callable re-runs it on
    // every change. That is why it is released in finalize instead of after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    // The false means the read runs without a transaction. The table array names survey_points so
    // that inserts, updates and deletes on it trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"survey_points"}, new Callable<List<SurveyPointEntity>>() {
      @Override
      @NonNull
      public List<SurveyPointEntity> call() throws Exception {
        // Runs the bound query directly on the database. The cursor is closed in the finally below
        // after each emission.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run rather than assumed from SELECT *,
          // so the mapping keeps working if the table's column order differs. A missing column
          // throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfReferenceStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "referenceStationId");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfProjectX = CursorUtil.getColumnIndexOrThrow(_cursor, "projectX");
          final int _cursorIndexOfProjectY = CursorUtil.getColumnIndexOrThrow(_cursor, "projectY");
          final int _cursorIndexOfProjectElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "projectElevation");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          final int _cursorIndexOfQcMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "qcMessage");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfEpochCount = CursorUtil.getColumnIndexOrThrow(_cursor, "epochCount");
          final int _cursorIndexOfSpreadM = CursorUtil.getColumnIndexOrThrow(_cursor, "spreadM");
          final int _cursorIndexOfObservationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "observationSeconds");
          final int _cursorIndexOfRawGga = CursorUtil.getColumnIndexOrThrow(_cursor, "rawGga");
          final int _cursorIndexOfReobservedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "reobservedCount");
          final int _cursorIndexOfInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "instrumentHeightM");
          // The list is sized from the cursor's row count, so a project with no points gives an
          // empty list, not null.
          final List<SurveyPointEntity> _result = new ArrayList<SurveyPointEntity>(_cursor.getCount());
          // Builds one entity per row in the order set by ORDER BY.
          while (_cursor.moveToNext()) {
            final SurveyPointEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final String _tmpSolution;
            _tmpSolution = _cursor.getString(_cursorIndexOfSolution);
            final int _tmpSatellites;
            _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            final Double _tmpHdop;
            // Cursor leaves getDouble on a NULL column up to the implementation, so isNull is
            // checked first to keep a stored NULL as null rather than a number such as 0.0.
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _tmpHdop = null;
            } else {
              _tmpHdop = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Double _tmpVdop;
            if (_cursor.isNull(_cursorIndexOfVdop)) {
              _tmpVdop = null;
            } else {
              _tmpVdop = _cursor.getDouble(_cursorIndexOfVdop);
            }
            final Double _tmpCorrectionAgeSec;
            if (_cursor.isNull(_cursorIndexOfCorrectionAgeSec)) {
              _tmpCorrectionAgeSec = null;
            } else {
              _tmpCorrectionAgeSec = _cursor.getDouble(_cursorIndexOfCorrectionAgeSec);
            }
            final String _tmpReferenceStationId;
            // The same null check applies to the nullable string column, so a missing station id
            // stays null rather than relying on getString for NULL.
            if (_cursor.isNull(_cursorIndexOfReferenceStationId)) {
              _tmpReferenceStationId = null;
            } else {
              _tmpReferenceStationId = _cursor.getString(_cursorIndexOfReferenceStationId);
            }
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final double _tmpProjectX;
            _tmpProjectX = _cursor.getDouble(_cursorIndexOfProjectX);
            final double _tmpProjectY;
            _tmpProjectY = _cursor.getDouble(_cursorIndexOfProjectY);
            final double _tmpProjectElevation;
            _tmpProjectElevation = _cursor.getDouble(_cursorIndexOfProjectElevation);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            // The coordinate system version is read back as an int, though it was written with
            // bindLong. Values must therefore fit in an int to come back unchanged.
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            final String _tmpQcMessage;
            _tmpQcMessage = _cursor.getString(_cursorIndexOfQcMessage);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final int _tmpEpochCount;
            _tmpEpochCount = _cursor.getInt(_cursorIndexOfEpochCount);
            final Double _tmpSpreadM;
            if (_cursor.isNull(_cursorIndexOfSpreadM)) {
              _tmpSpreadM = null;
            } else {
              _tmpSpreadM = _cursor.getDouble(_cursorIndexOfSpreadM);
            }
            final double _tmpObservationSeconds;
            _tmpObservationSeconds = _cursor.getDouble(_cursorIndexOfObservationSeconds);
            final String _tmpRawGga;
            if (_cursor.isNull(_cursorIndexOfRawGga)) {
              _tmpRawGga = null;
            } else {
              _tmpRawGga = _cursor.getString(_cursorIndexOfRawGga);
            }
            final int _tmpReobservedCount;
            _tmpReobservedCount = _cursor.getInt(_cursorIndexOfReobservedCount);
            final Double _tmpInstrumentHeightM;
            if (_cursor.isNull(_cursorIndexOfInstrumentHeightM)) {
              _tmpInstrumentHeightM = null;
            } else {
              _tmpInstrumentHeightM = _cursor.getDouble(_cursorIndexOfInstrumentHeightM);
            }
            // Arguments follow the entity constructor's parameter order, which matches the column
            // order of the insert SQL. Changing that constructor means changing this call and the
            // matching ones in getAll and get.
            _item = new SurveyPointEntity(_tmpId,_tmpProjectId,_tmpName,_tmpTimestamp,_tmpOperator,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpCorrectionAgeSec,_tmpReferenceStationId,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpProjectX,_tmpProjectY,_tmpProjectElevation,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpQcResult,_tmpQcMessage,_tmpNotes,_tmpEpochCount,_tmpSpreadM,_tmpObservationSeconds,_tmpRawGga,_tmpReobservedCount,_tmpInstrumentHeightM);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor after each run. The query object stays alive for the next emission.
          _cursor.close();
        }
      }

      // Releases the long-lived query back to Room's pool only when the Callable itself is
      // garbage-collected, that is after the Flow is no longer referenced.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-off read of every point in a project in ascending id order, the reverse of observe. It
  // suspends until the list is built and can be cancelled.
  @Override
  public Object getAll(final long projectId,
      final Continuation<? super List<SurveyPointEntity>> $completion) {
    // Ascending order: ids 3, 7 and 5 come back as 3, 5, 7.
    final String _sql = "SELECT * FROM survey_points WHERE projectId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    // The signal is tied to the coroutine, so cancelling the caller can stop the read. It is
    // handed to CoroutinesRoom.execute, not to DBUtil.query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is used for this read, which is a single SELECT.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SurveyPointEntity>>() {
      @Override
      @NonNull
      public List<SurveyPointEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfReferenceStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "referenceStationId");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfProjectX = CursorUtil.getColumnIndexOrThrow(_cursor, "projectX");
          final int _cursorIndexOfProjectY = CursorUtil.getColumnIndexOrThrow(_cursor, "projectY");
          final int _cursorIndexOfProjectElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "projectElevation");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          final int _cursorIndexOfQcMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "qcMessage");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfEpochCount = CursorUtil.getColumnIndexOrThrow(_cursor, "epochCount");
          final int _cursorIndexOfSpreadM = CursorUtil.getColumnIndexOrThrow(_cursor, "spreadM");
          final int _cursorIndexOfObservationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "observationSeconds");
          final int _cursorIndexOfRawGga = CursorUtil.getColumnIndexOrThrow(_cursor, "rawGga");
          final int _cursorIndexOfReobservedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "reobservedCount");
          final int _cursorIndexOfInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "instrumentHeightM");
          final List<SurveyPointEntity> _result = new ArrayList<SurveyPointEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SurveyPointEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final String _tmpSolution;
            _tmpSolution = _cursor.getString(_cursorIndexOfSolution);
            final int _tmpSatellites;
            _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            final Double _tmpHdop;
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _tmpHdop = null;
            } else {
              _tmpHdop = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Double _tmpVdop;
            if (_cursor.isNull(_cursorIndexOfVdop)) {
              _tmpVdop = null;
            } else {
              _tmpVdop = _cursor.getDouble(_cursorIndexOfVdop);
            }
            final Double _tmpCorrectionAgeSec;
            if (_cursor.isNull(_cursorIndexOfCorrectionAgeSec)) {
              _tmpCorrectionAgeSec = null;
            } else {
              _tmpCorrectionAgeSec = _cursor.getDouble(_cursorIndexOfCorrectionAgeSec);
            }
            final String _tmpReferenceStationId;
            if (_cursor.isNull(_cursorIndexOfReferenceStationId)) {
              _tmpReferenceStationId = null;
            } else {
              _tmpReferenceStationId = _cursor.getString(_cursorIndexOfReferenceStationId);
            }
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final double _tmpProjectX;
            _tmpProjectX = _cursor.getDouble(_cursorIndexOfProjectX);
            final double _tmpProjectY;
            _tmpProjectY = _cursor.getDouble(_cursorIndexOfProjectY);
            final double _tmpProjectElevation;
            _tmpProjectElevation = _cursor.getDouble(_cursorIndexOfProjectElevation);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            final String _tmpQcMessage;
            _tmpQcMessage = _cursor.getString(_cursorIndexOfQcMessage);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final int _tmpEpochCount;
            _tmpEpochCount = _cursor.getInt(_cursorIndexOfEpochCount);
            final Double _tmpSpreadM;
            if (_cursor.isNull(_cursorIndexOfSpreadM)) {
              _tmpSpreadM = null;
            } else {
              _tmpSpreadM = _cursor.getDouble(_cursorIndexOfSpreadM);
            }
            final double _tmpObservationSeconds;
            _tmpObservationSeconds = _cursor.getDouble(_cursorIndexOfObservationSeconds);
            final String _tmpRawGga;
            if (_cursor.isNull(_cursorIndexOfRawGga)) {
              _tmpRawGga = null;
            } else {
              _tmpRawGga = _cursor.getString(_cursorIndexOfRawGga);
            }
            final int _tmpReobservedCount;
            _tmpReobservedCount = _cursor.getInt(_cursorIndexOfReobservedCount);
            final Double _tmpInstrumentHeightM;
            if (_cursor.isNull(_cursorIndexOfInstrumentHeightM)) {
              _tmpInstrumentHeightM = null;
            } else {
              _tmpInstrumentHeightM = _cursor.getDouble(_cursorIndexOfInstrumentHeightM);
            }
            _item = new SurveyPointEntity(_tmpId,_tmpProjectId,_tmpName,_tmpTimestamp,_tmpOperator,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpCorrectionAgeSec,_tmpReferenceStationId,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpProjectX,_tmpProjectY,_tmpProjectElevation,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpQcResult,_tmpQcMessage,_tmpNotes,_tmpEpochCount,_tmpSpreadM,_tmpObservationSeconds,_tmpRawGga,_tmpReobservedCount,_tmpInstrumentHeightM);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The query runs only once here, so it is returned to the pool right after the cursor
          // closes, unlike in observe.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up a single point by id and resumes with the entity, or with null if no row has that id.
  @Override
  public Object get(final long id, final Continuation<? super SurveyPointEntity> $completion) {
    // The WHERE clause filters on id only, so the project the point belongs to plays no part in
    // the lookup.
    final String _sql = "SELECT * FROM survey_points WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SurveyPointEntity>() {
      @Override
      @Nullable
      public SurveyPointEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfReferenceStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "referenceStationId");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfProjectX = CursorUtil.getColumnIndexOrThrow(_cursor, "projectX");
          final int _cursorIndexOfProjectY = CursorUtil.getColumnIndexOrThrow(_cursor, "projectY");
          final int _cursorIndexOfProjectElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "projectElevation");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          final int _cursorIndexOfQcMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "qcMessage");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfEpochCount = CursorUtil.getColumnIndexOrThrow(_cursor, "epochCount");
          final int _cursorIndexOfSpreadM = CursorUtil.getColumnIndexOrThrow(_cursor, "spreadM");
          final int _cursorIndexOfObservationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "observationSeconds");
          final int _cursorIndexOfRawGga = CursorUtil.getColumnIndexOrThrow(_cursor, "rawGga");
          final int _cursorIndexOfReobservedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "reobservedCount");
          final int _cursorIndexOfInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "instrumentHeightM");
          final SurveyPointEntity _result;
          // Only the first row is read. Since the filter is on id, at most one row is expected,
          // and any further rows would be ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final String _tmpSolution;
            _tmpSolution = _cursor.getString(_cursorIndexOfSolution);
            final int _tmpSatellites;
            _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            final Double _tmpHdop;
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _tmpHdop = null;
            } else {
              _tmpHdop = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Double _tmpVdop;
            if (_cursor.isNull(_cursorIndexOfVdop)) {
              _tmpVdop = null;
            } else {
              _tmpVdop = _cursor.getDouble(_cursorIndexOfVdop);
            }
            final Double _tmpCorrectionAgeSec;
            if (_cursor.isNull(_cursorIndexOfCorrectionAgeSec)) {
              _tmpCorrectionAgeSec = null;
            } else {
              _tmpCorrectionAgeSec = _cursor.getDouble(_cursorIndexOfCorrectionAgeSec);
            }
            final String _tmpReferenceStationId;
            if (_cursor.isNull(_cursorIndexOfReferenceStationId)) {
              _tmpReferenceStationId = null;
            } else {
              _tmpReferenceStationId = _cursor.getString(_cursorIndexOfReferenceStationId);
            }
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final double _tmpProjectX;
            _tmpProjectX = _cursor.getDouble(_cursorIndexOfProjectX);
            final double _tmpProjectY;
            _tmpProjectY = _cursor.getDouble(_cursorIndexOfProjectY);
            final double _tmpProjectElevation;
            _tmpProjectElevation = _cursor.getDouble(_cursorIndexOfProjectElevation);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            final String _tmpQcMessage;
            _tmpQcMessage = _cursor.getString(_cursorIndexOfQcMessage);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final int _tmpEpochCount;
            _tmpEpochCount = _cursor.getInt(_cursorIndexOfEpochCount);
            final Double _tmpSpreadM;
            if (_cursor.isNull(_cursorIndexOfSpreadM)) {
              _tmpSpreadM = null;
            } else {
              _tmpSpreadM = _cursor.getDouble(_cursorIndexOfSpreadM);
            }
            final double _tmpObservationSeconds;
            _tmpObservationSeconds = _cursor.getDouble(_cursorIndexOfObservationSeconds);
            final String _tmpRawGga;
            if (_cursor.isNull(_cursorIndexOfRawGga)) {
              _tmpRawGga = null;
            } else {
              _tmpRawGga = _cursor.getString(_cursorIndexOfRawGga);
            }
            final int _tmpReobservedCount;
            _tmpReobservedCount = _cursor.getInt(_cursorIndexOfReobservedCount);
            final Double _tmpInstrumentHeightM;
            if (_cursor.isNull(_cursorIndexOfInstrumentHeightM)) {
              _tmpInstrumentHeightM = null;
            } else {
              _tmpInstrumentHeightM = _cursor.getDouble(_cursorIndexOfInstrumentHeightM);
            }
            _result = new SurveyPointEntity(_tmpId,_tmpProjectId,_tmpName,_tmpTimestamp,_tmpOperator,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpCorrectionAgeSec,_tmpReferenceStationId,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpProjectX,_tmpProjectY,_tmpProjectElevation,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpQcResult,_tmpQcMessage,_tmpNotes,_tmpEpochCount,_tmpSpreadM,_tmpObservationSeconds,_tmpRawGga,_tmpReobservedCount,_tmpInstrumentHeightM);
          } else {
            // No matching row gives null rather than an exception, so callers must handle a null
            // result.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the names of all points in one project, for example to check a new name against
  // existing ones. It suspends and can be cancelled like getAll.
  @Override
  public Object names(final long projectId, final Continuation<? super List<String>> $completion) {
    // There is no ORDER BY here, so SQLite makes no promise about the order of the names.
    // Duplicate names are returned as many times as they occur.
    final String _sql = "SELECT name FROM survey_points WHERE projectId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // The query selects a single column, so the name is always at index 0 and no lookup by
            // name is needed.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Room asks for this list to know which type converters this DAO depends on. It is empty because
  // every column maps straight to a long, int, double or String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
