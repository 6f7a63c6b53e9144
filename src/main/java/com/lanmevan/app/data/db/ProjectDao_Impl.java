/*
 * Stores and reads survey projects in SQLite for coroutine callers. Insert, update and delete each
 * run in their own transaction, one-shot reads return a single result, and the Flow methods re-run
 * their query whenever a watched table changes. Insert and update share one binder for the ten
 * project columns. Every read, the summary list included, turns rows into entities through one
 * converter that finds columns by name. The summary flow also reads a subquery count of survey
 * points and a left-joined coordinate system name, so it watches three tables instead of one.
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
 * Implements ProjectDao over the projects table. Writes run through CoroutinesRoom.execute in
 * their own transaction; one-shot reads pass a cancellation signal. The summary list joins each
 * project with its point count and its coordinate system's name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProjectDao_Impl implements ProjectDao {
  // The database that all statements, transactions and flows here run against; it is fixed at
  // construction.
  private final RoomDatabase __db;

  // Compiles the insert once and binds each entity through __bindProject.
  private final EntityInsertionAdapter<ProjectEntity> __insertionAdapterOfProjectEntity;

  // Runs the update for one entity, keyed by the entity's own id.
  private final EntityDeletionOrUpdateAdapter<ProjectEntity> __updateAdapterOfProjectEntity;

  // One compiled DELETE kept for reuse; each acquire must be matched by a release.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ProjectDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProjectEntity = new EntityInsertionAdapter<ProjectEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) lets an id of 0 take a fresh key; OR ABORT makes an id already present
        // fail instead of replacing the stored project.
        return "INSERT OR ABORT INTO `projects` (`id`,`name`,`operator`,`coordinateSystemId`,`pointPrefix`,`nextPointNumber`,`createdAt`,`modifiedAt`,`lastOpenedAt`,`archived`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      // Binds the ten column values in list order; position 1 carries the id that nullif may turn
      // into NULL.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProjectEntity entity) {
        __bindProject(statement, entity);
      }
    };
    this.__updateAdapterOfProjectEntity = new EntityDeletionOrUpdateAdapter<ProjectEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `projects` SET `id` = ?,`name` = ?,`operator` = ?,`coordinateSystemId` = ?,`pointPrefix` = ?,`nextPointNumber` = ?,`createdAt` = ?,`modifiedAt` = ?,`lastOpenedAt` = ?,`archived` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProjectEntity entity) {
        // The ten SET values come from the same binder as the insert, so a new column has to be
        // added to both query strings and to __bindProject, or the positions shift.
        __bindProject(statement, entity);
        // Position 11 is the WHERE id, after the ten SET values.
        statement.bindLong(11, entity.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM projects WHERE id = ?";
        return _query;
      }
    };
  }

  // Positions 1 to 10 follow the column list shared by the insert and the update.
  private static void __bindProject(@NonNull final SupportSQLiteStatement statement,
      @NonNull final ProjectEntity entity) {
    statement.bindLong(1, entity.getId());
    statement.bindString(2, entity.getName());
    statement.bindString(3, entity.getOperator());
    statement.bindLong(4, entity.getCoordinateSystemId());
    statement.bindString(5, entity.getPointPrefix());
    // nextPointNumber is stored exactly as given. Nothing in this class advances it; it changes
    // only when an update writes a new value.
    statement.bindLong(6, entity.getNextPointNumber());
    statement.bindLong(7, entity.getCreatedAt());
    statement.bindLong(8, entity.getModifiedAt());
    // lastOpenedAt is nullable and binds SQL NULL when absent.
    if (entity.getLastOpenedAt() == null) {
      statement.bindNull(9);
    } else {
      statement.bindLong(9, entity.getLastOpenedAt());
    }
    // archived is stored as 1 or 0, the same encoding that observeSummaries binds for its filter.
    final int _tmp = entity.getArchived() ? 1 : 0;
    statement.bindLong(10, _tmp);
  }

  // Reads the projects columns of the current row by name, so extra columns in the row (the
  // summary's pointCount and csName) are ignored.
  @NonNull
  private static ProjectEntity __entityCursorConverter_ProjectEntity(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
    final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
    final int _cursorIndexOfPointPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "pointPrefix");
    final int _cursorIndexOfNextPointNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nextPointNumber");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
    final int _cursorIndexOfLastOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenedAt");
    final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
    final long _tmpId;
    _tmpId = _cursor.getLong(_cursorIndexOfId);
    final String _tmpName;
    _tmpName = _cursor.getString(_cursorIndexOfName);
    final String _tmpOperator;
    _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
    final long _tmpCoordinateSystemId;
    _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
    final String _tmpPointPrefix;
    _tmpPointPrefix = _cursor.getString(_cursorIndexOfPointPrefix);
    final int _tmpNextPointNumber;
    _tmpNextPointNumber = _cursor.getInt(_cursorIndexOfNextPointNumber);
    final long _tmpCreatedAt;
    _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
    final long _tmpModifiedAt;
    _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
    final Long _tmpLastOpenedAt;
    // A project never opened keeps NULL, read back as null rather than 0.
    if (_cursor.isNull(_cursorIndexOfLastOpenedAt)) {
      _tmpLastOpenedAt = null;
    } else {
      _tmpLastOpenedAt = _cursor.getLong(_cursorIndexOfLastOpenedAt);
    }
    // Any nonzero archived value reads back as true.
    final boolean _tmpArchived;
    final int _tmp;
    _tmp = _cursor.getInt(_cursorIndexOfArchived);
    _tmpArchived = _tmp != 0;
    return new ProjectEntity(_tmpId,_tmpName,_tmpOperator,_tmpCoordinateSystemId,_tmpPointPrefix,_tmpNextPointNumber,_tmpCreatedAt,_tmpModifiedAt,_tmpLastOpenedAt,_tmpArchived);
  }

  // Inserts one project and returns its row id. A coordinate system id that does not exist fails
  // the foreign key and rolls the write back.
  @Override
  public Object insert(final ProjectEntity e, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // setTransactionSuccessful runs only when the insert returns, so endTransaction commits on
        // success and rolls back when the insert throws, for example on a clashing id.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfProjectEntity.insertAndReturnId(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites all ten columns of the row with the entity's id, in one transaction. An id with no
  // row changes nothing and does not fail.
  @Override
  public Object update(final ProjectEntity e, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the count of changed rows, which is dropped here.
          __updateAdapterOfProjectEntity.handle(e);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the project; its child rows go with it through ON DELETE CASCADE.
  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction and released in the outer
        // finally, so the shared statement is returned even when the delete throws.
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

  // Emits the archived or active projects, most recently modified first, each with its point
  // count and coordinate system name. It re-queries when projects, points or coordinate systems
  // change.
  @Override
  public Flow<List<ProjectSummary>> observeSummaries(final boolean archived) {
    // The correlated subquery counts points per project and gives 0 for a project with none; the
    // LEFT JOIN keeps projects whose coordinate system is missing. Ties on modifiedAt fall back to
    // the larger id first, so projects 3 and 5 saved at the same time list as 5, then 3.
    final String _sql = "\n        SELECT p.*,\n               (SELECT COUNT(*) FROM survey_points WHERE projectId = p.id) AS pointCount,\n               cs.name AS csName\n        FROM projects p\n        LEFT JOIN coordinate_systems cs ON cs.id = p.coordinateSystemId\n        WHERE p.archived = ?\n        ORDER BY p.modifiedAt DESC, p.id DESC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // archived true binds 1 and false binds 0, matching how __bindProject stores the flag.
    final int _tmp = archived ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // survey_points is watched so that adding or removing a point re-emits the summaries with new
    // counts, even when no projects row changed.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"survey_points", "projects",
        "coordinate_systems"}, new Callable<List<ProjectSummary>>() {
      @Override
      @NonNull
      public List<ProjectSummary> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The two extra columns are looked up once per run, before the row loop, and a missing
          // alias throws.
          final int _cursorIndexOfPointCount = CursorUtil.getColumnIndexOrThrow(_cursor, "pointCount");
          final int _cursorIndexOfCoordinateSystemName = CursorUtil.getColumnIndexOrThrow(_cursor, "csName");
          // An empty result, such as when there are no archived projects, gives an empty list.
          final List<ProjectSummary> _result = new ArrayList<ProjectSummary>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProjectEntity _tmpProject = __entityCursorConverter_ProjectEntity(_cursor);
            final int _tmpPointCount;
            _tmpPointCount = _cursor.getInt(_cursorIndexOfPointCount);
            final String _tmpCoordinateSystemName;
            // The LEFT JOIN gives NULL when the coordinate system row is missing.
            if (_cursor.isNull(_cursorIndexOfCoordinateSystemName)) {
              _tmpCoordinateSystemName = null;
            } else {
              _tmpCoordinateSystemName = _cursor.getString(_cursorIndexOfCoordinateSystemName);
            }
            // Each summary pairs the project with its point count and the nullable name.
            _result.add(new ProjectSummary(_tmpProject,_tmpPointCount,_tmpCoordinateSystemName));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is returned to the pool only when this callable is collected, because each
      // change re-runs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads one project by id once and returns null when no row matches.
  @Override
  public Object get(final long id, final Continuation<? super ProjectEntity> $completion) {
    final String _sql = "SELECT * FROM projects WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProjectEntity>() {
      @Override
      @Nullable
      public ProjectEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final ProjectEntity _result;
          // With id as the key, at most one row matches; an empty cursor yields null.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ProjectEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // A one-shot read closes the cursor and returns the pooled query right after its single
          // run.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every project, archived or not, in no set order, since the query has no ORDER BY.
  @Override
  public Object all(final Continuation<? super List<ProjectEntity>> $completion) {
    final String _sql = "SELECT * FROM projects";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProjectEntity>>() {
      @Override
      @NonNull
      public List<ProjectEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty table gives an empty list.
          final List<ProjectEntity> _result = new ArrayList<ProjectEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_ProjectEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the project, or null while no row has this id.
  @Override
  public Flow<ProjectEntity> observe(final long id) {
    final String _sql = "SELECT * FROM projects WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Only projects is watched, so this re-runs on any projects write, including writes to other
    // rows, and emits null once the project is deleted.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"projects"}, new Callable<ProjectEntity>() {
      @Override
      @Nullable
      public ProjectEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final ProjectEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ProjectEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement bound to this id stays with the flow until the callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Empty because every field maps straight to an SQLite type, with the flag as 0/1 and the
  // nullable time as NULL.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
