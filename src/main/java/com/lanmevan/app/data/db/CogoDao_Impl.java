/*
 * Stores the COGO calculation history through Room on the cogo_history table, with the list reads
 * and the clear scoped to one project. Insert and update share one binder for the eleven columns,
 * and the two deletes, one by id and one by project, share a single executor that runs a
 * one-argument statement in its own transaction. Reads go through one cursor converter: get and
 * allFor run once, while observeHistory returns a Flow that re-queries whenever the table changes.
 * Both history reads sort newest first with id as tie-break, so the Flow and the one-shot list
 * agree on order.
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
 * Implements CogoDao over the cogo_history table. History reads are per project, newest first.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CogoDao_Impl implements CogoDao {
  // Every adapter and statement below is bound to this database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CogoHistoryEntity> __insertionAdapterOfCogoHistoryEntity;

  // Updates an existing row matched by id.
  private final EntityDeletionOrUpdateAdapter<CogoHistoryEntity> __updateAdapterOfCogoHistoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public CogoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCogoHistoryEntity = new EntityInsertionAdapter<CogoHistoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE overwrites a row with the same id; an id of 0 takes a fresh key.
        return "INSERT OR REPLACE INTO `cogo_history` (`id`,`projectId`,`kind`,`title`,`summary`,`inputs`,`resultE`,`resultN`,`resultZ`,`savedPointId`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CogoHistoryEntity entity) {
        // Same binding as the update, without the WHERE argument.
        __bindHistory(statement, entity);
      }
    };
    this.__updateAdapterOfCogoHistoryEntity = new EntityDeletionOrUpdateAdapter<CogoHistoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint failure stop the statement and throw. SET id = ? rewrites
        // the id with its own value, since positions 1 and 12 both take getId.
        return "UPDATE OR ABORT `cogo_history` SET `id` = ?,`projectId` = ?,`kind` = ?,`title` = ?,`summary` = ?,`inputs` = ?,`resultE` = ?,`resultN` = ?,`resultZ` = ?,`savedPointId` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CogoHistoryEntity entity) {
        __bindHistory(statement, entity);
        // Position 12 fills WHERE id; an id that matches no row updates nothing and raises no
        // error.
        statement.bindLong(12, entity.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cogo_history WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Scoped to one project, so clearing one history leaves the rows of other projects in
        // place.
        final String _query = "DELETE FROM cogo_history WHERE projectId = ?";
        return _query;
      }
    };
  }

  // Positions 1 to 11 follow the column list shared by the insert and the update.
  private static void __bindHistory(@NonNull final SupportSQLiteStatement statement,
      @NonNull final CogoHistoryEntity entity) {
    // On insert an id of 0 becomes NULL through nullif, so new entries do not keep 0 as their key.
    statement.bindLong(1, entity.getId());
    statement.bindLong(2, entity.getProjectId());
    statement.bindString(3, entity.getKind());
    statement.bindString(4, entity.getTitle());
    statement.bindString(5, entity.getSummary());
    statement.bindString(6, entity.getInputs());
    // Results are optional per coordinate: an entry with E and N but no Z stores NULL in resultZ
    // and reads back as null.
    if (entity.getResultE() == null) {
      statement.bindNull(7);
    } else {
      statement.bindDouble(7, entity.getResultE());
    }
    if (entity.getResultN() == null) {
      statement.bindNull(8);
    } else {
      statement.bindDouble(8, entity.getResultN());
    }
    if (entity.getResultZ() == null) {
      statement.bindNull(9);
    } else {
      statement.bindDouble(9, entity.getResultZ());
    }
    // A null savedPointId is stored as NULL rather than 0, so it reads back as null and not as a
    // point id.
    if (entity.getSavedPointId() == null) {
      statement.bindNull(10);
    } else {
      statement.bindLong(10, entity.getSavedPointId());
    }
    statement.bindLong(11, entity.getCreatedAt());
  }

  @NonNull
  private static CogoHistoryEntity __entityCursorConverter_CogoHistoryEntity(@NonNull final Cursor _cursor) {
    // Column indexes are resolved by name on each call; a missing column throws.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
    final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
    final int _cursorIndexOfInputs = CursorUtil.getColumnIndexOrThrow(_cursor, "inputs");
    final int _cursorIndexOfResultE = CursorUtil.getColumnIndexOrThrow(_cursor, "resultE");
    final int _cursorIndexOfResultN = CursorUtil.getColumnIndexOrThrow(_cursor, "resultN");
    final int _cursorIndexOfResultZ = CursorUtil.getColumnIndexOrThrow(_cursor, "resultZ");
    final int _cursorIndexOfSavedPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "savedPointId");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    final long _tmpId;
    _tmpId = _cursor.getLong(_cursorIndexOfId);
    final long _tmpProjectId;
    _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
    final String _tmpKind;
    _tmpKind = _cursor.getString(_cursorIndexOfKind);
    final String _tmpTitle;
    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
    final String _tmpSummary;
    _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
    final String _tmpInputs;
    _tmpInputs = _cursor.getString(_cursorIndexOfInputs);
    final Double _tmpResultE;
    if (_cursor.isNull(_cursorIndexOfResultE)) {
      _tmpResultE = null;
    } else {
      _tmpResultE = _cursor.getDouble(_cursorIndexOfResultE);
    }
    final Double _tmpResultN;
    if (_cursor.isNull(_cursorIndexOfResultN)) {
      _tmpResultN = null;
    } else {
      _tmpResultN = _cursor.getDouble(_cursorIndexOfResultN);
    }
    final Double _tmpResultZ;
    if (_cursor.isNull(_cursorIndexOfResultZ)) {
      _tmpResultZ = null;
    } else {
      _tmpResultZ = _cursor.getDouble(_cursorIndexOfResultZ);
    }
    final Long _tmpSavedPointId;
    if (_cursor.isNull(_cursorIndexOfSavedPointId)) {
      _tmpSavedPointId = null;
    } else {
      _tmpSavedPointId = _cursor.getLong(_cursorIndexOfSavedPointId);
    }
    final long _tmpCreatedAt;
    _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
    // Argument order must follow the CogoHistoryEntity constructor.
    return new CogoHistoryEntity(_tmpId,_tmpProjectId,_tmpKind,_tmpTitle,_tmpSummary,_tmpInputs,_tmpResultE,_tmpResultN,_tmpResultZ,_tmpSavedPointId,_tmpCreatedAt);
  }

  @Override
  public Object insert(final CogoHistoryEntity e, final Continuation<? super Long> $completion) {
    // Runs as a write in a transaction and returns the stored row id, which for an id of 0 is the
    // newly assigned key.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfCogoHistoryEntity.insertAndReturnId(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final CogoHistoryEntity e, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the affected-row count, which is discarded, so callers cannot tell
          // whether a row matched.
          __updateAdapterOfCogoHistoryEntity.handle(e);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    // Same executor as clear, with the row id as its argument.
    return __executeDelete(__preparedStmtOfDelete, id, $completion);
  }

  @Override
  public Object clear(final long projectId, final Continuation<? super Unit> $completion) {
    return __executeDelete(__preparedStmtOfClear, projectId, $completion);
  }

  // Runs a one-argument DELETE in its own transaction, returning the shared statement afterwards.
  private Object __executeDelete(final SharedSQLiteStatement shared, final long arg,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = shared.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, arg);
        try {
          // The argument is bound before the transaction; a failed delete skips
          // setTransactionSuccessful so endTransaction rolls back, and the outer finally still
          // releases the statement.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          shared.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final long id, final Continuation<? super CogoHistoryEntity> $completion) {
    // No LIMIT: moveToFirst takes the first matching row, and no match returns null.
    final String _sql = "SELECT * FROM cogo_history WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Lets coroutine cancellation abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CogoHistoryEntity>() {
      @Override
      @Nullable
      public CogoHistoryEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final CogoHistoryEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_CogoHistoryEntity(_cursor);
          } else {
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

  // Emits at most [limit] rows of the project, newest first; id breaks ties between equal times.
  @Override
  public Flow<List<CogoHistoryEntity>> observeHistory(final long projectId, final int limit) {
    // With createdAt 100, 200 and 200 on ids 4, 7 and 9 the order is 9, 7, 4, and limit 2 keeps 9
    // and 7.
    final String _sql = "SELECT * FROM cogo_history WHERE projectId = ? ORDER BY createdAt DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // The Flow watches the whole table, so a change to any project's rows re-runs this query and
    // emits a fresh list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"cogo_history"}, new Callable<List<CogoHistoryEntity>>() {
      @Override
      @NonNull
      public List<CogoHistoryEntity> call() throws Exception {
        // Each re-run reuses the bound statement, so it is only released in finalize.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CogoHistoryEntity> _result = new ArrayList<CogoHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_CogoHistoryEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released when the callable is garbage-collected, as later emissions still need the
        // statement.
        _statement.release();
      }
    });
  }

  @Override
  public Object allFor(final long projectId,
      final Continuation<? super List<CogoHistoryEntity>> $completion) {
    // Same order as observeHistory but unbounded, returning every entry of the project in one
    // list.
    final String _sql = "SELECT * FROM cogo_history WHERE projectId = ? ORDER BY createdAt DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CogoHistoryEntity>>() {
      @Override
      @NonNull
      public List<CogoHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CogoHistoryEntity> _result = new ArrayList<CogoHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_CogoHistoryEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          // One-shot read, so the statement is released in finally even when reading the cursor
          // throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The entity needs no type converters.
    return Collections.emptyList();
  }
}
