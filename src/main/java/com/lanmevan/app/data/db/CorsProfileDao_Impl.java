/*
 * Stores and reads CORS connection profiles in SQLite for coroutine callers. Insert, update and
 * delete each run in their own transaction through CoroutinesRoom.execute. Reads either answer
 * once (get, count) or return a Flow that re-runs its query whenever cors_profiles changes. Insert
 * and update share one binder that maps an entity's eleven fields to statement positions, and
 * every read turns rows back into entities through one cursor converter that looks columns up by
 * name. The constructor builds the two adapters and the shared delete statement once, and every
 * method reuses them against the same database.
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
 * Implements CorsProfileDao over the cors_profiles table. The password column holds the encrypted
 * text exactly as given; nothing here encrypts or decrypts.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CorsProfileDao_Impl implements CorsProfileDao {
  // The database that every statement, transaction and flow in this class runs against; it is
  // fixed at construction.
  private final RoomDatabase __db;

  // Compiles the insert once and binds each entity through __bindProfile before running it.
  private final EntityInsertionAdapter<CorsProfileEntity> __insertionAdapterOfCorsProfileEntity;

  // Runs the update for one entity; the entity's id is bound both as the new id and as the WHERE
  // key.
  private final EntityDeletionOrUpdateAdapter<CorsProfileEntity> __updateAdapterOfCorsProfileEntity;

  // One compiled DELETE reused across calls; each acquire must be paired with a release so the
  // next caller can take it again.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public CorsProfileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCorsProfileEntity = new EntityInsertionAdapter<CorsProfileEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT: a clashing id throws rather than replacing the stored profile.
        return "INSERT OR ABORT INTO `cors_profiles` (`id`,`name`,`host`,`port`,`mountpoint`,`username`,`passwordEnc`,`sendGga`,`autoConnect`,`lastUsedAt`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds only the eleven column values. An entity with id 0 goes in as NULL through nullif,
      // and any other id is written as given.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CorsProfileEntity entity) {
        __bindProfile(statement, entity);
      }
    };
    this.__updateAdapterOfCorsProfileEntity = new EntityDeletionOrUpdateAdapter<CorsProfileEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `cors_profiles` SET `id` = ?,`name` = ?,`host` = ?,`port` = ?,`mountpoint` = ?,`username` = ?,`passwordEnc` = ?,`sendGga` = ?,`autoConnect` = ?,`lastUsedAt` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CorsProfileEntity entity) {
        __bindProfile(statement, entity);
        // Position 12 is the WHERE id after the eleven SET values, so a profile with id 7 sets id
        // = 7 where id = 7 and keeps its key. An id with no row updates nothing and raises no
        // error.
        statement.bindLong(12, entity.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cors_profiles WHERE id = ?";
        return _query;
      }
    };
  }

  // Positions 1 to 11 follow the column list shared by the insert and the update.
  private static void __bindProfile(@NonNull final SupportSQLiteStatement statement,
      @NonNull final CorsProfileEntity entity) {
    statement.bindLong(1, entity.getId());
    statement.bindString(2, entity.getName());
    statement.bindString(3, entity.getHost());
    statement.bindLong(4, entity.getPort());
    statement.bindString(5, entity.getMountpoint());
    statement.bindString(6, entity.getUsername());
    statement.bindString(7, entity.getPasswordEnc());
    // Booleans are stored as 1 or 0, so sendGga true binds 1.
    final int _tmp = entity.getSendGga() ? 1 : 0;
    statement.bindLong(8, _tmp);
    final int _tmp_1 = entity.getAutoConnect() ? 1 : 0;
    statement.bindLong(9, _tmp_1);
    // lastUsedAt is nullable; a profile never used is written as SQL NULL, not 0.
    if (entity.getLastUsedAt() == null) {
      statement.bindNull(10);
    } else {
      statement.bindLong(10, entity.getLastUsedAt());
    }
    statement.bindLong(11, entity.getCreatedAt());
  }

  // Turns the cursor's current row into an entity. Columns are found by name, so the row may hold
  // them in any order, and a missing column throws. When the 0/1 flags are read back, any nonzero
  // value becomes true, and a NULL lastUsedAt stays null.
  @NonNull
  private static CorsProfileEntity __entityCursorConverter_CorsProfileEntity(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
    final int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
    final int _cursorIndexOfMountpoint = CursorUtil.getColumnIndexOrThrow(_cursor, "mountpoint");
    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
    final int _cursorIndexOfPasswordEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordEnc");
    final int _cursorIndexOfSendGga = CursorUtil.getColumnIndexOrThrow(_cursor, "sendGga");
    final int _cursorIndexOfAutoConnect = CursorUtil.getColumnIndexOrThrow(_cursor, "autoConnect");
    final int _cursorIndexOfLastUsedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsedAt");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    final long _tmpId;
    _tmpId = _cursor.getLong(_cursorIndexOfId);
    final String _tmpName;
    _tmpName = _cursor.getString(_cursorIndexOfName);
    final String _tmpHost;
    _tmpHost = _cursor.getString(_cursorIndexOfHost);
    final int _tmpPort;
    _tmpPort = _cursor.getInt(_cursorIndexOfPort);
    final String _tmpMountpoint;
    _tmpMountpoint = _cursor.getString(_cursorIndexOfMountpoint);
    final String _tmpUsername;
    _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
    final String _tmpPasswordEnc;
    _tmpPasswordEnc = _cursor.getString(_cursorIndexOfPasswordEnc);
    final boolean _tmpSendGga;
    final int _tmp;
    _tmp = _cursor.getInt(_cursorIndexOfSendGga);
    _tmpSendGga = _tmp != 0;
    final boolean _tmpAutoConnect;
    final int _tmp_1;
    _tmp_1 = _cursor.getInt(_cursorIndexOfAutoConnect);
    _tmpAutoConnect = _tmp_1 != 0;
    final Long _tmpLastUsedAt;
    if (_cursor.isNull(_cursorIndexOfLastUsedAt)) {
      _tmpLastUsedAt = null;
    } else {
      _tmpLastUsedAt = _cursor.getLong(_cursorIndexOfLastUsedAt);
    }
    final long _tmpCreatedAt;
    _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
    return new CorsProfileEntity(_tmpId,_tmpName,_tmpHost,_tmpPort,_tmpMountpoint,_tmpUsername,_tmpPasswordEnc,_tmpSendGga,_tmpAutoConnect,_tmpLastUsedAt,_tmpCreatedAt);
  }

  // Inserts one profile in its own transaction and returns the row id from insertAndReturnId. If
  // the id clashes, the insert throws, the transaction ends without success and nothing is kept.
  @Override
  public Object insert(final CorsProfileEntity e, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // setTransactionSuccessful is reached only when the insert returns, so endTransaction in
        // the finally block commits on success and rolls back on any exception.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfCorsProfileEntity.insertAndReturnId(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites all eleven columns of the row whose id matches the entity, in one transaction.
  @Override
  public Object update(final CorsProfileEntity e, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows changed, which is dropped here, so a missing id
          // passes silently.
          __updateAdapterOfCorsProfileEntity.handle(e);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes the profile with this id; an id with no row deletes nothing and does not fail.
  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction starts, and the outer
        // finally hands it back even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits every profile ordered by name and re-queries on any write to cors_profiles.
  @Override
  public Flow<List<CorsProfileEntity>> observeAll() {
    final String _sql = "SELECT * FROM cors_profiles ORDER BY name";
    // The pooled query takes no arguments. It stays held for the whole life of the flow because
    // every re-query reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"cors_profiles"}, new Callable<List<CorsProfileEntity>>() {
      @Override
      @NonNull
      public List<CorsProfileEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list up front; an empty table yields an empty list, not null.
          final List<CorsProfileEntity> _result = new ArrayList<CorsProfileEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_CorsProfileEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query goes back to the pool only when this callable is garbage collected, since the
      // flow may run it again after any change.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads one profile by id, or null when no row matches, without opening a transaction.
  @Override
  public Object get(final long id, final Continuation<? super CorsProfileEntity> $completion) {
    final String _sql = "SELECT * FROM cors_profiles WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CorsProfileEntity>() {
      @Override
      @Nullable
      public CorsProfileEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final CorsProfileEntity _result;
          // id is the key, so at most one row can match; an empty cursor gives null.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_CorsProfileEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // A one-shot read returns its pooled query right after its single run, unlike the flow,
          // which keeps it for re-runs.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the stored profiles once and returns the total.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM cors_profiles";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row; the 0 fallback is never reached in practice.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because every field maps straight to an SQLite type, with booleans as 0/1 and the
  // nullable time as NULL.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
