/*
 * Stores and reads the list of recently opened CAD files through Room on the cad_recent table. The
 * constructor prepares one insert adapter and two reusable delete statements. Each write runs
 * through CoroutinesRoom.execute inside its own transaction and returns once it commits. Reads
 * share one cursor-to-entity converter: observeRecent returns a Flow that re-runs its query
 * whenever cad_recent changes, while byUri runs once.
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
 * Implements CadDao over the cad_recent table: the recently opened CAD files, newest first.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CadDao_Impl implements CadDao {
  private final RoomDatabase __db;

  // Compiles the insert once and binds each entity into it on every upsert.
  private final EntityInsertionAdapter<CadRecentEntity> __insertionAdapterOfCadRecentEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public CadDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCadRecentEntity = new EntityInsertionAdapter<CadRecentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: a row clashing on id, or on the unique uri, is removed and this one stored.
        return "INSERT OR REPLACE INTO `cad_recent` (`id`,`uri`,`displayName`,`lastOpenedAt`,`unitsOverride`,`georeference`,`entityCount`,`layerCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CadRecentEntity entity) {
        // An id of 0 reaches the table as NULL through nullif in the query, so a new entity never
        // claims key 0.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUri());
        statement.bindString(3, entity.getDisplayName());
        statement.bindLong(4, entity.getLastOpenedAt());
        // unitsOverride is the only nullable column here; a null is written as SQL NULL and read
        // back as null by the converter.
        if (entity.getUnitsOverride() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUnitsOverride());
        }
        statement.bindString(6, entity.getGeoreference());
        statement.bindLong(7, entity.getEntityCount());
        statement.bindLong(8, entity.getLayerCount());
      }
    };
    // Compiled once and shared between calls; each use acquires it and must release it afterwards.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cad_recent WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every recent file, with no filter.
        final String _query = "DELETE FROM cad_recent";
        return _query;
      }
    };
  }

  @NonNull
  private static CadRecentEntity __entityCursorConverter_CadRecentEntity(@NonNull final Cursor _cursor) {
    // Columns are looked up by name on each call, so the converter fits any SELECT * on this table
    // and throws if a column is missing.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
    final int _cursorIndexOfLastOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenedAt");
    final int _cursorIndexOfUnitsOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "unitsOverride");
    final int _cursorIndexOfGeoreference = CursorUtil.getColumnIndexOrThrow(_cursor, "georeference");
    final int _cursorIndexOfEntityCount = CursorUtil.getColumnIndexOrThrow(_cursor, "entityCount");
    final int _cursorIndexOfLayerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "layerCount");
    final long _tmpId;
    _tmpId = _cursor.getLong(_cursorIndexOfId);
    final String _tmpUri;
    _tmpUri = _cursor.getString(_cursorIndexOfUri);
    final String _tmpDisplayName;
    _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
    final long _tmpLastOpenedAt;
    _tmpLastOpenedAt = _cursor.getLong(_cursorIndexOfLastOpenedAt);
    final String _tmpUnitsOverride;
    // Checking isNull keeps a missing units override distinct from an empty string.
    if (_cursor.isNull(_cursorIndexOfUnitsOverride)) {
      _tmpUnitsOverride = null;
    } else {
      _tmpUnitsOverride = _cursor.getString(_cursorIndexOfUnitsOverride);
    }
    final String _tmpGeoreference;
    _tmpGeoreference = _cursor.getString(_cursorIndexOfGeoreference);
    final int _tmpEntityCount;
    _tmpEntityCount = _cursor.getInt(_cursorIndexOfEntityCount);
    final int _tmpLayerCount;
    _tmpLayerCount = _cursor.getInt(_cursorIndexOfLayerCount);
    // Argument order must follow the CadRecentEntity constructor.
    return new CadRecentEntity(_tmpId,_tmpUri,_tmpDisplayName,_tmpLastOpenedAt,_tmpUnitsOverride,_tmpGeoreference,_tmpEntityCount,_tmpLayerCount);
  }

  @Override
  public Object upsert(final CadRecentEntity e, final Continuation<? super Long> $completion) {
    // The true flag has Room run the callable as a transaction; the body still begins and ends its
    // own, and only setTransactionSuccessful lets the insert commit.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the row id that was stored; when an entity with id 0 replaced a row by uri,
          // this value, not the entity's id, identifies the row.
          final Long _result = __insertionAdapterOfCadRecentEntity.insertAndReturnId(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction and released in the outer finally, so it
        // goes back for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            // Only reached when the delete succeeded; otherwise endTransaction rolls the work
            // back.
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits at most [limit] files, most recently opened first.
  @Override
  public Flow<List<CadRecentEntity>> observeRecent(final int limit) {
    // SQLite treats a negative LIMIT as no limit and 0 as an empty result; limit 5 with eight
    // files yields the five newest.
    final String _sql = "SELECT * FROM cad_recent ORDER BY lastOpenedAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The false flag skips a transaction; the Flow re-runs the callable after each change to
    // cad_recent and emits the new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"cad_recent"}, new Callable<List<CadRecentEntity>>() {
      @Override
      @NonNull
      public List<CadRecentEntity> call() throws Exception {
        // The same bound statement is reused for every re-run, so it is not released here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CadRecentEntity> _result = new ArrayList<CadRecentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_CadRecentEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when the callable is garbage-collected, since any later emission still
        // needs the statement.
        _statement.release();
      }
    });
  }

  @Override
  public Object byUri(final String uri, final Continuation<? super CadRecentEntity> $completion) {
    // LIMIT 1 returns the first match; an unknown uri gives null.
    final String _sql = "SELECT * FROM cad_recent WHERE uri = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uri);
    // The signal lets coroutine cancellation abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CadRecentEntity>() {
      @Override
      @Nullable
      public CadRecentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final CadRecentEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_CadRecentEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot query, so its statement is released in finally, even when reading the
          // cursor throws.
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
