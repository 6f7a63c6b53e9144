/*
 * Stores and reads point check records in the point_checks table through Room, mapping each row to
 * a PointCheckEntity with 30 columns. One insertion adapter, built once in the constructor, writes
 * new rows inside a transaction. Three readers run the same SELECT * row-to-entity mapping and
 * differ in their filter and how results are delivered. observe returns a Flow that re-runs its
 * query whenever point_checks changes, while forPoint and allFor each run once as suspend calls.
 * Every path goes through the single RoomDatabase held in __db, so all of them share its
 * connection pool, transaction state and table invalidation tracking.
 */
package com.lanmevan.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Unchecked and deprecation warnings are suppressed for the whole class, covering the raw Callable
 * and Continuation plumbing passed to the Room coroutine helpers below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PointCheckDao_Impl implements PointCheckDao {
  // The database every query and insert runs against; the Flow from observe also uses it to watch
  // invalidation of point_checks.
  private final RoomDatabase __db;

  // Holds the compiled INSERT for point_checks; it is created once and reused by every insert call
  // rather than rebuilt per row.
  private final EntityInsertionAdapter<PointCheckEntity> __insertionAdapterOfPointCheckEntity;

  // Only wires fields; no SQL runs here, so building the DAO is cheap and stays valid as long as
  // the given database is open.
  public PointCheckDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter pairs an INSERT text with a bind step; the placeholder order in createQuery and
    // the index order in bind must line up one to one, or values land in the wrong columns.
    this.__insertionAdapterOfPointCheckEntity = new EntityInsertionAdapter<PointCheckEntity>(__db) {
      @Override
      protected @NonNull String createQuery() {
        // There are 30 columns and 30 placeholders, and the first placeholder is wrapped in
        // nullif, so an id of 0 is stored as NULL and the database picks the id instead. For
        // example, an entity with id 0 gets whatever row id the insert produces, while one with id
        // 7 is written with 7. OR ABORT makes a constraint conflict, such as a repeated id, fail
        // the statement and throw rather than replace or skip the row.
        return "INSERT OR ABORT INTO `point_checks` (`id`,`projectId`,`pointId`,`pointName`,`timestamp`,`operator`,`originalE`,`originalN`,`originalZ`,`checkE`,`checkN`,`checkZ`,`deltaE`,`deltaN`,`deltaZ`,`horizontalM`,`horizontalTolM`,`verticalTolM`,`verdict`,`rawLatitude`,`rawLongitude`,`rawEllipsoidalHeight`,`solution`,`satellites`,`hdop`,`vdop`,`correctionAgeSec`,`instrumentHeightM`,`epochCount`,`qcResult`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the placeholders from one entity, indexed from 1 as SQLite expects; index 1 feeds
      // the nullif wrapper above, so the raw id, including 0, is always bound here.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PointCheckEntity entity) {
        // Long-valued fields (ids, timestamp, counts) use bindLong, and the int satellites and
        // epochCount values are widened to long the same way.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProjectId());
        statement.bindLong(3, entity.getPointId());
        // Text fields (pointName, operator, verdict, solution, qcResult) are bound with bindString
        // and have no null branch, unlike hdop, vdop and correctionAgeSec below.
        statement.bindString(4, entity.getPointName());
        statement.bindLong(5, entity.getTimestamp());
        statement.bindString(6, entity.getOperator());
        statement.bindDouble(7, entity.getOriginalE());
        statement.bindDouble(8, entity.getOriginalN());
        statement.bindDouble(9, entity.getOriginalZ());
        statement.bindDouble(10, entity.getCheckE());
        statement.bindDouble(11, entity.getCheckN());
        statement.bindDouble(12, entity.getCheckZ());
        statement.bindDouble(13, entity.getDeltaE());
        statement.bindDouble(14, entity.getDeltaN());
        statement.bindDouble(15, entity.getDeltaZ());
        statement.bindDouble(16, entity.getHorizontalM());
        statement.bindDouble(17, entity.getHorizontalTolM());
        statement.bindDouble(18, entity.getVerticalTolM());
        // The verdict is kept as free text; its stored value is whatever string the entity holds,
        // with no check here against a fixed set.
        statement.bindString(19, entity.getVerdict());
        statement.bindDouble(20, entity.getRawLatitude());
        statement.bindDouble(21, entity.getRawLongitude());
        statement.bindDouble(22, entity.getRawEllipsoidalHeight());
        statement.bindString(23, entity.getSolution());
        statement.bindLong(24, entity.getSatellites());
        // hdop, vdop and correctionAgeSec are nullable boxed Doubles, so each is tested first and
        // written as SQL NULL when missing; calling bindDouble on a null Double would fail while
        // unboxing.
        if (entity.getHdop() == null) {
          statement.bindNull(25);
        } else {
          statement.bindDouble(25, entity.getHdop());
        }
        if (entity.getVdop() == null) {
          statement.bindNull(26);
        } else {
          statement.bindDouble(26, entity.getVdop());
        }
        if (entity.getCorrectionAgeSec() == null) {
          statement.bindNull(27);
        } else {
          statement.bindDouble(27, entity.getCorrectionAgeSec());
        }
        // From here the bindings are plain primitives and a string again, with the last index at
        // 30 matching the final placeholder.
        statement.bindDouble(28, entity.getInstrumentHeightM());
        statement.bindLong(29, entity.getEpochCount());
        statement.bindString(30, entity.getQcResult());
      }
    };
  }

  // Suspend-style entry point in the Kotlin continuation form: the returned Object is either the
  // row id or the coroutine suspension marker, and the real result reaches the caller through the
  // continuation.
  @Override
  public Object insert(final PointCheckEntity check, final Continuation<? super Long> $completion) {
    // The true flag asks Room to run the callable on its write path, off the caller's thread, so
    // the insert never blocks the calling coroutine's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The explicit transaction makes the insert all-or-nothing; if insertAndReturnId throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back.
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the new row id, so a caller who passed id 0 learns the id
          // the database assigned.
          final Long _result = __insertionAdapterOfPointCheckEntity.insertAndReturnId(check);
          // Marking success must come before endTransaction; without this call the finally block
          // would roll the insert back even though it worked.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Always runs, either committing after a successful mark or rolling back after an
          // exception, so the transaction is never left open.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a cold Flow of all checks for one project, newest first; it emits a fresh full list
  // every time point_checks is invalidated, not just the changed rows.
  @Override
  public Flow<List<PointCheckEntity>> observe(final long projectId) {
    // Rows with equal timestamps are ordered by id descending, so the order is stable. For
    // example, rows (id 3, t 100), (id 4, t 100) and (id 2, t 200) come out as 2, 4, 3.
    final String _sql = "SELECT * FROM point_checks WHERE projectId = ? ORDER BY timestamp DESC, id DESC";
    // Acquires a pooled query with one argument slot; the same object is reused for every re-run
    // of the Flow, which is why it is not released after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The project id is bound once here, so each emission of the Flow filters by this same
    // project.
    _statement.bindLong(_argIndex, projectId);
    // The table array names what Room watches: any write to point_checks, including through insert
    // above, triggers this callable again. The false flag means each read does not open its own
    // transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"point_checks"}, new Callable<List<PointCheckEntity>>() {
      @Override
      @NonNull
      public List<PointCheckEntity> call() throws Exception {
        // Runs the pooled statement; the false argument means the cursor is not copied, so it must
        // be closed before the callable returns.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than per row; a missing
          // column throws at once instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "pointId");
          final int _cursorIndexOfPointName = CursorUtil.getColumnIndexOrThrow(_cursor, "pointName");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfOriginalE = CursorUtil.getColumnIndexOrThrow(_cursor, "originalE");
          final int _cursorIndexOfOriginalN = CursorUtil.getColumnIndexOrThrow(_cursor, "originalN");
          final int _cursorIndexOfOriginalZ = CursorUtil.getColumnIndexOrThrow(_cursor, "originalZ");
          final int _cursorIndexOfCheckE = CursorUtil.getColumnIndexOrThrow(_cursor, "checkE");
          final int _cursorIndexOfCheckN = CursorUtil.getColumnIndexOrThrow(_cursor, "checkN");
          final int _cursorIndexOfCheckZ = CursorUtil.getColumnIndexOrThrow(_cursor, "checkZ");
          final int _cursorIndexOfDeltaE = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaE");
          final int _cursorIndexOfDeltaN = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaN");
          final int _cursorIndexOfDeltaZ = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaZ");
          final int _cursorIndexOfHorizontalM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalM");
          final int _cursorIndexOfHorizontalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalTolM");
          final int _cursorIndexOfVerticalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalTolM");
          final int _cursorIndexOfVerdict = CursorUtil.getColumnIndexOrThrow(_cursor, "verdict");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "instrumentHeightM");
          final int _cursorIndexOfEpochCount = CursorUtil.getColumnIndexOrThrow(_cursor, "epochCount");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          // The list is sized from the cursor's row count up front; an empty result gives an empty
          // list, never null.
          final List<PointCheckEntity> _result = new ArrayList<PointCheckEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits each row exactly once and
          // does nothing when there are no rows.
          while (_cursor.moveToNext()) {
            final PointCheckEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final long _tmpPointId;
            _tmpPointId = _cursor.getLong(_cursorIndexOfPointId);
            final String _tmpPointName;
            _tmpPointName = _cursor.getString(_cursorIndexOfPointName);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final double _tmpOriginalE;
            _tmpOriginalE = _cursor.getDouble(_cursorIndexOfOriginalE);
            final double _tmpOriginalN;
            _tmpOriginalN = _cursor.getDouble(_cursorIndexOfOriginalN);
            final double _tmpOriginalZ;
            _tmpOriginalZ = _cursor.getDouble(_cursorIndexOfOriginalZ);
            final double _tmpCheckE;
            _tmpCheckE = _cursor.getDouble(_cursorIndexOfCheckE);
            final double _tmpCheckN;
            _tmpCheckN = _cursor.getDouble(_cursorIndexOfCheckN);
            final double _tmpCheckZ;
            _tmpCheckZ = _cursor.getDouble(_cursorIndexOfCheckZ);
            final double _tmpDeltaE;
            _tmpDeltaE = _cursor.getDouble(_cursorIndexOfDeltaE);
            final double _tmpDeltaN;
            _tmpDeltaN = _cursor.getDouble(_cursorIndexOfDeltaN);
            final double _tmpDeltaZ;
            _tmpDeltaZ = _cursor.getDouble(_cursorIndexOfDeltaZ);
            final double _tmpHorizontalM;
            _tmpHorizontalM = _cursor.getDouble(_cursorIndexOfHorizontalM);
            final double _tmpHorizontalTolM;
            _tmpHorizontalTolM = _cursor.getDouble(_cursorIndexOfHorizontalTolM);
            final double _tmpVerticalTolM;
            _tmpVerticalTolM = _cursor.getDouble(_cursorIndexOfVerticalTolM);
            final String _tmpVerdict;
            _tmpVerdict = _cursor.getString(_cursorIndexOfVerdict);
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final String _tmpSolution;
            _tmpSolution = _cursor.getString(_cursorIndexOfSolution);
            final int _tmpSatellites;
            // satellites is read with getInt; it was stored via bindLong, so any value written
            // from an int round-trips unchanged.
            _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            // The isNull check keeps a stored NULL as a Java null; reading it straight through
            // getDouble would give a number, and the entity could no longer tell an absent value
            // from a real one.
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
            final double _tmpInstrumentHeightM;
            _tmpInstrumentHeightM = _cursor.getDouble(_cursorIndexOfInstrumentHeightM);
            final int _tmpEpochCount;
            _tmpEpochCount = _cursor.getInt(_cursorIndexOfEpochCount);
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            // Arguments are passed by position and must follow the entity constructor's parameter
            // order exactly; swapping two doubles such as checkE and checkN would compile and
            // silently mix the fields up.
            _item = new PointCheckEntity(_tmpId,_tmpProjectId,_tmpPointId,_tmpPointName,_tmpTimestamp,_tmpOperator,_tmpOriginalE,_tmpOriginalN,_tmpOriginalZ,_tmpCheckE,_tmpCheckN,_tmpCheckZ,_tmpDeltaE,_tmpDeltaN,_tmpDeltaZ,_tmpHorizontalM,_tmpHorizontalTolM,_tmpVerticalTolM,_tmpVerdict,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpCorrectionAgeSec,_tmpInstrumentHeightM,_tmpEpochCount,_tmpQcResult);
            _result.add(_item);
          }
          // A new list is built for each run of the query, so each emission of the Flow is its own
          // list.
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup throws, but the pooled
          // statement stays held for later re-runs.
          _cursor.close();
        }
      }

      // The pooled statement is returned only when this callable is garbage-collected, because the
      // Flow may run the query again at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot read of every check for a single point, newest first, with the same sort rule as
  // observe; the result is delivered through the continuation.
  @Override
  public Object forPoint(final long pointId, final Continuation<? super List<PointCheckEntity>> $completion) {
    // The filter is pointId rather than projectId, so the list can include checks from any project
    // recorded against that point id.
    final String _sql = "SELECT * FROM point_checks WHERE pointId = ? ORDER BY timestamp DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pointId);
    // The signal lets Room cancel the running SQLite query if the calling coroutine is cancelled
    // while it waits.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the read outside a transaction; the signal is passed alongside the
    // callable so cancellation can reach the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PointCheckEntity>>() {
      @Override
      @NonNull
      public List<PointCheckEntity> call() throws Exception {
        // Same cursor setup as observe, but the statement is used once, so it can be released as
        // soon as reading ends.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "pointId");
          final int _cursorIndexOfPointName = CursorUtil.getColumnIndexOrThrow(_cursor, "pointName");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfOriginalE = CursorUtil.getColumnIndexOrThrow(_cursor, "originalE");
          final int _cursorIndexOfOriginalN = CursorUtil.getColumnIndexOrThrow(_cursor, "originalN");
          final int _cursorIndexOfOriginalZ = CursorUtil.getColumnIndexOrThrow(_cursor, "originalZ");
          final int _cursorIndexOfCheckE = CursorUtil.getColumnIndexOrThrow(_cursor, "checkE");
          final int _cursorIndexOfCheckN = CursorUtil.getColumnIndexOrThrow(_cursor, "checkN");
          final int _cursorIndexOfCheckZ = CursorUtil.getColumnIndexOrThrow(_cursor, "checkZ");
          final int _cursorIndexOfDeltaE = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaE");
          final int _cursorIndexOfDeltaN = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaN");
          final int _cursorIndexOfDeltaZ = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaZ");
          final int _cursorIndexOfHorizontalM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalM");
          final int _cursorIndexOfHorizontalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalTolM");
          final int _cursorIndexOfVerticalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalTolM");
          final int _cursorIndexOfVerdict = CursorUtil.getColumnIndexOrThrow(_cursor, "verdict");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "instrumentHeightM");
          final int _cursorIndexOfEpochCount = CursorUtil.getColumnIndexOrThrow(_cursor, "epochCount");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          // An empty list results when no check exists for the point; callers never get null here.
          final List<PointCheckEntity> _result = new ArrayList<PointCheckEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PointCheckEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final long _tmpPointId;
            _tmpPointId = _cursor.getLong(_cursorIndexOfPointId);
            final String _tmpPointName;
            _tmpPointName = _cursor.getString(_cursorIndexOfPointName);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final double _tmpOriginalE;
            _tmpOriginalE = _cursor.getDouble(_cursorIndexOfOriginalE);
            final double _tmpOriginalN;
            _tmpOriginalN = _cursor.getDouble(_cursorIndexOfOriginalN);
            final double _tmpOriginalZ;
            _tmpOriginalZ = _cursor.getDouble(_cursorIndexOfOriginalZ);
            final double _tmpCheckE;
            _tmpCheckE = _cursor.getDouble(_cursorIndexOfCheckE);
            final double _tmpCheckN;
            _tmpCheckN = _cursor.getDouble(_cursorIndexOfCheckN);
            final double _tmpCheckZ;
            _tmpCheckZ = _cursor.getDouble(_cursorIndexOfCheckZ);
            final double _tmpDeltaE;
            _tmpDeltaE = _cursor.getDouble(_cursorIndexOfDeltaE);
            final double _tmpDeltaN;
            _tmpDeltaN = _cursor.getDouble(_cursorIndexOfDeltaN);
            final double _tmpDeltaZ;
            _tmpDeltaZ = _cursor.getDouble(_cursorIndexOfDeltaZ);
            final double _tmpHorizontalM;
            _tmpHorizontalM = _cursor.getDouble(_cursorIndexOfHorizontalM);
            final double _tmpHorizontalTolM;
            _tmpHorizontalTolM = _cursor.getDouble(_cursorIndexOfHorizontalTolM);
            final double _tmpVerticalTolM;
            _tmpVerticalTolM = _cursor.getDouble(_cursorIndexOfVerticalTolM);
            final String _tmpVerdict;
            _tmpVerdict = _cursor.getString(_cursorIndexOfVerdict);
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final String _tmpSolution;
            _tmpSolution = _cursor.getString(_cursorIndexOfSolution);
            final int _tmpSatellites;
            _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            // Each of the three optional measurements gets its own null test, so one missing value
            // never blanks the others in the same row.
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
            final double _tmpInstrumentHeightM;
            _tmpInstrumentHeightM = _cursor.getDouble(_cursorIndexOfInstrumentHeightM);
            final int _tmpEpochCount;
            _tmpEpochCount = _cursor.getInt(_cursorIndexOfEpochCount);
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            // Every column is copied into the entity, including the nullable ones, so the object
            // matches the stored row field for field.
            _item = new PointCheckEntity(_tmpId,_tmpProjectId,_tmpPointId,_tmpPointName,_tmpTimestamp,_tmpOperator,_tmpOriginalE,_tmpOriginalN,_tmpOriginalZ,_tmpCheckE,_tmpCheckN,_tmpCheckZ,_tmpDeltaE,_tmpDeltaN,_tmpDeltaZ,_tmpHorizontalM,_tmpHorizontalTolM,_tmpVerticalTolM,_tmpVerdict,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpCorrectionAgeSec,_tmpInstrumentHeightM,_tmpEpochCount,_tmpQcResult);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the statement is released, so the statement is not
          // returned to the pool while a cursor still reads from it.
          _cursor.close();
          // Releasing returns the statement to Room's pool right away, which is correct here
          // because nothing reuses it after this single read.
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot read of all checks in a project, delivered through the continuation like forPoint.
  @Override
  public Object allFor(final long projectId,
      final Continuation<? super List<PointCheckEntity>> $completion) {
    // There is no ORDER BY, so SQL defines no row order; callers that need a stable order must
    // sort the result themselves.
    final String _sql = "SELECT * FROM point_checks WHERE projectId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    // As in forPoint, a cancellation signal ties the query's lifetime to the calling coroutine.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PointCheckEntity>>() {
      @Override
      @NonNull
      public List<PointCheckEntity> call() throws Exception {
        // The statement is used for this single query and then released in the finally block
        // below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "pointId");
          final int _cursorIndexOfPointName = CursorUtil.getColumnIndexOrThrow(_cursor, "pointName");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfOriginalE = CursorUtil.getColumnIndexOrThrow(_cursor, "originalE");
          final int _cursorIndexOfOriginalN = CursorUtil.getColumnIndexOrThrow(_cursor, "originalN");
          final int _cursorIndexOfOriginalZ = CursorUtil.getColumnIndexOrThrow(_cursor, "originalZ");
          final int _cursorIndexOfCheckE = CursorUtil.getColumnIndexOrThrow(_cursor, "checkE");
          final int _cursorIndexOfCheckN = CursorUtil.getColumnIndexOrThrow(_cursor, "checkN");
          final int _cursorIndexOfCheckZ = CursorUtil.getColumnIndexOrThrow(_cursor, "checkZ");
          final int _cursorIndexOfDeltaE = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaE");
          final int _cursorIndexOfDeltaN = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaN");
          final int _cursorIndexOfDeltaZ = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaZ");
          final int _cursorIndexOfHorizontalM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalM");
          final int _cursorIndexOfHorizontalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalTolM");
          final int _cursorIndexOfVerticalTolM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalTolM");
          final int _cursorIndexOfVerdict = CursorUtil.getColumnIndexOrThrow(_cursor, "verdict");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfInstrumentHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "instrumentHeightM");
          final int _cursorIndexOfEpochCount = CursorUtil.getColumnIndexOrThrow(_cursor, "epochCount");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          // The capacity comes from the row count, so a project with no checks yields an empty
          // list.
          final List<PointCheckEntity> _result = new ArrayList<PointCheckEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PointCheckEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final long _tmpPointId;
            _tmpPointId = _cursor.getLong(_cursorIndexOfPointId);
            final String _tmpPointName;
            _tmpPointName = _cursor.getString(_cursorIndexOfPointName);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final double _tmpOriginalE;
            _tmpOriginalE = _cursor.getDouble(_cursorIndexOfOriginalE);
            final double _tmpOriginalN;
            _tmpOriginalN = _cursor.getDouble(_cursorIndexOfOriginalN);
            final double _tmpOriginalZ;
            _tmpOriginalZ = _cursor.getDouble(_cursorIndexOfOriginalZ);
            final double _tmpCheckE;
            _tmpCheckE = _cursor.getDouble(_cursorIndexOfCheckE);
            final double _tmpCheckN;
            _tmpCheckN = _cursor.getDouble(_cursorIndexOfCheckN);
            final double _tmpCheckZ;
            _tmpCheckZ = _cursor.getDouble(_cursorIndexOfCheckZ);
            final double _tmpDeltaE;
            _tmpDeltaE = _cursor.getDouble(_cursorIndexOfDeltaE);
            final double _tmpDeltaN;
            _tmpDeltaN = _cursor.getDouble(_cursorIndexOfDeltaN);
            final double _tmpDeltaZ;
            _tmpDeltaZ = _cursor.getDouble(_cursorIndexOfDeltaZ);
            final double _tmpHorizontalM;
            _tmpHorizontalM = _cursor.getDouble(_cursorIndexOfHorizontalM);
            final double _tmpHorizontalTolM;
            _tmpHorizontalTolM = _cursor.getDouble(_cursorIndexOfHorizontalTolM);
            final double _tmpVerticalTolM;
            _tmpVerticalTolM = _cursor.getDouble(_cursorIndexOfVerticalTolM);
            final String _tmpVerdict;
            _tmpVerdict = _cursor.getString(_cursorIndexOfVerdict);
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final String _tmpSolution;
            _tmpSolution = _cursor.getString(_cursorIndexOfSolution);
            final int _tmpSatellites;
            _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            // A NULL hdop comes back as null, matching the null branch used when the row was
            // written.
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
            final double _tmpInstrumentHeightM;
            _tmpInstrumentHeightM = _cursor.getDouble(_cursorIndexOfInstrumentHeightM);
            final int _tmpEpochCount;
            _tmpEpochCount = _cursor.getInt(_cursorIndexOfEpochCount);
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            // The rows are built the same way as in observe and forPoint, so all three readers
            // give identical entities for the same stored row.
            _item = new PointCheckEntity(_tmpId,_tmpProjectId,_tmpPointId,_tmpPointName,_tmpTimestamp,_tmpOperator,_tmpOriginalE,_tmpOriginalN,_tmpOriginalZ,_tmpCheckE,_tmpCheckN,_tmpCheckZ,_tmpDeltaE,_tmpDeltaN,_tmpDeltaZ,_tmpHorizontalM,_tmpHorizontalTolM,_tmpVerticalTolM,_tmpVerdict,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpCorrectionAgeSec,_tmpInstrumentHeightM,_tmpEpochCount,_tmpQcResult);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor first and then releasing the statement follows the same order as in
          // forPoint.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists the type converter classes this DAO depends on; it is empty because every column maps
  // directly to a long, int, double, Double or String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
