/*
 * Stores, updates, deletes and reads rows of the coordinate_systems table and turns each row into
 * a CoordinateSystemEntity with 33 constructor arguments, and also counts the projects rows that
 * refer to a given coordinate-system id. The writes go through three statement adapters built once
 * in the constructor. Each write runs inside its own transaction on the database's write path,
 * through CoroutinesRoom.execute, so callers suspend instead of blocking. The reads follow one
 * pattern: acquire a pooled RoomSQLiteQuery, bind the id if there is one, run it through
 * DBUtil.query, look up column indexes by name, and copy each row field by field. The two observe
 * methods return Flows that re-run their query whenever the coordinate_systems table is
 * invalidated. The one-shot reads release their statement as soon as the query ends.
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
 * Implements CoordinateSystemDao on top of a single RoomDatabase, and every method shares that
 * database handle. The only mutable state lives in the adapters' compiled statements and in the
 * pooled query objects. Writes go through the adapters. Reads map cursor columns by name, so
 * column order in the table does not matter, but each column name must exist.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CoordinateSystemDao_Impl implements CoordinateSystemDao {
  // The database that every adapter, query and transaction in this class runs against. The Flows
  // register their table names with it, so writes made through it trigger re-queries.
  private final RoomDatabase __db;

  // Holds the INSERT statement and its 33-parameter binding. It is created once per DAO instance
  // and reused by every insert call.
  private final EntityInsertionAdapter<CoordinateSystemEntity> __insertionAdapterOfCoordinateSystemEntity;

  // Holds the DELETE-by-id statement. Only the entity's id takes part in matching a row.
  private final EntityDeletionOrUpdateAdapter<CoordinateSystemEntity> __deletionAdapterOfCoordinateSystemEntity;

  // Holds the full-row UPDATE statement, which rewrites all 33 columns of the row whose id matches
  // the entity's id.
  private final EntityDeletionOrUpdateAdapter<CoordinateSystemEntity> __updateAdapterOfCoordinateSystemEntity;

  // Builds the three adapters up front so the SQL text and binding code exist once per DAO. No
  // query runs here; the adapters run their SQL only when insert, delete or update calls them.
  public CoordinateSystemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The anonymous subclass supplies both the SQL and the binding. The placeholder positions in
    // createQuery and the bind indexes below must stay in step with each other.
    this.__insertionAdapterOfCoordinateSystemEntity = new EntityInsertionAdapter<CoordinateSystemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so an entity built with id 0 gets a row
        // key chosen by SQLite when id is the integer primary key. A nonzero id such as 7 is
        // stored as 7. If row 7 already exists, OR ABORT makes the statement fail with a
        // constraint error instead of replacing the row.
        return "INSERT OR ABORT INTO `coordinate_systems` (`id`,`name`,`version`,`ellipsoidName`,`semiMajorM`,`invFlattening`,`projectionType`,`utmZone`,`utmNorth`,`centralMeridianDeg`,`originLatitudeDeg`,`scaleFactor`,`falseEasting`,`falseNorthing`,`averageLatitudeDeg`,`projectionHeightM`,`datumType`,`datumDirection`,`txM`,`tyM`,`tzM`,`rxArcSec`,`ryArcSec`,`rzArcSec`,`scalePpm`,`rotationConvention`,`hAdjType`,`hAdjEasting`,`hAdjNorthing`,`vAdjType`,`vAdjDz`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the 33 values in the same order as the column list in createQuery, 1-based. Moving a
      // column in the SQL without moving its bind call here would silently store values in the
      // wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CoordinateSystemEntity entity) {
        // Binds the raw id, which the nullif in the SQL maps to NULL when it is 0.
        statement.bindLong(1, entity.getId());
        // Text fields are bound with bindString and no null branch, so the entity's string getters
        // are expected to return non-null values.
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getVersion());
        statement.bindString(4, entity.getEllipsoidName());
        statement.bindDouble(5, entity.getSemiMajorM());
        statement.bindDouble(6, entity.getInvFlattening());
        statement.bindString(7, entity.getProjectionType());
        statement.bindLong(8, entity.getUtmZone());
        // SQLite has no boolean type, so utmNorth is stored as the integer 1 for true and 0 for
        // false. The readers below turn any nonzero value back into true.
        final int _tmp = entity.getUtmNorth() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindDouble(10, entity.getCentralMeridianDeg());
        statement.bindDouble(11, entity.getOriginLatitudeDeg());
        statement.bindDouble(12, entity.getScaleFactor());
        statement.bindDouble(13, entity.getFalseEasting());
        statement.bindDouble(14, entity.getFalseNorthing());
        statement.bindDouble(15, entity.getAverageLatitudeDeg());
        statement.bindDouble(16, entity.getProjectionHeightM());
        statement.bindString(17, entity.getDatumType());
        statement.bindString(18, entity.getDatumDirection());
        statement.bindDouble(19, entity.getTxM());
        statement.bindDouble(20, entity.getTyM());
        statement.bindDouble(21, entity.getTzM());
        statement.bindDouble(22, entity.getRxArcSec());
        statement.bindDouble(23, entity.getRyArcSec());
        statement.bindDouble(24, entity.getRzArcSec());
        statement.bindDouble(25, entity.getScalePpm());
        statement.bindString(26, entity.getRotationConvention());
        statement.bindString(27, entity.getHAdjType());
        statement.bindDouble(28, entity.getHAdjEasting());
        statement.bindDouble(29, entity.getHAdjNorthing());
        statement.bindString(30, entity.getVAdjType());
        statement.bindDouble(31, entity.getVAdjDz());
        // createdAt and updatedAt are bound as 64-bit integers exactly as the entity holds them.
        // This statement does not fill in or change either timestamp.
        statement.bindLong(32, entity.getCreatedAt());
        statement.bindLong(33, entity.getUpdatedAt());
      }
    };
    // Deletes by primary-key value alone. An entity whose id matches no row deletes nothing and
    // raises no error.
    this.__deletionAdapterOfCoordinateSystemEntity = new EntityDeletionOrUpdateAdapter<CoordinateSystemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only one placeholder, bound from getId(), so the other fields of the passed entity have
        // no effect on which row is removed.
        return "DELETE FROM `coordinate_systems` WHERE `id` = ?";
      }

      // Binds only the id. A stale copy of an entity still deletes the current row that has the
      // same id.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CoordinateSystemEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Updates a whole row at once. All 33 columns are overwritten from the entity, so fields the
    // caller did not mean to change must still hold their current values.
    this.__updateAdapterOfCoordinateSystemEntity = new EntityDeletionOrUpdateAdapter<CoordinateSystemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list has 33 placeholders and the WHERE clause adds a 34th. id is both set and
        // matched, so binding the same value twice leaves the key unchanged. OR ABORT makes a
        // constraint violation fail the statement without partial changes.
        return "UPDATE OR ABORT `coordinate_systems` SET `id` = ?,`name` = ?,`version` = ?,`ellipsoidName` = ?,`semiMajorM` = ?,`invFlattening` = ?,`projectionType` = ?,`utmZone` = ?,`utmNorth` = ?,`centralMeridianDeg` = ?,`originLatitudeDeg` = ?,`scaleFactor` = ?,`falseEasting` = ?,`falseNorthing` = ?,`averageLatitudeDeg` = ?,`projectionHeightM` = ?,`datumType` = ?,`datumDirection` = ?,`txM` = ?,`tyM` = ?,`tzM` = ?,`rxArcSec` = ?,`ryArcSec` = ?,`rzArcSec` = ?,`scalePpm` = ?,`rotationConvention` = ?,`hAdjType` = ?,`hAdjEasting` = ?,`hAdjNorthing` = ?,`vAdjType` = ?,`vAdjDz` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      // Binds the same 33 values as the insert adapter, in the same order, plus the WHERE key at
      // position 34.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CoordinateSystemEntity entity) {
        // Unlike the insert, no nullif applies here. An id of 0 is bound as 0 and matches only a
        // row whose key is actually 0.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getVersion());
        statement.bindString(4, entity.getEllipsoidName());
        statement.bindDouble(5, entity.getSemiMajorM());
        statement.bindDouble(6, entity.getInvFlattening());
        statement.bindString(7, entity.getProjectionType());
        statement.bindLong(8, entity.getUtmZone());
        // Same boolean-to-integer mapping as the insert path, so updated rows read back the same
        // way as inserted ones.
        final int _tmp = entity.getUtmNorth() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindDouble(10, entity.getCentralMeridianDeg());
        statement.bindDouble(11, entity.getOriginLatitudeDeg());
        statement.bindDouble(12, entity.getScaleFactor());
        statement.bindDouble(13, entity.getFalseEasting());
        statement.bindDouble(14, entity.getFalseNorthing());
        statement.bindDouble(15, entity.getAverageLatitudeDeg());
        statement.bindDouble(16, entity.getProjectionHeightM());
        statement.bindString(17, entity.getDatumType());
        statement.bindString(18, entity.getDatumDirection());
        statement.bindDouble(19, entity.getTxM());
        statement.bindDouble(20, entity.getTyM());
        statement.bindDouble(21, entity.getTzM());
        statement.bindDouble(22, entity.getRxArcSec());
        statement.bindDouble(23, entity.getRyArcSec());
        statement.bindDouble(24, entity.getRzArcSec());
        statement.bindDouble(25, entity.getScalePpm());
        statement.bindString(26, entity.getRotationConvention());
        statement.bindString(27, entity.getHAdjType());
        statement.bindDouble(28, entity.getHAdjEasting());
        statement.bindDouble(29, entity.getHAdjNorthing());
        statement.bindString(30, entity.getVAdjType());
        statement.bindDouble(31, entity.getVAdjDz());
        statement.bindLong(32, entity.getCreatedAt());
        statement.bindLong(33, entity.getUpdatedAt());
        // The WHERE key comes from the same getter as position 1. If no row has that id, the
        // update changes nothing and returns no error.
        statement.bindLong(34, entity.getId());
      }
    };
  }

  // Suspending insert that resolves to the new row's key. The true flag tells
  // CoroutinesRoom.execute to use the database's transaction executor, so concurrent writes from
  // this DAO are serialized.
  @Override
  public Object insert(final CoordinateSystemEntity entity,
      final Continuation<? super Long> $completion) {
    // The Callable body runs on the executor chosen by CoroutinesRoom.execute. Its return value or
    // exception is delivered to the suspended caller through $completion.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Opens an explicit transaction so the insert is either committed whole or rolled back if
        // anything below throws.
        __db.beginTransaction();
        try {
          // insertAndReturnId yields the SQLite row id of the inserted row. For an entity with id
          // 0 this is the key SQLite assigned, for example 12 in a table whose highest key was 11.
          // For a nonzero id it is that id.
          final Long _result = __insertionAdapterOfCoordinateSystemEntity.insertAndReturnId(entity);
          // Marks the transaction for commit only after the insert returned normally. An exception
          // skips this line, so endTransaction rolls back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Always ends the transaction in finally. It commits if it was marked successful and
          // rolls back otherwise, so a failed insert never leaves a transaction open.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspending delete that resolves to Unit. The count of removed rows that the adapter computes
  // is not passed back to the caller.
  @Override
  public Object delete(final CoordinateSystemEntity entity,
      final Continuation<? super Unit> $completion) {
    // Runs on the transaction executor like insert, so a delete cannot interleave with another
    // write from this DAO.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity's id and runs the DELETE. Zero matching rows is a normal
          // outcome here, and the transaction still commits.
          __deletionAdapterOfCoordinateSystemEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspending whole-row update keyed by the entity's id. It resolves to Unit whether or not a row
  // matched.
  @Override
  public Object update(final CoordinateSystemEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs the 34-parameter UPDATE. A missing row is not reported. On a constraint failure
          // handle throws, setTransactionSuccessful is skipped, and the finally block rolls back.
          __updateAdapterOfCoordinateSystemEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the full table, sorted by name, and emits again after every
  // invalidation of coordinate_systems. Any insert, update or delete through this database
  // therefore produces a fresh list.
  @Override
  public Flow<List<CoordinateSystemEntity>> observeAll() {
    // COLLATE NOCASE sorts names without regard to ASCII letter case, so "alpha" comes before
    // "Beta", which plain binary ordering would put after it.
    final String _sql = "SELECT * FROM coordinate_systems ORDER BY name COLLATE NOCASE";
    // The query has no parameters, so it is acquired with 0 arguments. This one statement object
    // is reused for every re-run of the Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query does not run inside a transaction. The table-name array is what links
    // invalidation of coordinate_systems to a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"coordinate_systems"}, new Callable<List<CoordinateSystemEntity>>() {
      @Override
      @NonNull
      public List<CoordinateSystemEntity> call() throws Exception {
        // Runs the query without copying the cursor into memory and without a cancellation signal.
        // Each re-run of the Flow opens a fresh cursor on the shared statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Resolves each column's index by name once per query rather than once per row.
          // getColumnIndexOrThrow fails immediately if the table lacks a column the entity
          // expects.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfEllipsoidName = CursorUtil.getColumnIndexOrThrow(_cursor, "ellipsoidName");
          final int _cursorIndexOfSemiMajorM = CursorUtil.getColumnIndexOrThrow(_cursor, "semiMajorM");
          final int _cursorIndexOfInvFlattening = CursorUtil.getColumnIndexOrThrow(_cursor, "invFlattening");
          final int _cursorIndexOfProjectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionType");
          final int _cursorIndexOfUtmZone = CursorUtil.getColumnIndexOrThrow(_cursor, "utmZone");
          final int _cursorIndexOfUtmNorth = CursorUtil.getColumnIndexOrThrow(_cursor, "utmNorth");
          final int _cursorIndexOfCentralMeridianDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "centralMeridianDeg");
          final int _cursorIndexOfOriginLatitudeDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "originLatitudeDeg");
          final int _cursorIndexOfScaleFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "scaleFactor");
          final int _cursorIndexOfFalseEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "falseEasting");
          final int _cursorIndexOfFalseNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "falseNorthing");
          final int _cursorIndexOfAverageLatitudeDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "averageLatitudeDeg");
          final int _cursorIndexOfProjectionHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionHeightM");
          final int _cursorIndexOfDatumType = CursorUtil.getColumnIndexOrThrow(_cursor, "datumType");
          final int _cursorIndexOfDatumDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "datumDirection");
          final int _cursorIndexOfTxM = CursorUtil.getColumnIndexOrThrow(_cursor, "txM");
          final int _cursorIndexOfTyM = CursorUtil.getColumnIndexOrThrow(_cursor, "tyM");
          final int _cursorIndexOfTzM = CursorUtil.getColumnIndexOrThrow(_cursor, "tzM");
          final int _cursorIndexOfRxArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "rxArcSec");
          final int _cursorIndexOfRyArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "ryArcSec");
          final int _cursorIndexOfRzArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "rzArcSec");
          final int _cursorIndexOfScalePpm = CursorUtil.getColumnIndexOrThrow(_cursor, "scalePpm");
          final int _cursorIndexOfRotationConvention = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationConvention");
          final int _cursorIndexOfHAdjType = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjType");
          final int _cursorIndexOfHAdjEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjEasting");
          final int _cursorIndexOfHAdjNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjNorthing");
          final int _cursorIndexOfVAdjType = CursorUtil.getColumnIndexOrThrow(_cursor, "vAdjType");
          final int _cursorIndexOfVAdjDz = CursorUtil.getColumnIndexOrThrow(_cursor, "vAdjDz");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Pre-sizes the list to the row count so adding rows never resizes it. An empty table
          // yields an empty list rather than null.
          final List<CoordinateSystemEntity> _result = new ArrayList<CoordinateSystemEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every row exactly once and
          // runs zero times for an empty result.
          while (_cursor.moveToNext()) {
            final CoordinateSystemEntity _item;
            final long _tmpId;
            // Each field is read with the getter that matches how it was bound: getLong for id and
            // timestamps, getInt for version and zone, getDouble for measurements, and getString
            // for text.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpEllipsoidName;
            _tmpEllipsoidName = _cursor.getString(_cursorIndexOfEllipsoidName);
            final double _tmpSemiMajorM;
            _tmpSemiMajorM = _cursor.getDouble(_cursorIndexOfSemiMajorM);
            final double _tmpInvFlattening;
            _tmpInvFlattening = _cursor.getDouble(_cursorIndexOfInvFlattening);
            final String _tmpProjectionType;
            _tmpProjectionType = _cursor.getString(_cursorIndexOfProjectionType);
            final int _tmpUtmZone;
            _tmpUtmZone = _cursor.getInt(_cursorIndexOfUtmZone);
            final boolean _tmpUtmNorth;
            final int _tmp;
            // The boolean column is read as an integer first, because Cursor has no boolean
            // getter.
            _tmp = _cursor.getInt(_cursorIndexOfUtmNorth);
            // Any nonzero value counts as true. A stored 1 gives true and a stored 0 gives false,
            // which matches the 1/0 written by the insert and update adapters.
            _tmpUtmNorth = _tmp != 0;
            final double _tmpCentralMeridianDeg;
            _tmpCentralMeridianDeg = _cursor.getDouble(_cursorIndexOfCentralMeridianDeg);
            final double _tmpOriginLatitudeDeg;
            _tmpOriginLatitudeDeg = _cursor.getDouble(_cursorIndexOfOriginLatitudeDeg);
            final double _tmpScaleFactor;
            _tmpScaleFactor = _cursor.getDouble(_cursorIndexOfScaleFactor);
            final double _tmpFalseEasting;
            _tmpFalseEasting = _cursor.getDouble(_cursorIndexOfFalseEasting);
            final double _tmpFalseNorthing;
            _tmpFalseNorthing = _cursor.getDouble(_cursorIndexOfFalseNorthing);
            final double _tmpAverageLatitudeDeg;
            _tmpAverageLatitudeDeg = _cursor.getDouble(_cursorIndexOfAverageLatitudeDeg);
            final double _tmpProjectionHeightM;
            _tmpProjectionHeightM = _cursor.getDouble(_cursorIndexOfProjectionHeightM);
            final String _tmpDatumType;
            _tmpDatumType = _cursor.getString(_cursorIndexOfDatumType);
            final String _tmpDatumDirection;
            _tmpDatumDirection = _cursor.getString(_cursorIndexOfDatumDirection);
            final double _tmpTxM;
            _tmpTxM = _cursor.getDouble(_cursorIndexOfTxM);
            final double _tmpTyM;
            _tmpTyM = _cursor.getDouble(_cursorIndexOfTyM);
            final double _tmpTzM;
            _tmpTzM = _cursor.getDouble(_cursorIndexOfTzM);
            final double _tmpRxArcSec;
            _tmpRxArcSec = _cursor.getDouble(_cursorIndexOfRxArcSec);
            final double _tmpRyArcSec;
            _tmpRyArcSec = _cursor.getDouble(_cursorIndexOfRyArcSec);
            final double _tmpRzArcSec;
            _tmpRzArcSec = _cursor.getDouble(_cursorIndexOfRzArcSec);
            final double _tmpScalePpm;
            _tmpScalePpm = _cursor.getDouble(_cursorIndexOfScalePpm);
            final String _tmpRotationConvention;
            _tmpRotationConvention = _cursor.getString(_cursorIndexOfRotationConvention);
            final String _tmpHAdjType;
            _tmpHAdjType = _cursor.getString(_cursorIndexOfHAdjType);
            final double _tmpHAdjEasting;
            _tmpHAdjEasting = _cursor.getDouble(_cursorIndexOfHAdjEasting);
            final double _tmpHAdjNorthing;
            _tmpHAdjNorthing = _cursor.getDouble(_cursorIndexOfHAdjNorthing);
            final String _tmpVAdjType;
            _tmpVAdjType = _cursor.getString(_cursorIndexOfVAdjType);
            final double _tmpVAdjDz;
            _tmpVAdjDz = _cursor.getDouble(_cursorIndexOfVAdjDz);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The argument order must match CoordinateSystemEntity's constructor exactly. Many
            // neighbouring parameters share a type, such as the double values, so a swap would
            // compile and silently mix fields.
            _item = new CoordinateSystemEntity(_tmpId,_tmpName,_tmpVersion,_tmpEllipsoidName,_tmpSemiMajorM,_tmpInvFlattening,_tmpProjectionType,_tmpUtmZone,_tmpUtmNorth,_tmpCentralMeridianDeg,_tmpOriginLatitudeDeg,_tmpScaleFactor,_tmpFalseEasting,_tmpFalseNorthing,_tmpAverageLatitudeDeg,_tmpProjectionHeightM,_tmpDatumType,_tmpDatumDirection,_tmpTxM,_tmpTyM,_tmpTzM,_tmpRxArcSec,_tmpRyArcSec,_tmpRzArcSec,_tmpScalePpm,_tmpRotationConvention,_tmpHAdjType,_tmpHAdjEasting,_tmpHAdjNorthing,_tmpVAdjType,_tmpVAdjDz,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run. The statement stays alive because the Flow will
          // run it again on the next invalidation.
          _cursor.close();
        }
      }

      // Returns the pooled statement only when this Callable is garbage-collected. That happens
      // after the Flow that owns it is no longer referenced, because the query is re-run for the
      // Flow's whole life.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of the one row with the given id. It re-emits after any change to
  // coordinate_systems, including changes to other rows, and emits null while no row has that id.
  @Override
  public Flow<CoordinateSystemEntity> observe(final long id) {
    // The id is a bound parameter rather than text pasted into the SQL, so the query text stays
    // constant and the pooled statement can be reused.
    final String _sql = "SELECT * FROM coordinate_systems WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once when the Flow is created. Every later re-run of the query uses this
    // same id.
    _statement.bindLong(_argIndex, id);
    // Watches the same table as observeAll, so a write to any coordinate system causes this Flow
    // to re-query, not only a write to the watched id.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"coordinate_systems"}, new Callable<CoordinateSystemEntity>() {
      @Override
      @Nullable
      public CoordinateSystemEntity call() throws Exception {
        // Runs the id lookup without a transaction. The result holds zero or one row, because the
        // delete and update adapters treat id as the unique key.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name even for a single row. This keeps the mapping
          // independent of the column order that SELECT * returns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfEllipsoidName = CursorUtil.getColumnIndexOrThrow(_cursor, "ellipsoidName");
          final int _cursorIndexOfSemiMajorM = CursorUtil.getColumnIndexOrThrow(_cursor, "semiMajorM");
          final int _cursorIndexOfInvFlattening = CursorUtil.getColumnIndexOrThrow(_cursor, "invFlattening");
          final int _cursorIndexOfProjectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionType");
          final int _cursorIndexOfUtmZone = CursorUtil.getColumnIndexOrThrow(_cursor, "utmZone");
          final int _cursorIndexOfUtmNorth = CursorUtil.getColumnIndexOrThrow(_cursor, "utmNorth");
          final int _cursorIndexOfCentralMeridianDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "centralMeridianDeg");
          final int _cursorIndexOfOriginLatitudeDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "originLatitudeDeg");
          final int _cursorIndexOfScaleFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "scaleFactor");
          final int _cursorIndexOfFalseEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "falseEasting");
          final int _cursorIndexOfFalseNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "falseNorthing");
          final int _cursorIndexOfAverageLatitudeDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "averageLatitudeDeg");
          final int _cursorIndexOfProjectionHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionHeightM");
          final int _cursorIndexOfDatumType = CursorUtil.getColumnIndexOrThrow(_cursor, "datumType");
          final int _cursorIndexOfDatumDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "datumDirection");
          final int _cursorIndexOfTxM = CursorUtil.getColumnIndexOrThrow(_cursor, "txM");
          final int _cursorIndexOfTyM = CursorUtil.getColumnIndexOrThrow(_cursor, "tyM");
          final int _cursorIndexOfTzM = CursorUtil.getColumnIndexOrThrow(_cursor, "tzM");
          final int _cursorIndexOfRxArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "rxArcSec");
          final int _cursorIndexOfRyArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "ryArcSec");
          final int _cursorIndexOfRzArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "rzArcSec");
          final int _cursorIndexOfScalePpm = CursorUtil.getColumnIndexOrThrow(_cursor, "scalePpm");
          final int _cursorIndexOfRotationConvention = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationConvention");
          final int _cursorIndexOfHAdjType = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjType");
          final int _cursorIndexOfHAdjEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjEasting");
          final int _cursorIndexOfHAdjNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjNorthing");
          final int _cursorIndexOfVAdjType = CursorUtil.getColumnIndexOrThrow(_cursor, "vAdjType");
          final int _cursorIndexOfVAdjDz = CursorUtil.getColumnIndexOrThrow(_cursor, "vAdjDz");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final CoordinateSystemEntity _result;
          // moveToFirst returns false on an empty result. That case is how a deleted or
          // never-inserted id turns into a null emission.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpEllipsoidName;
            _tmpEllipsoidName = _cursor.getString(_cursorIndexOfEllipsoidName);
            final double _tmpSemiMajorM;
            _tmpSemiMajorM = _cursor.getDouble(_cursorIndexOfSemiMajorM);
            final double _tmpInvFlattening;
            _tmpInvFlattening = _cursor.getDouble(_cursorIndexOfInvFlattening);
            final String _tmpProjectionType;
            _tmpProjectionType = _cursor.getString(_cursorIndexOfProjectionType);
            final int _tmpUtmZone;
            _tmpUtmZone = _cursor.getInt(_cursorIndexOfUtmZone);
            final boolean _tmpUtmNorth;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfUtmNorth);
            _tmpUtmNorth = _tmp != 0;
            final double _tmpCentralMeridianDeg;
            _tmpCentralMeridianDeg = _cursor.getDouble(_cursorIndexOfCentralMeridianDeg);
            final double _tmpOriginLatitudeDeg;
            _tmpOriginLatitudeDeg = _cursor.getDouble(_cursorIndexOfOriginLatitudeDeg);
            final double _tmpScaleFactor;
            _tmpScaleFactor = _cursor.getDouble(_cursorIndexOfScaleFactor);
            final double _tmpFalseEasting;
            _tmpFalseEasting = _cursor.getDouble(_cursorIndexOfFalseEasting);
            final double _tmpFalseNorthing;
            _tmpFalseNorthing = _cursor.getDouble(_cursorIndexOfFalseNorthing);
            final double _tmpAverageLatitudeDeg;
            _tmpAverageLatitudeDeg = _cursor.getDouble(_cursorIndexOfAverageLatitudeDeg);
            final double _tmpProjectionHeightM;
            _tmpProjectionHeightM = _cursor.getDouble(_cursorIndexOfProjectionHeightM);
            final String _tmpDatumType;
            _tmpDatumType = _cursor.getString(_cursorIndexOfDatumType);
            final String _tmpDatumDirection;
            _tmpDatumDirection = _cursor.getString(_cursorIndexOfDatumDirection);
            final double _tmpTxM;
            _tmpTxM = _cursor.getDouble(_cursorIndexOfTxM);
            final double _tmpTyM;
            _tmpTyM = _cursor.getDouble(_cursorIndexOfTyM);
            final double _tmpTzM;
            _tmpTzM = _cursor.getDouble(_cursorIndexOfTzM);
            final double _tmpRxArcSec;
            _tmpRxArcSec = _cursor.getDouble(_cursorIndexOfRxArcSec);
            final double _tmpRyArcSec;
            _tmpRyArcSec = _cursor.getDouble(_cursorIndexOfRyArcSec);
            final double _tmpRzArcSec;
            _tmpRzArcSec = _cursor.getDouble(_cursorIndexOfRzArcSec);
            final double _tmpScalePpm;
            _tmpScalePpm = _cursor.getDouble(_cursorIndexOfScalePpm);
            final String _tmpRotationConvention;
            _tmpRotationConvention = _cursor.getString(_cursorIndexOfRotationConvention);
            final String _tmpHAdjType;
            _tmpHAdjType = _cursor.getString(_cursorIndexOfHAdjType);
            final double _tmpHAdjEasting;
            _tmpHAdjEasting = _cursor.getDouble(_cursorIndexOfHAdjEasting);
            final double _tmpHAdjNorthing;
            _tmpHAdjNorthing = _cursor.getDouble(_cursorIndexOfHAdjNorthing);
            final String _tmpVAdjType;
            _tmpVAdjType = _cursor.getString(_cursorIndexOfVAdjType);
            final double _tmpVAdjDz;
            _tmpVAdjDz = _cursor.getDouble(_cursorIndexOfVAdjDz);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Builds the entity with the same 33-argument order as the list readers, so all three
            // read paths produce identical objects for the same row.
            _result = new CoordinateSystemEntity(_tmpId,_tmpName,_tmpVersion,_tmpEllipsoidName,_tmpSemiMajorM,_tmpInvFlattening,_tmpProjectionType,_tmpUtmZone,_tmpUtmNorth,_tmpCentralMeridianDeg,_tmpOriginLatitudeDeg,_tmpScaleFactor,_tmpFalseEasting,_tmpFalseNorthing,_tmpAverageLatitudeDeg,_tmpProjectionHeightM,_tmpDatumType,_tmpDatumDirection,_tmpTxM,_tmpTyM,_tmpTzM,_tmpRxArcSec,_tmpRyArcSec,_tmpRzArcSec,_tmpScalePpm,_tmpRotationConvention,_tmpHAdjType,_tmpHAdjEasting,_tmpHAdjNorthing,_tmpVAdjType,_tmpVAdjDz,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // No row matched, for example after the row was deleted, so the Flow emits null
            // instead of throwing.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot suspending lookup by id that resolves to the entity or null. Unlike observe, it runs
  // the query once and completes.
  @Override
  public Object get(final long id, final Continuation<? super CoordinateSystemEntity> $completion) {
    final String _sql = "SELECT * FROM coordinate_systems WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The cancellation signal lets CoroutinesRoom.execute abort the running SQLite query if the
    // calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false selects the query executor rather than the transaction executor, because this method
    // only reads.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CoordinateSystemEntity>() {
      @Override
      @Nullable
      public CoordinateSystemEntity call() throws Exception {
        // The null signal here means the query itself carries no signal. Cancellation relies on
        // the signal passed to execute above.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfEllipsoidName = CursorUtil.getColumnIndexOrThrow(_cursor, "ellipsoidName");
          final int _cursorIndexOfSemiMajorM = CursorUtil.getColumnIndexOrThrow(_cursor, "semiMajorM");
          final int _cursorIndexOfInvFlattening = CursorUtil.getColumnIndexOrThrow(_cursor, "invFlattening");
          final int _cursorIndexOfProjectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionType");
          final int _cursorIndexOfUtmZone = CursorUtil.getColumnIndexOrThrow(_cursor, "utmZone");
          final int _cursorIndexOfUtmNorth = CursorUtil.getColumnIndexOrThrow(_cursor, "utmNorth");
          final int _cursorIndexOfCentralMeridianDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "centralMeridianDeg");
          final int _cursorIndexOfOriginLatitudeDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "originLatitudeDeg");
          final int _cursorIndexOfScaleFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "scaleFactor");
          final int _cursorIndexOfFalseEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "falseEasting");
          final int _cursorIndexOfFalseNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "falseNorthing");
          final int _cursorIndexOfAverageLatitudeDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "averageLatitudeDeg");
          final int _cursorIndexOfProjectionHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionHeightM");
          final int _cursorIndexOfDatumType = CursorUtil.getColumnIndexOrThrow(_cursor, "datumType");
          final int _cursorIndexOfDatumDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "datumDirection");
          final int _cursorIndexOfTxM = CursorUtil.getColumnIndexOrThrow(_cursor, "txM");
          final int _cursorIndexOfTyM = CursorUtil.getColumnIndexOrThrow(_cursor, "tyM");
          final int _cursorIndexOfTzM = CursorUtil.getColumnIndexOrThrow(_cursor, "tzM");
          final int _cursorIndexOfRxArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "rxArcSec");
          final int _cursorIndexOfRyArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "ryArcSec");
          final int _cursorIndexOfRzArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "rzArcSec");
          final int _cursorIndexOfScalePpm = CursorUtil.getColumnIndexOrThrow(_cursor, "scalePpm");
          final int _cursorIndexOfRotationConvention = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationConvention");
          final int _cursorIndexOfHAdjType = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjType");
          final int _cursorIndexOfHAdjEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjEasting");
          final int _cursorIndexOfHAdjNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjNorthing");
          final int _cursorIndexOfVAdjType = CursorUtil.getColumnIndexOrThrow(_cursor, "vAdjType");
          final int _cursorIndexOfVAdjDz = CursorUtil.getColumnIndexOrThrow(_cursor, "vAdjDz");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final CoordinateSystemEntity _result;
          // Reads at most the first row. An id that matches nothing falls through to the null
          // result.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpEllipsoidName;
            _tmpEllipsoidName = _cursor.getString(_cursorIndexOfEllipsoidName);
            final double _tmpSemiMajorM;
            _tmpSemiMajorM = _cursor.getDouble(_cursorIndexOfSemiMajorM);
            final double _tmpInvFlattening;
            _tmpInvFlattening = _cursor.getDouble(_cursorIndexOfInvFlattening);
            final String _tmpProjectionType;
            _tmpProjectionType = _cursor.getString(_cursorIndexOfProjectionType);
            final int _tmpUtmZone;
            _tmpUtmZone = _cursor.getInt(_cursorIndexOfUtmZone);
            final boolean _tmpUtmNorth;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfUtmNorth);
            _tmpUtmNorth = _tmp != 0;
            final double _tmpCentralMeridianDeg;
            _tmpCentralMeridianDeg = _cursor.getDouble(_cursorIndexOfCentralMeridianDeg);
            final double _tmpOriginLatitudeDeg;
            _tmpOriginLatitudeDeg = _cursor.getDouble(_cursorIndexOfOriginLatitudeDeg);
            final double _tmpScaleFactor;
            _tmpScaleFactor = _cursor.getDouble(_cursorIndexOfScaleFactor);
            final double _tmpFalseEasting;
            _tmpFalseEasting = _cursor.getDouble(_cursorIndexOfFalseEasting);
            final double _tmpFalseNorthing;
            _tmpFalseNorthing = _cursor.getDouble(_cursorIndexOfFalseNorthing);
            final double _tmpAverageLatitudeDeg;
            _tmpAverageLatitudeDeg = _cursor.getDouble(_cursorIndexOfAverageLatitudeDeg);
            final double _tmpProjectionHeightM;
            _tmpProjectionHeightM = _cursor.getDouble(_cursorIndexOfProjectionHeightM);
            final String _tmpDatumType;
            _tmpDatumType = _cursor.getString(_cursorIndexOfDatumType);
            final String _tmpDatumDirection;
            _tmpDatumDirection = _cursor.getString(_cursorIndexOfDatumDirection);
            final double _tmpTxM;
            _tmpTxM = _cursor.getDouble(_cursorIndexOfTxM);
            final double _tmpTyM;
            _tmpTyM = _cursor.getDouble(_cursorIndexOfTyM);
            final double _tmpTzM;
            _tmpTzM = _cursor.getDouble(_cursorIndexOfTzM);
            final double _tmpRxArcSec;
            _tmpRxArcSec = _cursor.getDouble(_cursorIndexOfRxArcSec);
            final double _tmpRyArcSec;
            _tmpRyArcSec = _cursor.getDouble(_cursorIndexOfRyArcSec);
            final double _tmpRzArcSec;
            _tmpRzArcSec = _cursor.getDouble(_cursorIndexOfRzArcSec);
            final double _tmpScalePpm;
            _tmpScalePpm = _cursor.getDouble(_cursorIndexOfScalePpm);
            final String _tmpRotationConvention;
            _tmpRotationConvention = _cursor.getString(_cursorIndexOfRotationConvention);
            final String _tmpHAdjType;
            _tmpHAdjType = _cursor.getString(_cursorIndexOfHAdjType);
            final double _tmpHAdjEasting;
            _tmpHAdjEasting = _cursor.getDouble(_cursorIndexOfHAdjEasting);
            final double _tmpHAdjNorthing;
            _tmpHAdjNorthing = _cursor.getDouble(_cursorIndexOfHAdjNorthing);
            final String _tmpVAdjType;
            _tmpVAdjType = _cursor.getString(_cursorIndexOfVAdjType);
            final double _tmpVAdjDz;
            _tmpVAdjDz = _cursor.getDouble(_cursorIndexOfVAdjDz);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new CoordinateSystemEntity(_tmpId,_tmpName,_tmpVersion,_tmpEllipsoidName,_tmpSemiMajorM,_tmpInvFlattening,_tmpProjectionType,_tmpUtmZone,_tmpUtmNorth,_tmpCentralMeridianDeg,_tmpOriginLatitudeDeg,_tmpScaleFactor,_tmpFalseEasting,_tmpFalseNorthing,_tmpAverageLatitudeDeg,_tmpProjectionHeightM,_tmpDatumType,_tmpDatumDirection,_tmpTxM,_tmpTyM,_tmpTzM,_tmpRxArcSec,_tmpRyArcSec,_tmpRzArcSec,_tmpScalePpm,_tmpRotationConvention,_tmpHAdjType,_tmpHAdjEasting,_tmpHAdjNorthing,_tmpVAdjType,_tmpVAdjDz,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the statement is released, because the cursor was produced
          // from that statement.
          _cursor.close();
          // Unlike the Flow readers, the statement is released right after its single use, which
          // returns it to the shared pool for later queries.
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot read of every row, resolving to a possibly empty list. It is not re-run when the
  // table changes.
  @Override
  public Object getAll(final Continuation<? super List<CoordinateSystemEntity>> $completion) {
    // No ORDER BY is given, so the row order is whatever SQLite returns. Callers that need the
    // name order of observeAll must sort the result themselves.
    final String _sql = "SELECT * FROM coordinate_systems";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CoordinateSystemEntity>>() {
      @Override
      @NonNull
      public List<CoordinateSystemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfEllipsoidName = CursorUtil.getColumnIndexOrThrow(_cursor, "ellipsoidName");
          final int _cursorIndexOfSemiMajorM = CursorUtil.getColumnIndexOrThrow(_cursor, "semiMajorM");
          final int _cursorIndexOfInvFlattening = CursorUtil.getColumnIndexOrThrow(_cursor, "invFlattening");
          final int _cursorIndexOfProjectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionType");
          final int _cursorIndexOfUtmZone = CursorUtil.getColumnIndexOrThrow(_cursor, "utmZone");
          final int _cursorIndexOfUtmNorth = CursorUtil.getColumnIndexOrThrow(_cursor, "utmNorth");
          final int _cursorIndexOfCentralMeridianDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "centralMeridianDeg");
          final int _cursorIndexOfOriginLatitudeDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "originLatitudeDeg");
          final int _cursorIndexOfScaleFactor = CursorUtil.getColumnIndexOrThrow(_cursor, "scaleFactor");
          final int _cursorIndexOfFalseEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "falseEasting");
          final int _cursorIndexOfFalseNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "falseNorthing");
          final int _cursorIndexOfAverageLatitudeDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "averageLatitudeDeg");
          final int _cursorIndexOfProjectionHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "projectionHeightM");
          final int _cursorIndexOfDatumType = CursorUtil.getColumnIndexOrThrow(_cursor, "datumType");
          final int _cursorIndexOfDatumDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "datumDirection");
          final int _cursorIndexOfTxM = CursorUtil.getColumnIndexOrThrow(_cursor, "txM");
          final int _cursorIndexOfTyM = CursorUtil.getColumnIndexOrThrow(_cursor, "tyM");
          final int _cursorIndexOfTzM = CursorUtil.getColumnIndexOrThrow(_cursor, "tzM");
          final int _cursorIndexOfRxArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "rxArcSec");
          final int _cursorIndexOfRyArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "ryArcSec");
          final int _cursorIndexOfRzArcSec = CursorUtil.getColumnIndexOrThrow(_cursor, "rzArcSec");
          final int _cursorIndexOfScalePpm = CursorUtil.getColumnIndexOrThrow(_cursor, "scalePpm");
          final int _cursorIndexOfRotationConvention = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationConvention");
          final int _cursorIndexOfHAdjType = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjType");
          final int _cursorIndexOfHAdjEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjEasting");
          final int _cursorIndexOfHAdjNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "hAdjNorthing");
          final int _cursorIndexOfVAdjType = CursorUtil.getColumnIndexOrThrow(_cursor, "vAdjType");
          final int _cursorIndexOfVAdjDz = CursorUtil.getColumnIndexOrThrow(_cursor, "vAdjDz");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Sized from the cursor's row count, and an empty table yields an empty list rather than
          // null.
          final List<CoordinateSystemEntity> _result = new ArrayList<CoordinateSystemEntity>(_cursor.getCount());
          // Each row becomes one entity, mapped the same way as in observeAll.
          while (_cursor.moveToNext()) {
            final CoordinateSystemEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpEllipsoidName;
            _tmpEllipsoidName = _cursor.getString(_cursorIndexOfEllipsoidName);
            final double _tmpSemiMajorM;
            _tmpSemiMajorM = _cursor.getDouble(_cursorIndexOfSemiMajorM);
            final double _tmpInvFlattening;
            _tmpInvFlattening = _cursor.getDouble(_cursorIndexOfInvFlattening);
            final String _tmpProjectionType;
            _tmpProjectionType = _cursor.getString(_cursorIndexOfProjectionType);
            final int _tmpUtmZone;
            _tmpUtmZone = _cursor.getInt(_cursorIndexOfUtmZone);
            final boolean _tmpUtmNorth;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfUtmNorth);
            _tmpUtmNorth = _tmp != 0;
            final double _tmpCentralMeridianDeg;
            _tmpCentralMeridianDeg = _cursor.getDouble(_cursorIndexOfCentralMeridianDeg);
            final double _tmpOriginLatitudeDeg;
            _tmpOriginLatitudeDeg = _cursor.getDouble(_cursorIndexOfOriginLatitudeDeg);
            final double _tmpScaleFactor;
            _tmpScaleFactor = _cursor.getDouble(_cursorIndexOfScaleFactor);
            final double _tmpFalseEasting;
            _tmpFalseEasting = _cursor.getDouble(_cursorIndexOfFalseEasting);
            final double _tmpFalseNorthing;
            _tmpFalseNorthing = _cursor.getDouble(_cursorIndexOfFalseNorthing);
            final double _tmpAverageLatitudeDeg;
            _tmpAverageLatitudeDeg = _cursor.getDouble(_cursorIndexOfAverageLatitudeDeg);
            final double _tmpProjectionHeightM;
            _tmpProjectionHeightM = _cursor.getDouble(_cursorIndexOfProjectionHeightM);
            final String _tmpDatumType;
            _tmpDatumType = _cursor.getString(_cursorIndexOfDatumType);
            final String _tmpDatumDirection;
            _tmpDatumDirection = _cursor.getString(_cursorIndexOfDatumDirection);
            final double _tmpTxM;
            _tmpTxM = _cursor.getDouble(_cursorIndexOfTxM);
            final double _tmpTyM;
            _tmpTyM = _cursor.getDouble(_cursorIndexOfTyM);
            final double _tmpTzM;
            _tmpTzM = _cursor.getDouble(_cursorIndexOfTzM);
            final double _tmpRxArcSec;
            _tmpRxArcSec = _cursor.getDouble(_cursorIndexOfRxArcSec);
            final double _tmpRyArcSec;
            _tmpRyArcSec = _cursor.getDouble(_cursorIndexOfRyArcSec);
            final double _tmpRzArcSec;
            _tmpRzArcSec = _cursor.getDouble(_cursorIndexOfRzArcSec);
            final double _tmpScalePpm;
            _tmpScalePpm = _cursor.getDouble(_cursorIndexOfScalePpm);
            final String _tmpRotationConvention;
            _tmpRotationConvention = _cursor.getString(_cursorIndexOfRotationConvention);
            final String _tmpHAdjType;
            _tmpHAdjType = _cursor.getString(_cursorIndexOfHAdjType);
            final double _tmpHAdjEasting;
            _tmpHAdjEasting = _cursor.getDouble(_cursorIndexOfHAdjEasting);
            final double _tmpHAdjNorthing;
            _tmpHAdjNorthing = _cursor.getDouble(_cursorIndexOfHAdjNorthing);
            final String _tmpVAdjType;
            _tmpVAdjType = _cursor.getString(_cursorIndexOfVAdjType);
            final double _tmpVAdjDz;
            _tmpVAdjDz = _cursor.getDouble(_cursorIndexOfVAdjDz);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new CoordinateSystemEntity(_tmpId,_tmpName,_tmpVersion,_tmpEllipsoidName,_tmpSemiMajorM,_tmpInvFlattening,_tmpProjectionType,_tmpUtmZone,_tmpUtmNorth,_tmpCentralMeridianDeg,_tmpOriginLatitudeDeg,_tmpScaleFactor,_tmpFalseEasting,_tmpFalseNorthing,_tmpAverageLatitudeDeg,_tmpProjectionHeightM,_tmpDatumType,_tmpDatumDirection,_tmpTxM,_tmpTyM,_tmpTzM,_tmpRxArcSec,_tmpRyArcSec,_tmpRzArcSec,_tmpScalePpm,_tmpRotationConvention,_tmpHAdjType,_tmpHAdjEasting,_tmpHAdjNorthing,_tmpVAdjType,_tmpVAdjDz,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally, so the pooled statement is returned even if building an entity
          // throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts rows in the projects table whose coordinateSystemId equals the given id. Callers can
  // check the result before deleting a coordinate system, since a delete through this DAO does not
  // consult projects.
  @Override
  public Object projectsUsing(final long id, final Continuation<? super Integer> $completion) {
    // Reads from the projects table rather than this DAO's own table. The query is not wrapped in
    // a Flow, so it registers no invalidation on either table.
    final String _sql = "SELECT COUNT(*) FROM projects WHERE coordinateSystemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs on the query executor with cancellation support, like the other one-shot reads.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns exactly one row even when nothing matches, so this branch is the
          // normal path, and an unused id yields 0 here.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is the only column, so it is read by position 0 instead of by name.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Used only if the cursor comes back with no rows. It gives the same answer, 0, that
            // an unused id would.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released after this single use, as in get and getAll.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports the type converters this DAO depends on. The list is empty because every column is
  // read and written as a long, int, double or String, with the boolean stored as an int.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
