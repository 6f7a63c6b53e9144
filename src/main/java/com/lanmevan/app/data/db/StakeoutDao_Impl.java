/*
 * Stores and reads stakeout targets, stakeout results and per-project stakeout settings in SQLite
 * through Room, implementing StakeoutDao over the tables stakeout_targets, stakeout_results and
 * stakeout_settings. The constructor builds one insert or update adapter per entity and two shared
 * delete statements, all tied to the same RoomDatabase, and the Continuation-based write methods
 * run them inside a transaction on Room's coroutine executor. The one-shot reads build a
 * RoomSQLiteQuery per call, turn cursor rows into entities by looking columns up by name, and
 * release the query when done. The Flow reads instead keep their query alive and re-run it
 * whenever Room reports a change to one of the tables they list. Nullable columns round-trip as
 * boxed Java nulls, and booleans are stored as 1 or 0.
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
 * Every member reaches the database only through __db, and nothing here caches rows. Each one-shot
 * call and each Flow emission therefore reads whatever is in the tables at that moment. An
 * instance must be built with the RoomDatabase that actually owns these three tables, because
 * every statement is compiled against it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StakeoutDao_Impl implements StakeoutDao {
  // Shared by every adapter, shared statement and query below. The write methods open their
  // transactions on this object, so the statements that the adapters compile against it run inside
  // those transactions.
  private final RoomDatabase __db;

  // Compiles its INSERT once and reuses it for later calls. insertTarget is its only caller and
  // gets back the new row id from it.
  private final EntityInsertionAdapter<StakeoutTargetEntity> __insertionAdapterOfStakeoutTargetEntity;

  // Used only by insertResult. The adapter binds all 35 result columns in the fixed order of its
  // column list.
  private final EntityInsertionAdapter<StakeoutResultEntity> __insertionAdapterOfStakeoutResultEntity;

  // Used only by upsertSettings. Its statement uses INSERT OR REPLACE, so writing settings for a
  // project that already has a row overwrites that row and does not fail.
  private final EntityInsertionAdapter<StakeoutSettingsEntity> __insertionAdapterOfStakeoutSettingsEntity;

  // Used only by updateTarget. The statement rewrites every column of the row whose id equals the
  // entity's id.
  private final EntityDeletionOrUpdateAdapter<StakeoutTargetEntity> __updateAdapterOfStakeoutTargetEntity;

  // Used only by updateResult. It rewrites all 35 columns of the matching result row, keyed by the
  // result's id.
  private final EntityDeletionOrUpdateAdapter<StakeoutResultEntity> __updateAdapterOfStakeoutResultEntity;

  // A single compiled DELETE keyed by id, borrowed with acquire and returned with release by
  // deleteTarget. While one caller holds it, a second concurrent caller gets its own freshly
  // compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTarget;

  // Same acquire and release pattern as the target delete, but against stakeout_results, and used
  // only by deleteResult.
  private final SharedSQLiteStatement __preparedStmtOfDeleteResult;

  // Only creates the adapter and statement objects and does no database I/O. Each object compiles
  // its SQL from createQuery the first time it is acquired, so an error in a query string surfaces
  // on first use and not at construction.
  public StakeoutDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStakeoutTargetEntity = new EntityInsertionAdapter<StakeoutTargetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id is passed through nullif(?, 0), so an entity whose id is 0 inserts NULL there and
        // SQLite assigns the next row id itself. A nonzero id is stored as given, and OR ABORT
        // makes a clash with an existing row throw instead of overwriting it. Example: id 0 gets a
        // fresh id, while id 42 when row 42 exists throws and the insert is abandoned.
        return "INSERT OR ABORT INTO `stakeout_targets` (`id`,`projectId`,`name`,`easting`,`northing`,`elevation`,`description`,`coordinateSystemId`,`coordinateSystemVersion`,`source`,`sourcePointId`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds positions 1 to 12 in exactly the order of the column list in createQuery. Adding or
      // reordering a column needs both places changed together, plus the name lookups in the
      // readers.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StakeoutTargetEntity entity) {
        // Position 1 feeds nullif, so binding 0 here means "let the database choose the id". Any
        // other value is inserted literally.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProjectId());
        statement.bindString(3, entity.getName());
        statement.bindDouble(4, entity.getEasting());
        statement.bindDouble(5, entity.getNorthing());
        // elevation is a boxed Double. Passing a null to bindDouble would auto-unbox and throw
        // NullPointerException, so a missing elevation is written as SQL NULL. The readers map it
        // back to null through isNull, which keeps "no height" distinct from a height of 0.0.
        if (entity.getElevation() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getElevation());
        }
        statement.bindString(7, entity.getDescription());
        statement.bindLong(8, entity.getCoordinateSystemId());
        statement.bindLong(9, entity.getCoordinateSystemVersion());
        statement.bindString(10, entity.getSource());
        // A target with no source point stores NULL here. targetForPoint compares this column with
        // = ?, and NULL never equals anything, so such a target is never returned by that lookup.
        if (entity.getSourcePointId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getSourcePointId());
        }
        // createdAt is written as a plain long, unchanged. The readers get it back with getLong
        // into the same field.
        statement.bindLong(12, entity.getCreatedAt());
      }
    };
    this.__insertionAdapterOfStakeoutResultEntity = new EntityInsertionAdapter<StakeoutResultEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same nullif(?, 0) rule for id as the target insert: an id of 0 lets SQLite pick the row
        // id, and a duplicate nonzero id aborts with an exception. The 35 placeholders must stay
        // in step with the 35 bindings below and with the 35-argument constructor used by the
        // readers.
        return "INSERT OR ABORT INTO `stakeout_results` (`id`,`projectId`,`targetId`,`targetName`,`targetE`,`targetN`,`targetZ`,`measuredE`,`measuredN`,`measuredZ`,`rawLatitude`,`rawLongitude`,`rawEllipsoidalHeight`,`deltaE`,`deltaN`,`deltaZ`,`horizontalErrorM`,`verticalErrorM`,`error3dM`,`solution`,`satellites`,`hdop`,`vdop`,`pdop`,`correctionAgeSec`,`referenceStationId`,`qcResult`,`qcMessage`,`withinTolerance`,`timestamp`,`operator`,`coordinateSystemId`,`coordinateSystemVersion`,`notes`,`rawGga`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds all 35 result columns by position, from id at 1 to rawGga at 35. Optional
      // measurements are bound as NULL instead of unboxed, so no binding throws on a missing
      // value.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StakeoutResultEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProjectId());
        statement.bindLong(3, entity.getTargetId());
        statement.bindString(4, entity.getTargetName());
        statement.bindDouble(5, entity.getTargetE());
        statement.bindDouble(6, entity.getTargetN());
        // targetZ, measuredZ and deltaZ are boxed, so each null becomes SQL NULL rather than 0. A
        // result staked without heights then reads back with null heights, not with a zero
        // difference that would look like a perfect vertical fit.
        if (entity.getTargetZ() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getTargetZ());
        }
        statement.bindDouble(8, entity.getMeasuredE());
        statement.bindDouble(9, entity.getMeasuredN());
        if (entity.getMeasuredZ() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getMeasuredZ());
        }
        statement.bindDouble(11, entity.getRawLatitude());
        statement.bindDouble(12, entity.getRawLongitude());
        statement.bindDouble(13, entity.getRawEllipsoidalHeight());
        statement.bindDouble(14, entity.getDeltaE());
        statement.bindDouble(15, entity.getDeltaN());
        if (entity.getDeltaZ() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, entity.getDeltaZ());
        }
        statement.bindDouble(17, entity.getHorizontalErrorM());
        // verticalErrorM and error3dM can be absent even though horizontalErrorM is always bound
        // as a primitive double. Each absent value is stored as NULL.
        if (entity.getVerticalErrorM() == null) {
          statement.bindNull(18);
        } else {
          statement.bindDouble(18, entity.getVerticalErrorM());
        }
        if (entity.getError3dM() == null) {
          statement.bindNull(19);
        } else {
          statement.bindDouble(19, entity.getError3dM());
        }
        statement.bindString(20, entity.getSolution());
        statement.bindLong(21, entity.getSatellites());
        // The DOP values and the correction age are optional in the same way as the heights. Each
        // null is written as NULL instead of unboxed, which would throw NullPointerException.
        if (entity.getHdop() == null) {
          statement.bindNull(22);
        } else {
          statement.bindDouble(22, entity.getHdop());
        }
        if (entity.getVdop() == null) {
          statement.bindNull(23);
        } else {
          statement.bindDouble(23, entity.getVdop());
        }
        if (entity.getPdop() == null) {
          statement.bindNull(24);
        } else {
          statement.bindDouble(24, entity.getPdop());
        }
        if (entity.getCorrectionAgeSec() == null) {
          statement.bindNull(25);
        } else {
          statement.bindDouble(25, entity.getCorrectionAgeSec());
        }
        // referenceStationId is the only optional string in the row, so it alone needs the NULL
        // branch. The other strings are bound directly with bindString.
        if (entity.getReferenceStationId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getReferenceStationId());
        }
        statement.bindString(27, entity.getQcResult());
        statement.bindString(28, entity.getQcMessage());
        // SQLite has no boolean type, so true is stored as 1 and false as 0. Every reader treats
        // any nonzero value as true. observeTargets also returns this raw column as
        // lastWithinTolerance.
        final int _tmp = entity.getWithinTolerance() ? 1 : 0;
        statement.bindLong(29, _tmp);
        statement.bindLong(30, entity.getTimestamp());
        statement.bindString(31, entity.getOperator());
        statement.bindLong(32, entity.getCoordinateSystemId());
        statement.bindLong(33, entity.getCoordinateSystemVersion());
        statement.bindString(34, entity.getNotes());
        // rawGga is optional. A result without it stores NULL, and the readers hand it back as a
        // null String.
        if (entity.getRawGga() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getRawGga());
        }
      }
    };
    this.__insertionAdapterOfStakeoutSettingsEntity = new EntityInsertionAdapter<StakeoutSettingsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // There is no id column and no nullif here; projectId is bound first. OR REPLACE means
        // that a new row conflicting with an existing one on a key or unique constraint deletes
        // the old row and inserts this one. upsertSettings depends on that to overwrite a
        // project's settings in a single statement.
        return "INSERT OR REPLACE INTO `stakeout_settings` (`projectId`,`minSolution`,`minSatellites`,`maxHdop`,`maxCorrectionAgeSec`,`horizontalToleranceM`,`verticalToleranceM`,`checkVertical`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StakeoutSettingsEntity entity) {
        // Positions 1 to 8 follow the column list above. The readers rebuild
        // StakeoutSettingsEntity with its constructor arguments in the same order.
        statement.bindLong(1, entity.getProjectId());
        statement.bindString(2, entity.getMinSolution());
        statement.bindLong(3, entity.getMinSatellites());
        statement.bindDouble(4, entity.getMaxHdop());
        statement.bindDouble(5, entity.getMaxCorrectionAgeSec());
        statement.bindDouble(6, entity.getHorizontalToleranceM());
        statement.bindDouble(7, entity.getVerticalToleranceM());
        // Stored as 1 for true and 0 for false. The readers turn any nonzero value back into true.
        final int _tmp = entity.getCheckVertical() ? 1 : 0;
        statement.bindLong(8, _tmp);
      }
    };
    this.__updateAdapterOfStakeoutTargetEntity = new EntityDeletionOrUpdateAdapter<StakeoutTargetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets every column, including id, from the entity and matches the row by the same id in
        // WHERE. The key therefore never changes through this path. OR ABORT makes a constraint
        // failure throw rather than skip the row.
        return "UPDATE OR ABORT `stakeout_targets` SET `id` = ?,`projectId` = ?,`name` = ?,`easting` = ?,`northing` = ?,`elevation` = ?,`description` = ?,`coordinateSystemId` = ?,`coordinateSystemVersion` = ?,`source` = ?,`sourcePointId` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StakeoutTargetEntity entity) {
        // id is bound twice, at position 1 for SET and at position 13 for WHERE. Example: an
        // entity with id 7 runs SET id = 7 … WHERE id = 7. An entity whose id matches no row, such
        // as an unsaved 0, updates nothing and raises no error.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProjectId());
        statement.bindString(3, entity.getName());
        statement.bindDouble(4, entity.getEasting());
        statement.bindDouble(5, entity.getNorthing());
        if (entity.getElevation() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getElevation());
        }
        statement.bindString(7, entity.getDescription());
        statement.bindLong(8, entity.getCoordinateSystemId());
        statement.bindLong(9, entity.getCoordinateSystemVersion());
        statement.bindString(10, entity.getSource());
        if (entity.getSourcePointId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getSourcePointId());
        }
        statement.bindLong(12, entity.getCreatedAt());
        // This is the WHERE key. It must be the same id that was bound at position 1, or the SET
        // would move the row to a different id.
        statement.bindLong(13, entity.getId());
      }
    };
    this.__updateAdapterOfStakeoutResultEntity = new EntityDeletionOrUpdateAdapter<StakeoutResultEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The same SET-everything, match-by-id shape as the target update, across all 35 result
        // columns. The WHERE id is the 36th placeholder.
        return "UPDATE OR ABORT `stakeout_results` SET `id` = ?,`projectId` = ?,`targetId` = ?,`targetName` = ?,`targetE` = ?,`targetN` = ?,`targetZ` = ?,`measuredE` = ?,`measuredN` = ?,`measuredZ` = ?,`rawLatitude` = ?,`rawLongitude` = ?,`rawEllipsoidalHeight` = ?,`deltaE` = ?,`deltaN` = ?,`deltaZ` = ?,`horizontalErrorM` = ?,`verticalErrorM` = ?,`error3dM` = ?,`solution` = ?,`satellites` = ?,`hdop` = ?,`vdop` = ?,`pdop` = ?,`correctionAgeSec` = ?,`referenceStationId` = ?,`qcResult` = ?,`qcMessage` = ?,`withinTolerance` = ?,`timestamp` = ?,`operator` = ?,`coordinateSystemId` = ?,`coordinateSystemVersion` = ?,`notes` = ?,`rawGga` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StakeoutResultEntity entity) {
        // Positions 1 to 35 mirror the insert adapter exactly. Position 36 repeats the id for
        // WHERE, so the row keeps its key.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProjectId());
        statement.bindLong(3, entity.getTargetId());
        statement.bindString(4, entity.getTargetName());
        statement.bindDouble(5, entity.getTargetE());
        statement.bindDouble(6, entity.getTargetN());
        if (entity.getTargetZ() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getTargetZ());
        }
        statement.bindDouble(8, entity.getMeasuredE());
        statement.bindDouble(9, entity.getMeasuredN());
        if (entity.getMeasuredZ() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getMeasuredZ());
        }
        statement.bindDouble(11, entity.getRawLatitude());
        statement.bindDouble(12, entity.getRawLongitude());
        statement.bindDouble(13, entity.getRawEllipsoidalHeight());
        statement.bindDouble(14, entity.getDeltaE());
        statement.bindDouble(15, entity.getDeltaN());
        if (entity.getDeltaZ() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, entity.getDeltaZ());
        }
        statement.bindDouble(17, entity.getHorizontalErrorM());
        if (entity.getVerticalErrorM() == null) {
          statement.bindNull(18);
        } else {
          statement.bindDouble(18, entity.getVerticalErrorM());
        }
        if (entity.getError3dM() == null) {
          statement.bindNull(19);
        } else {
          statement.bindDouble(19, entity.getError3dM());
        }
        statement.bindString(20, entity.getSolution());
        statement.bindLong(21, entity.getSatellites());
        if (entity.getHdop() == null) {
          statement.bindNull(22);
        } else {
          statement.bindDouble(22, entity.getHdop());
        }
        if (entity.getVdop() == null) {
          statement.bindNull(23);
        } else {
          statement.bindDouble(23, entity.getVdop());
        }
        if (entity.getPdop() == null) {
          statement.bindNull(24);
        } else {
          statement.bindDouble(24, entity.getPdop());
        }
        if (entity.getCorrectionAgeSec() == null) {
          statement.bindNull(25);
        } else {
          statement.bindDouble(25, entity.getCorrectionAgeSec());
        }
        if (entity.getReferenceStationId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getReferenceStationId());
        }
        statement.bindString(27, entity.getQcResult());
        statement.bindString(28, entity.getQcMessage());
        final int _tmp = entity.getWithinTolerance() ? 1 : 0;
        statement.bindLong(29, _tmp);
        statement.bindLong(30, entity.getTimestamp());
        statement.bindString(31, entity.getOperator());
        statement.bindLong(32, entity.getCoordinateSystemId());
        statement.bindLong(33, entity.getCoordinateSystemVersion());
        statement.bindString(34, entity.getNotes());
        if (entity.getRawGga() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getRawGga());
        }
        // The WHERE key. An id that matches no row leaves the table unchanged, and the count of
        // affected rows is dropped by updateResult.
        statement.bindLong(36, entity.getId());
      }
    };
    // Removes one target row by id. This DAO runs no matching delete on stakeout_results, so
    // results pointing at that target stay in their table unless something outside this DAO
    // removes them.
    this.__preparedStmtOfDeleteTarget = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM stakeout_targets WHERE id = ?";
        return _query;
      }
    };
    // Removes one result row by id. The targets table is untouched. observeTargets re-emits
    // afterwards because it also watches stakeout_results.
    this.__preparedStmtOfDeleteResult = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM stakeout_results WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspends until the insert finishes on Room's transaction executor, because true is passed as
  // the in-transaction flag. It then resumes with the row id, for example the newly assigned id
  // when the entity's id was 0.
  @Override
  public Object insertTarget(final StakeoutTargetEntity target,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Opening an explicit transaction means an exception from the insert reaches the finally
        // block without setTransactionSuccessful having run. endTransaction then rolls the write
        // back.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfStakeoutTargetEntity.insertAndReturnId(target);
          // Must come after the insert and before endTransaction. If it were skipped,
          // endTransaction would roll the insert back even though a row id had already been
          // returned.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same transactional pattern as insertTarget, resuming with the new result's row id. A nonzero
  // id that already exists makes OR ABORT throw, and the caller's coroutine receives that
  // exception.
  @Override
  public Object insertResult(final StakeoutResultEntity result,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfStakeoutResultEntity.insertAndReturnId(result);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Resumes with Unit. The adapter's OR REPLACE lets this method act as both first insert and
  // later overwrite of a project's settings, so callers need no existence check first.
  @Override
  public Object upsertSettings(final StakeoutSettingsEntity settings,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Uses insert instead of insertAndReturnId, because the settings row is located by
          // projectId and its row id is not needed.
          __insertionAdapterOfStakeoutSettingsEntity.insert(settings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The adapter's handle returns how many rows matched, but that count is discarded here. Updating
  // a target that does not exist completes normally and changes nothing.
  @Override
  public Object updateTarget(final StakeoutTargetEntity target,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs inside the transaction opened just above. An OR ABORT failure therefore skips
          // setTransactionSuccessful and is rolled back by endTransaction.
          __updateAdapterOfStakeoutTargetEntity.handle(target);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same as updateTarget, for results. A missing id is a silent no-op because the affected-row
  // count is thrown away.
  @Override
  public Object updateResult(final StakeoutResultEntity result,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfStakeoutResultEntity.handle(result);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Borrows the shared DELETE statement, binds the id, and runs it in a transaction. Deleting an
  // id that does not exist completes without error.
  @Override
  public Object deleteTarget(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire returns the cached compiled statement when it is free, or compiles a new one
        // when another call holds it. Either way the statement is exclusive to this call until
        // release.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTarget.acquire();
        int _argIndex = 1;
        // Binding only sets the parameter and reads no data, so it can happen before the
        // transaction opens.
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Returns the number of rows deleted, 0 or 1 for a key match, which is ignored.
            // Callers cannot tell whether the row existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Sits in the outer finally so the statement goes back even when the transaction throws.
          // Without release the cached statement would stay marked in use, and every later delete
          // would compile a fresh one.
          __preparedStmtOfDeleteTarget.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same acquire, bind, transaction and release sequence as deleteTarget, against
  // stakeout_results.
  @Override
  public Object deleteResult(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteResult.acquire();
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
          // Returned in an outer finally for the same reason as in deleteTarget: it keeps the
          // shared statement reusable after a failed delete.
          __preparedStmtOfDeleteResult.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits, for one project, a list of targets each paired with a summary of its stakeout results.
  // The list is recomputed whenever either table changes.
  @Override
  public Flow<List<StakeoutTargetSummary>> observeTargets(final long projectId) {
    // Each target row gets four correlated subqueries over its results. attempts is COUNT(*),
    // which is 0 when there are none. lastStakedAt is MAX(timestamp), which is NULL when there are
    // none. lastWithinTolerance and lastQcResult come from the newest result, with ties on
    // timestamp broken by the higher id. Example: results (id 7, timestamp 500) and (id 9,
    // timestamp 500) pick id 9. Targets are sorted by name ignoring ASCII case, so "alpha" comes
    // before "Beta".
    final String _sql = "\n        SELECT t.*,\n               (SELECT COUNT(*) FROM stakeout_results WHERE targetId = t.id) AS attempts,\n               (SELECT MAX(timestamp) FROM stakeout_results WHERE targetId = t.id) AS lastStakedAt,\n               (SELECT withinTolerance FROM stakeout_results WHERE targetId = t.id ORDER BY timestamp DESC, id DESC LIMIT 1) AS lastWithinTolerance,\n               (SELECT qcResult FROM stakeout_results WHERE targetId = t.id ORDER BY timestamp DESC, id DESC LIMIT 1) AS lastQcResult\n        FROM stakeout_targets t\n        WHERE t.projectId = ?\n        ORDER BY t.name COLLATE NOCASE\n        ";
    // Takes a pooled query object sized for one argument. The Flow keeps it for its whole life, so
    // it is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    // Both tables are listed because the subqueries read stakeout_results. Inserting, updating or
    // deleting a result therefore re-emits the summaries just as a target change does. The false
    // flag runs each query outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"stakeout_results",
        "stakeout_targets"}, new Callable<List<StakeoutTargetSummary>>() {
      @Override
      @NonNull
      public List<StakeoutTargetSummary> call() throws Exception {
        // Runs the bound query again on every emission. The same _statement is reused each time,
        // so the project id bound once above stays in force.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, not position, so the t.* part tolerates the table's column
          // order. A missing column throws IllegalArgumentException and fails the Flow.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "easting");
          final int _cursorIndexOfNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "northing");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSourcePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePointId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // These four names are the aliases given in the SQL. Renaming an alias there without
          // changing it here makes the lookup throw.
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastStakedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStakedAt");
          final int _cursorIndexOfLastWithinTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWithinTolerance");
          final int _cursorIndexOfLastQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "lastQcResult");
          // getCount sizes the list to the number of rows up front. With no targets in the project
          // the loop never runs and an empty list is emitted.
          final List<StakeoutTargetSummary> _result = new ArrayList<StakeoutTargetSummary>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StakeoutTargetEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final double _tmpEasting;
            _tmpEasting = _cursor.getDouble(_cursorIndexOfEasting);
            final double _tmpNorthing;
            _tmpNorthing = _cursor.getDouble(_cursorIndexOfNorthing);
            final Double _tmpElevation;
            if (_cursor.isNull(_cursorIndexOfElevation)) {
              _tmpElevation = null;
            } else {
              _tmpElevation = _cursor.getDouble(_cursorIndexOfElevation);
            }
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final Long _tmpSourcePointId;
            if (_cursor.isNull(_cursorIndexOfSourcePointId)) {
              _tmpSourcePointId = null;
            } else {
              _tmpSourcePointId = _cursor.getLong(_cursorIndexOfSourcePointId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Arguments follow the StakeoutTargetEntity constructor's parameter order, which
            // matches the column list used by the insert adapter.
            _item = new StakeoutTargetEntity(_tmpId,_tmpProjectId,_tmpName,_tmpEasting,_tmpNorthing,_tmpElevation,_tmpDescription,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpSource,_tmpSourcePointId,_tmpCreatedAt);
            final int _tmpAttempts;
            // COUNT(*) is never NULL, so a plain getInt is enough and a target with no results
            // reads 0.
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final Long _tmpLastStakedAt;
            // MAX over zero rows is NULL, so a target never staked gets a null lastStakedAt and
            // not 0.
            if (_cursor.isNull(_cursorIndexOfLastStakedAt)) {
              _tmpLastStakedAt = null;
            } else {
              _tmpLastStakedAt = _cursor.getLong(_cursorIndexOfLastStakedAt);
            }
            final Boolean _tmpLastWithinTolerance;
            final Integer _tmp;
            // The value is three-state: no result gives null, 0 gives false, and any other value
            // gives true. Reading it into an Integer first keeps the no-result case from
            // collapsing into false.
            if (_cursor.isNull(_cursorIndexOfLastWithinTolerance)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfLastWithinTolerance);
            }
            if (_tmp == null) {
              _tmpLastWithinTolerance = null;
            } else {
              _tmpLastWithinTolerance = _tmp != 0;
            }
            final String _tmpLastQcResult;
            // NULL only when the target has no results. Otherwise it is the qcResult string of the
            // newest result, chosen with the same ordering as lastWithinTolerance.
            if (_cursor.isNull(_cursorIndexOfLastQcResult)) {
              _tmpLastQcResult = null;
            } else {
              _tmpLastQcResult = _cursor.getString(_cursorIndexOfLastQcResult);
            }
            // Pairs each target entity with its four summary values, one StakeoutTargetSummary per
            // target row, in the query's name order.
            _result.add(new StakeoutTargetSummary(_item,_tmpAttempts,_tmpLastStakedAt,_tmpLastWithinTolerance,_tmpLastQcResult));
          }
          return _result;
        } finally {
          // The cursor is closed after every run, but _statement is not released here because the
          // Flow will bind and run it again on the next change.
          _cursor.close();
        }
      }

      // Releasing in finalize returns the pooled query only when the Callable itself is garbage
      // collected, that is, after the Flow is no longer referenced. Releasing earlier would hand
      // the query back while later emissions still need it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the target with this id, or null when no such row exists. After deleteTarget, a
  // collector therefore receives null. Only stakeout_targets is watched, so result changes do not
  // re-emit.
  @Override
  public Flow<StakeoutTargetEntity> observeTarget(final long id) {
    final String _sql = "SELECT * FROM stakeout_targets WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"stakeout_targets"}, new Callable<StakeoutTargetEntity>() {
      @Override
      @Nullable
      public StakeoutTargetEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "easting");
          final int _cursorIndexOfNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "northing");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSourcePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePointId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final StakeoutTargetEntity _result;
          // Only the first row is read. If the cursor is empty the value is null, which the Flow
          // emits as a normal item, not as an error.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final double _tmpEasting;
            _tmpEasting = _cursor.getDouble(_cursorIndexOfEasting);
            final double _tmpNorthing;
            _tmpNorthing = _cursor.getDouble(_cursorIndexOfNorthing);
            final Double _tmpElevation;
            if (_cursor.isNull(_cursorIndexOfElevation)) {
              _tmpElevation = null;
            } else {
              _tmpElevation = _cursor.getDouble(_cursorIndexOfElevation);
            }
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final Long _tmpSourcePointId;
            if (_cursor.isNull(_cursorIndexOfSourcePointId)) {
              _tmpSourcePointId = null;
            } else {
              _tmpSourcePointId = _cursor.getLong(_cursorIndexOfSourcePointId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new StakeoutTargetEntity(_tmpId,_tmpProjectId,_tmpName,_tmpEasting,_tmpNorthing,_tmpElevation,_tmpDescription,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpSource,_tmpSourcePointId,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same finalize-time release as in observeTargets, because the query is reused for every
        // emission of this Flow.
        _statement.release();
      }
    });
  }

  // A one-shot lookup that resumes with the target or with null when the id is absent. Unlike
  // observeTarget, it reads once and does not watch for changes.
  @Override
  public Object getTarget(final long id, final Continuation<? super StakeoutTargetEntity> $completion) {
    final String _sql = "SELECT * FROM stakeout_targets WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Handed to CoroutinesRoom.execute together with the Callable, so cancelling the calling
    // coroutine also cancels this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StakeoutTargetEntity>() {
      @Override
      @Nullable
      public StakeoutTargetEntity call() throws Exception {
        // Executed once. The column lookups and the row mapping that follow are the same as in
        // observeTarget.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "easting");
          final int _cursorIndexOfNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "northing");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSourcePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePointId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final StakeoutTargetEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final double _tmpEasting;
            _tmpEasting = _cursor.getDouble(_cursorIndexOfEasting);
            final double _tmpNorthing;
            _tmpNorthing = _cursor.getDouble(_cursorIndexOfNorthing);
            final Double _tmpElevation;
            if (_cursor.isNull(_cursorIndexOfElevation)) {
              _tmpElevation = null;
            } else {
              _tmpElevation = _cursor.getDouble(_cursorIndexOfElevation);
            }
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final Long _tmpSourcePointId;
            if (_cursor.isNull(_cursorIndexOfSourcePointId)) {
              _tmpSourcePointId = null;
            } else {
              _tmpSourcePointId = _cursor.getLong(_cursorIndexOfSourcePointId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new StakeoutTargetEntity(_tmpId,_tmpProjectId,_tmpName,_tmpEasting,_tmpNorthing,_tmpElevation,_tmpDescription,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpSource,_tmpSourcePointId,_tmpCreatedAt);
          } else {
            // An empty cursor means the id is absent, and the caller resumes with null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally right after the single read because, unlike the Flow variants,
          // this query is never run again. That returns it to Room's pool straight away.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resumes with the name of every target in the project. With no ORDER BY the order is whatever
  // SQLite yields, repeated names appear once per row, and an empty project gives an empty list.
  @Override
  public Object targetNames(final long projectId,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT name FROM stakeout_targets WHERE projectId = ?";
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
            // The SELECT lists only name, so column 0 is that name and no lookup by column name is
            // needed.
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

  // Resumes with full target entities for one project, sorted by ascending id. That is usually
  // creation order when ids were assigned by the database.
  @Override
  public Object targetsFor(final long projectId,
      final Continuation<? super List<StakeoutTargetEntity>> $completion) {
    // The result is sorted by id rather than by name as in observeTargets, which gives callers a
    // stable order that does not change when a target is renamed.
    final String _sql = "SELECT * FROM stakeout_targets WHERE projectId = ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StakeoutTargetEntity>>() {
      @Override
      @NonNull
      public List<StakeoutTargetEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "easting");
          final int _cursorIndexOfNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "northing");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSourcePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePointId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<StakeoutTargetEntity> _result = new ArrayList<StakeoutTargetEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StakeoutTargetEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final double _tmpEasting;
            _tmpEasting = _cursor.getDouble(_cursorIndexOfEasting);
            final double _tmpNorthing;
            _tmpNorthing = _cursor.getDouble(_cursorIndexOfNorthing);
            final Double _tmpElevation;
            if (_cursor.isNull(_cursorIndexOfElevation)) {
              _tmpElevation = null;
            } else {
              _tmpElevation = _cursor.getDouble(_cursorIndexOfElevation);
            }
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final Long _tmpSourcePointId;
            if (_cursor.isNull(_cursorIndexOfSourcePointId)) {
              _tmpSourcePointId = null;
            } else {
              _tmpSourcePointId = _cursor.getLong(_cursorIndexOfSourcePointId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new StakeoutTargetEntity(_tmpId,_tmpProjectId,_tmpName,_tmpEasting,_tmpNorthing,_tmpElevation,_tmpDescription,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpSource,_tmpSourcePointId,_tmpCreatedAt);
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

  // Finds the target in a project that was made from a given source point. It resumes with null
  // when none exists, so callers can check before creating a duplicate.
  @Override
  public Object targetForPoint(final long projectId, final long pointId,
      final Continuation<? super StakeoutTargetEntity> $completion) {
    // LIMIT 1 with no ORDER BY means that if several targets share the same sourcePointId in the
    // project, one of them is returned and which one is not specified.
    final String _sql = "SELECT * FROM stakeout_targets WHERE projectId = ? AND sourcePointId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    // The second placeholder is sourcePointId, so the argument count passed to acquire above is 2.
    _argIndex = 2;
    _statement.bindLong(_argIndex, pointId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StakeoutTargetEntity>() {
      @Override
      @Nullable
      public StakeoutTargetEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEasting = CursorUtil.getColumnIndexOrThrow(_cursor, "easting");
          final int _cursorIndexOfNorthing = CursorUtil.getColumnIndexOrThrow(_cursor, "northing");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSourcePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePointId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final StakeoutTargetEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final double _tmpEasting;
            _tmpEasting = _cursor.getDouble(_cursorIndexOfEasting);
            final double _tmpNorthing;
            _tmpNorthing = _cursor.getDouble(_cursorIndexOfNorthing);
            final Double _tmpElevation;
            if (_cursor.isNull(_cursorIndexOfElevation)) {
              _tmpElevation = null;
            } else {
              _tmpElevation = _cursor.getDouble(_cursorIndexOfElevation);
            }
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final Long _tmpSourcePointId;
            if (_cursor.isNull(_cursorIndexOfSourcePointId)) {
              _tmpSourcePointId = null;
            } else {
              _tmpSourcePointId = _cursor.getLong(_cursorIndexOfSourcePointId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new StakeoutTargetEntity(_tmpId,_tmpProjectId,_tmpName,_tmpEasting,_tmpNorthing,_tmpElevation,_tmpDescription,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpSource,_tmpSourcePointId,_tmpCreatedAt);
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

  // Emits every result in the project, newest first, and re-emits whenever stakeout_results
  // changes.
  @Override
  public Flow<List<StakeoutResultEntity>> observeResults(final long projectId) {
    // Ties on timestamp are broken by the higher id. Example: ids 4 and 5 both at timestamp 300
    // come out as 5 then 4, which keeps the order stable between emissions.
    final String _sql = "SELECT * FROM stakeout_results WHERE projectId = ? ORDER BY timestamp DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    // Only stakeout_results is watched. Editing a target does not re-emit, which works because
    // each result stores its own copy of targetName and the target coordinates.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"stakeout_results"}, new Callable<List<StakeoutResultEntity>>() {
      @Override
      @NonNull
      public List<StakeoutResultEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
          final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "targetName");
          final int _cursorIndexOfTargetE = CursorUtil.getColumnIndexOrThrow(_cursor, "targetE");
          final int _cursorIndexOfTargetN = CursorUtil.getColumnIndexOrThrow(_cursor, "targetN");
          final int _cursorIndexOfTargetZ = CursorUtil.getColumnIndexOrThrow(_cursor, "targetZ");
          final int _cursorIndexOfMeasuredE = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredE");
          final int _cursorIndexOfMeasuredN = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredN");
          final int _cursorIndexOfMeasuredZ = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredZ");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfDeltaE = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaE");
          final int _cursorIndexOfDeltaN = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaN");
          final int _cursorIndexOfDeltaZ = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaZ");
          final int _cursorIndexOfHorizontalErrorM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalErrorM");
          final int _cursorIndexOfVerticalErrorM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalErrorM");
          final int _cursorIndexOfError3dM = CursorUtil.getColumnIndexOrThrow(_cursor, "error3dM");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfPdop = CursorUtil.getColumnIndexOrThrow(_cursor, "pdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfReferenceStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "referenceStationId");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          final int _cursorIndexOfQcMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "qcMessage");
          final int _cursorIndexOfWithinTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "withinTolerance");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfRawGga = CursorUtil.getColumnIndexOrThrow(_cursor, "rawGga");
          // Sized from the row count, and empty when the project has no results.
          final List<StakeoutResultEntity> _result = new ArrayList<StakeoutResultEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StakeoutResultEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final long _tmpTargetId;
            _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
            final String _tmpTargetName;
            _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
            final double _tmpTargetE;
            _tmpTargetE = _cursor.getDouble(_cursorIndexOfTargetE);
            final double _tmpTargetN;
            _tmpTargetN = _cursor.getDouble(_cursorIndexOfTargetN);
            final Double _tmpTargetZ;
            if (_cursor.isNull(_cursorIndexOfTargetZ)) {
              _tmpTargetZ = null;
            } else {
              _tmpTargetZ = _cursor.getDouble(_cursorIndexOfTargetZ);
            }
            final double _tmpMeasuredE;
            _tmpMeasuredE = _cursor.getDouble(_cursorIndexOfMeasuredE);
            final double _tmpMeasuredN;
            _tmpMeasuredN = _cursor.getDouble(_cursorIndexOfMeasuredN);
            final Double _tmpMeasuredZ;
            if (_cursor.isNull(_cursorIndexOfMeasuredZ)) {
              _tmpMeasuredZ = null;
            } else {
              _tmpMeasuredZ = _cursor.getDouble(_cursorIndexOfMeasuredZ);
            }
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final double _tmpDeltaE;
            _tmpDeltaE = _cursor.getDouble(_cursorIndexOfDeltaE);
            final double _tmpDeltaN;
            _tmpDeltaN = _cursor.getDouble(_cursorIndexOfDeltaN);
            final Double _tmpDeltaZ;
            if (_cursor.isNull(_cursorIndexOfDeltaZ)) {
              _tmpDeltaZ = null;
            } else {
              _tmpDeltaZ = _cursor.getDouble(_cursorIndexOfDeltaZ);
            }
            final double _tmpHorizontalErrorM;
            _tmpHorizontalErrorM = _cursor.getDouble(_cursorIndexOfHorizontalErrorM);
            final Double _tmpVerticalErrorM;
            if (_cursor.isNull(_cursorIndexOfVerticalErrorM)) {
              _tmpVerticalErrorM = null;
            } else {
              _tmpVerticalErrorM = _cursor.getDouble(_cursorIndexOfVerticalErrorM);
            }
            final Double _tmpError3dM;
            if (_cursor.isNull(_cursorIndexOfError3dM)) {
              _tmpError3dM = null;
            } else {
              _tmpError3dM = _cursor.getDouble(_cursorIndexOfError3dM);
            }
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
            final Double _tmpPdop;
            if (_cursor.isNull(_cursorIndexOfPdop)) {
              _tmpPdop = null;
            } else {
              _tmpPdop = _cursor.getDouble(_cursorIndexOfPdop);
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
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            final String _tmpQcMessage;
            _tmpQcMessage = _cursor.getString(_cursorIndexOfQcMessage);
            final boolean _tmpWithinTolerance;
            final int _tmp;
            // withinTolerance is read as an int and any nonzero value becomes true, matching the 1
            // or 0 that the adapters write.
            _tmp = _cursor.getInt(_cursorIndexOfWithinTolerance);
            _tmpWithinTolerance = _tmp != 0;
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpRawGga;
            if (_cursor.isNull(_cursorIndexOfRawGga)) {
              _tmpRawGga = null;
            } else {
              _tmpRawGga = _cursor.getString(_cursorIndexOfRawGga);
            }
            // The 35 arguments must follow the StakeoutResultEntity constructor order, which is
            // the same order as the column list in the insert adapter.
            _item = new StakeoutResultEntity(_tmpId,_tmpProjectId,_tmpTargetId,_tmpTargetName,_tmpTargetE,_tmpTargetN,_tmpTargetZ,_tmpMeasuredE,_tmpMeasuredN,_tmpMeasuredZ,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpDeltaE,_tmpDeltaN,_tmpDeltaZ,_tmpHorizontalErrorM,_tmpVerticalErrorM,_tmpError3dM,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpPdop,_tmpCorrectionAgeSec,_tmpReferenceStationId,_tmpQcResult,_tmpQcMessage,_tmpWithinTolerance,_tmpTimestamp,_tmpOperator,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpNotes,_tmpRawGga);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query stays bound for the next emission and is
          // released in finalize.
          _cursor.close();
        }
      }

      // Returns the pooled query once the Flow's Callable is garbage collected, as in the other
      // Flow methods.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits one target's results, newest first. The filter is targetId alone, so results from any
  // project that carry this targetId are included.
  @Override
  public Flow<List<StakeoutResultEntity>> observeResultsForTarget(final long targetId) {
    // Same ordering as observeResults: timestamp descending, then id descending to settle ties.
    final String _sql = "SELECT * FROM stakeout_results WHERE targetId = ? ORDER BY timestamp DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, targetId);
    // Watches only stakeout_results, so a target deletion re-emits only if it also changes rows in
    // this table.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"stakeout_results"}, new Callable<List<StakeoutResultEntity>>() {
      @Override
      @NonNull
      public List<StakeoutResultEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
          final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "targetName");
          final int _cursorIndexOfTargetE = CursorUtil.getColumnIndexOrThrow(_cursor, "targetE");
          final int _cursorIndexOfTargetN = CursorUtil.getColumnIndexOrThrow(_cursor, "targetN");
          final int _cursorIndexOfTargetZ = CursorUtil.getColumnIndexOrThrow(_cursor, "targetZ");
          final int _cursorIndexOfMeasuredE = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredE");
          final int _cursorIndexOfMeasuredN = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredN");
          final int _cursorIndexOfMeasuredZ = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredZ");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfDeltaE = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaE");
          final int _cursorIndexOfDeltaN = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaN");
          final int _cursorIndexOfDeltaZ = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaZ");
          final int _cursorIndexOfHorizontalErrorM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalErrorM");
          final int _cursorIndexOfVerticalErrorM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalErrorM");
          final int _cursorIndexOfError3dM = CursorUtil.getColumnIndexOrThrow(_cursor, "error3dM");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfPdop = CursorUtil.getColumnIndexOrThrow(_cursor, "pdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfReferenceStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "referenceStationId");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          final int _cursorIndexOfQcMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "qcMessage");
          final int _cursorIndexOfWithinTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "withinTolerance");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfRawGga = CursorUtil.getColumnIndexOrThrow(_cursor, "rawGga");
          final List<StakeoutResultEntity> _result = new ArrayList<StakeoutResultEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StakeoutResultEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final long _tmpTargetId;
            _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
            final String _tmpTargetName;
            _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
            final double _tmpTargetE;
            _tmpTargetE = _cursor.getDouble(_cursorIndexOfTargetE);
            final double _tmpTargetN;
            _tmpTargetN = _cursor.getDouble(_cursorIndexOfTargetN);
            final Double _tmpTargetZ;
            if (_cursor.isNull(_cursorIndexOfTargetZ)) {
              _tmpTargetZ = null;
            } else {
              _tmpTargetZ = _cursor.getDouble(_cursorIndexOfTargetZ);
            }
            final double _tmpMeasuredE;
            _tmpMeasuredE = _cursor.getDouble(_cursorIndexOfMeasuredE);
            final double _tmpMeasuredN;
            _tmpMeasuredN = _cursor.getDouble(_cursorIndexOfMeasuredN);
            final Double _tmpMeasuredZ;
            if (_cursor.isNull(_cursorIndexOfMeasuredZ)) {
              _tmpMeasuredZ = null;
            } else {
              _tmpMeasuredZ = _cursor.getDouble(_cursorIndexOfMeasuredZ);
            }
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final double _tmpDeltaE;
            _tmpDeltaE = _cursor.getDouble(_cursorIndexOfDeltaE);
            final double _tmpDeltaN;
            _tmpDeltaN = _cursor.getDouble(_cursorIndexOfDeltaN);
            final Double _tmpDeltaZ;
            if (_cursor.isNull(_cursorIndexOfDeltaZ)) {
              _tmpDeltaZ = null;
            } else {
              _tmpDeltaZ = _cursor.getDouble(_cursorIndexOfDeltaZ);
            }
            final double _tmpHorizontalErrorM;
            _tmpHorizontalErrorM = _cursor.getDouble(_cursorIndexOfHorizontalErrorM);
            final Double _tmpVerticalErrorM;
            if (_cursor.isNull(_cursorIndexOfVerticalErrorM)) {
              _tmpVerticalErrorM = null;
            } else {
              _tmpVerticalErrorM = _cursor.getDouble(_cursorIndexOfVerticalErrorM);
            }
            final Double _tmpError3dM;
            if (_cursor.isNull(_cursorIndexOfError3dM)) {
              _tmpError3dM = null;
            } else {
              _tmpError3dM = _cursor.getDouble(_cursorIndexOfError3dM);
            }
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
            final Double _tmpPdop;
            if (_cursor.isNull(_cursorIndexOfPdop)) {
              _tmpPdop = null;
            } else {
              _tmpPdop = _cursor.getDouble(_cursorIndexOfPdop);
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
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            final String _tmpQcMessage;
            _tmpQcMessage = _cursor.getString(_cursorIndexOfQcMessage);
            final boolean _tmpWithinTolerance;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfWithinTolerance);
            _tmpWithinTolerance = _tmp != 0;
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpRawGga;
            if (_cursor.isNull(_cursorIndexOfRawGga)) {
              _tmpRawGga = null;
            } else {
              _tmpRawGga = _cursor.getString(_cursorIndexOfRawGga);
            }
            _item = new StakeoutResultEntity(_tmpId,_tmpProjectId,_tmpTargetId,_tmpTargetName,_tmpTargetE,_tmpTargetN,_tmpTargetZ,_tmpMeasuredE,_tmpMeasuredN,_tmpMeasuredZ,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpDeltaE,_tmpDeltaN,_tmpDeltaZ,_tmpHorizontalErrorM,_tmpVerticalErrorM,_tmpError3dM,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpPdop,_tmpCorrectionAgeSec,_tmpReferenceStationId,_tmpQcResult,_tmpQcMessage,_tmpWithinTolerance,_tmpTimestamp,_tmpOperator,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpNotes,_tmpRawGga);
            _result.add(_item);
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

  // Resumes with every result in the project, oldest first. There is no id tie-breaker, so results
  // with equal timestamps come back in an unspecified order.
  @Override
  public Object allResults(final long projectId,
      final Continuation<? super List<StakeoutResultEntity>> $completion) {
    // Ascending order here is the reverse of the Flow variants, which list newest first.
    final String _sql = "SELECT * FROM stakeout_results WHERE projectId = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StakeoutResultEntity>>() {
      @Override
      @NonNull
      public List<StakeoutResultEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
          final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "targetName");
          final int _cursorIndexOfTargetE = CursorUtil.getColumnIndexOrThrow(_cursor, "targetE");
          final int _cursorIndexOfTargetN = CursorUtil.getColumnIndexOrThrow(_cursor, "targetN");
          final int _cursorIndexOfTargetZ = CursorUtil.getColumnIndexOrThrow(_cursor, "targetZ");
          final int _cursorIndexOfMeasuredE = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredE");
          final int _cursorIndexOfMeasuredN = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredN");
          final int _cursorIndexOfMeasuredZ = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredZ");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfDeltaE = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaE");
          final int _cursorIndexOfDeltaN = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaN");
          final int _cursorIndexOfDeltaZ = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaZ");
          final int _cursorIndexOfHorizontalErrorM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalErrorM");
          final int _cursorIndexOfVerticalErrorM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalErrorM");
          final int _cursorIndexOfError3dM = CursorUtil.getColumnIndexOrThrow(_cursor, "error3dM");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfPdop = CursorUtil.getColumnIndexOrThrow(_cursor, "pdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfReferenceStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "referenceStationId");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          final int _cursorIndexOfQcMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "qcMessage");
          final int _cursorIndexOfWithinTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "withinTolerance");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfRawGga = CursorUtil.getColumnIndexOrThrow(_cursor, "rawGga");
          final List<StakeoutResultEntity> _result = new ArrayList<StakeoutResultEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StakeoutResultEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final long _tmpTargetId;
            _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
            final String _tmpTargetName;
            _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
            final double _tmpTargetE;
            _tmpTargetE = _cursor.getDouble(_cursorIndexOfTargetE);
            final double _tmpTargetN;
            _tmpTargetN = _cursor.getDouble(_cursorIndexOfTargetN);
            final Double _tmpTargetZ;
            if (_cursor.isNull(_cursorIndexOfTargetZ)) {
              _tmpTargetZ = null;
            } else {
              _tmpTargetZ = _cursor.getDouble(_cursorIndexOfTargetZ);
            }
            final double _tmpMeasuredE;
            _tmpMeasuredE = _cursor.getDouble(_cursorIndexOfMeasuredE);
            final double _tmpMeasuredN;
            _tmpMeasuredN = _cursor.getDouble(_cursorIndexOfMeasuredN);
            final Double _tmpMeasuredZ;
            if (_cursor.isNull(_cursorIndexOfMeasuredZ)) {
              _tmpMeasuredZ = null;
            } else {
              _tmpMeasuredZ = _cursor.getDouble(_cursorIndexOfMeasuredZ);
            }
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final double _tmpDeltaE;
            _tmpDeltaE = _cursor.getDouble(_cursorIndexOfDeltaE);
            final double _tmpDeltaN;
            _tmpDeltaN = _cursor.getDouble(_cursorIndexOfDeltaN);
            final Double _tmpDeltaZ;
            if (_cursor.isNull(_cursorIndexOfDeltaZ)) {
              _tmpDeltaZ = null;
            } else {
              _tmpDeltaZ = _cursor.getDouble(_cursorIndexOfDeltaZ);
            }
            final double _tmpHorizontalErrorM;
            _tmpHorizontalErrorM = _cursor.getDouble(_cursorIndexOfHorizontalErrorM);
            final Double _tmpVerticalErrorM;
            if (_cursor.isNull(_cursorIndexOfVerticalErrorM)) {
              _tmpVerticalErrorM = null;
            } else {
              _tmpVerticalErrorM = _cursor.getDouble(_cursorIndexOfVerticalErrorM);
            }
            final Double _tmpError3dM;
            if (_cursor.isNull(_cursorIndexOfError3dM)) {
              _tmpError3dM = null;
            } else {
              _tmpError3dM = _cursor.getDouble(_cursorIndexOfError3dM);
            }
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
            final Double _tmpPdop;
            if (_cursor.isNull(_cursorIndexOfPdop)) {
              _tmpPdop = null;
            } else {
              _tmpPdop = _cursor.getDouble(_cursorIndexOfPdop);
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
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            final String _tmpQcMessage;
            _tmpQcMessage = _cursor.getString(_cursorIndexOfQcMessage);
            final boolean _tmpWithinTolerance;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfWithinTolerance);
            _tmpWithinTolerance = _tmp != 0;
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpRawGga;
            if (_cursor.isNull(_cursorIndexOfRawGga)) {
              _tmpRawGga = null;
            } else {
              _tmpRawGga = _cursor.getString(_cursorIndexOfRawGga);
            }
            _item = new StakeoutResultEntity(_tmpId,_tmpProjectId,_tmpTargetId,_tmpTargetName,_tmpTargetE,_tmpTargetN,_tmpTargetZ,_tmpMeasuredE,_tmpMeasuredN,_tmpMeasuredZ,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpDeltaE,_tmpDeltaN,_tmpDeltaZ,_tmpHorizontalErrorM,_tmpVerticalErrorM,_tmpError3dM,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpPdop,_tmpCorrectionAgeSec,_tmpReferenceStationId,_tmpQcResult,_tmpQcMessage,_tmpWithinTolerance,_tmpTimestamp,_tmpOperator,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpNotes,_tmpRawGga);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The query is released in finally after its single execution, as in the other one-shot
          // reads.
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot lookup of a single result by id, resuming with the entity or null when the id is
  // absent.
  @Override
  public Object getResult(final long id,
      final Continuation<? super StakeoutResultEntity> $completion) {
    final String _sql = "SELECT * FROM stakeout_results WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StakeoutResultEntity>() {
      @Override
      @Nullable
      public StakeoutResultEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
          final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "targetName");
          final int _cursorIndexOfTargetE = CursorUtil.getColumnIndexOrThrow(_cursor, "targetE");
          final int _cursorIndexOfTargetN = CursorUtil.getColumnIndexOrThrow(_cursor, "targetN");
          final int _cursorIndexOfTargetZ = CursorUtil.getColumnIndexOrThrow(_cursor, "targetZ");
          final int _cursorIndexOfMeasuredE = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredE");
          final int _cursorIndexOfMeasuredN = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredN");
          final int _cursorIndexOfMeasuredZ = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredZ");
          final int _cursorIndexOfRawLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLatitude");
          final int _cursorIndexOfRawLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLongitude");
          final int _cursorIndexOfRawEllipsoidalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "rawEllipsoidalHeight");
          final int _cursorIndexOfDeltaE = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaE");
          final int _cursorIndexOfDeltaN = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaN");
          final int _cursorIndexOfDeltaZ = CursorUtil.getColumnIndexOrThrow(_cursor, "deltaZ");
          final int _cursorIndexOfHorizontalErrorM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalErrorM");
          final int _cursorIndexOfVerticalErrorM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalErrorM");
          final int _cursorIndexOfError3dM = CursorUtil.getColumnIndexOrThrow(_cursor, "error3dM");
          final int _cursorIndexOfSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "solution");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfVdop = CursorUtil.getColumnIndexOrThrow(_cursor, "vdop");
          final int _cursorIndexOfPdop = CursorUtil.getColumnIndexOrThrow(_cursor, "pdop");
          final int _cursorIndexOfCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionAgeSec");
          final int _cursorIndexOfReferenceStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "referenceStationId");
          final int _cursorIndexOfQcResult = CursorUtil.getColumnIndexOrThrow(_cursor, "qcResult");
          final int _cursorIndexOfQcMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "qcMessage");
          final int _cursorIndexOfWithinTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "withinTolerance");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfCoordinateSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemId");
          final int _cursorIndexOfCoordinateSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "coordinateSystemVersion");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfRawGga = CursorUtil.getColumnIndexOrThrow(_cursor, "rawGga");
          final StakeoutResultEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpProjectId;
            _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
            final long _tmpTargetId;
            _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
            final String _tmpTargetName;
            _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
            final double _tmpTargetE;
            _tmpTargetE = _cursor.getDouble(_cursorIndexOfTargetE);
            final double _tmpTargetN;
            _tmpTargetN = _cursor.getDouble(_cursorIndexOfTargetN);
            final Double _tmpTargetZ;
            if (_cursor.isNull(_cursorIndexOfTargetZ)) {
              _tmpTargetZ = null;
            } else {
              _tmpTargetZ = _cursor.getDouble(_cursorIndexOfTargetZ);
            }
            final double _tmpMeasuredE;
            _tmpMeasuredE = _cursor.getDouble(_cursorIndexOfMeasuredE);
            final double _tmpMeasuredN;
            _tmpMeasuredN = _cursor.getDouble(_cursorIndexOfMeasuredN);
            final Double _tmpMeasuredZ;
            if (_cursor.isNull(_cursorIndexOfMeasuredZ)) {
              _tmpMeasuredZ = null;
            } else {
              _tmpMeasuredZ = _cursor.getDouble(_cursorIndexOfMeasuredZ);
            }
            final double _tmpRawLatitude;
            _tmpRawLatitude = _cursor.getDouble(_cursorIndexOfRawLatitude);
            final double _tmpRawLongitude;
            _tmpRawLongitude = _cursor.getDouble(_cursorIndexOfRawLongitude);
            final double _tmpRawEllipsoidalHeight;
            _tmpRawEllipsoidalHeight = _cursor.getDouble(_cursorIndexOfRawEllipsoidalHeight);
            final double _tmpDeltaE;
            _tmpDeltaE = _cursor.getDouble(_cursorIndexOfDeltaE);
            final double _tmpDeltaN;
            _tmpDeltaN = _cursor.getDouble(_cursorIndexOfDeltaN);
            final Double _tmpDeltaZ;
            if (_cursor.isNull(_cursorIndexOfDeltaZ)) {
              _tmpDeltaZ = null;
            } else {
              _tmpDeltaZ = _cursor.getDouble(_cursorIndexOfDeltaZ);
            }
            final double _tmpHorizontalErrorM;
            _tmpHorizontalErrorM = _cursor.getDouble(_cursorIndexOfHorizontalErrorM);
            final Double _tmpVerticalErrorM;
            if (_cursor.isNull(_cursorIndexOfVerticalErrorM)) {
              _tmpVerticalErrorM = null;
            } else {
              _tmpVerticalErrorM = _cursor.getDouble(_cursorIndexOfVerticalErrorM);
            }
            final Double _tmpError3dM;
            if (_cursor.isNull(_cursorIndexOfError3dM)) {
              _tmpError3dM = null;
            } else {
              _tmpError3dM = _cursor.getDouble(_cursorIndexOfError3dM);
            }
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
            final Double _tmpPdop;
            if (_cursor.isNull(_cursorIndexOfPdop)) {
              _tmpPdop = null;
            } else {
              _tmpPdop = _cursor.getDouble(_cursorIndexOfPdop);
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
            final String _tmpQcResult;
            _tmpQcResult = _cursor.getString(_cursorIndexOfQcResult);
            final String _tmpQcMessage;
            _tmpQcMessage = _cursor.getString(_cursorIndexOfQcMessage);
            final boolean _tmpWithinTolerance;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfWithinTolerance);
            _tmpWithinTolerance = _tmp != 0;
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final long _tmpCoordinateSystemId;
            _tmpCoordinateSystemId = _cursor.getLong(_cursorIndexOfCoordinateSystemId);
            final int _tmpCoordinateSystemVersion;
            _tmpCoordinateSystemVersion = _cursor.getInt(_cursorIndexOfCoordinateSystemVersion);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpRawGga;
            if (_cursor.isNull(_cursorIndexOfRawGga)) {
              _tmpRawGga = null;
            } else {
              _tmpRawGga = _cursor.getString(_cursorIndexOfRawGga);
            }
            _result = new StakeoutResultEntity(_tmpId,_tmpProjectId,_tmpTargetId,_tmpTargetName,_tmpTargetE,_tmpTargetN,_tmpTargetZ,_tmpMeasuredE,_tmpMeasuredN,_tmpMeasuredZ,_tmpRawLatitude,_tmpRawLongitude,_tmpRawEllipsoidalHeight,_tmpDeltaE,_tmpDeltaN,_tmpDeltaZ,_tmpHorizontalErrorM,_tmpVerticalErrorM,_tmpError3dM,_tmpSolution,_tmpSatellites,_tmpHdop,_tmpVdop,_tmpPdop,_tmpCorrectionAgeSec,_tmpReferenceStationId,_tmpQcResult,_tmpQcMessage,_tmpWithinTolerance,_tmpTimestamp,_tmpOperator,_tmpCoordinateSystemId,_tmpCoordinateSystemVersion,_tmpNotes,_tmpRawGga);
          } else {
            // No matching row, so the caller resumes with null rather than an exception.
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

  // Emits the project's settings row, or null until upsertSettings first writes one, and re-emits
  // whenever stakeout_settings changes.
  @Override
  public Flow<StakeoutSettingsEntity> observeSettings(final long projectId) {
    final String _sql = "SELECT * FROM stakeout_settings WHERE projectId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"stakeout_settings"}, new Callable<StakeoutSettingsEntity>() {
      @Override
      @Nullable
      public StakeoutSettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfMinSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "minSolution");
          final int _cursorIndexOfMinSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "minSatellites");
          final int _cursorIndexOfMaxHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHdop");
          final int _cursorIndexOfMaxCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "maxCorrectionAgeSec");
          final int _cursorIndexOfHorizontalToleranceM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalToleranceM");
          final int _cursorIndexOfVerticalToleranceM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalToleranceM");
          final int _cursorIndexOfCheckVertical = CursorUtil.getColumnIndexOrThrow(_cursor, "checkVertical");
          final StakeoutSettingsEntity _result;
          // Only the first row is read. If several rows share the project id, the others are
          // ignored.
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
            final double _tmpHorizontalToleranceM;
            _tmpHorizontalToleranceM = _cursor.getDouble(_cursorIndexOfHorizontalToleranceM);
            final double _tmpVerticalToleranceM;
            _tmpVerticalToleranceM = _cursor.getDouble(_cursorIndexOfVerticalToleranceM);
            final boolean _tmpCheckVertical;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCheckVertical);
            // Any nonzero stored value becomes true, matching the 1 or 0 written by the settings
            // adapter.
            _tmpCheckVertical = _tmp != 0;
            _result = new StakeoutSettingsEntity(_tmpProjectId,_tmpMinSolution,_tmpMinSatellites,_tmpMaxHdop,_tmpMaxCorrectionAgeSec,_tmpHorizontalToleranceM,_tmpVerticalToleranceM,_tmpCheckVertical);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is reused by every emission, so it is released only when the Callable is garbage
      // collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot read of the same settings row, resuming with null when the project has no settings
  // saved yet.
  @Override
  public Object getSettings(final long projectId,
      final Continuation<? super StakeoutSettingsEntity> $completion) {
    final String _sql = "SELECT * FROM stakeout_settings WHERE projectId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StakeoutSettingsEntity>() {
      @Override
      @Nullable
      public StakeoutSettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfMinSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "minSolution");
          final int _cursorIndexOfMinSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "minSatellites");
          final int _cursorIndexOfMaxHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "maxHdop");
          final int _cursorIndexOfMaxCorrectionAgeSec = CursorUtil.getColumnIndexOrThrow(_cursor, "maxCorrectionAgeSec");
          final int _cursorIndexOfHorizontalToleranceM = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalToleranceM");
          final int _cursorIndexOfVerticalToleranceM = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalToleranceM");
          final int _cursorIndexOfCheckVertical = CursorUtil.getColumnIndexOrThrow(_cursor, "checkVertical");
          final StakeoutSettingsEntity _result;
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
            final double _tmpHorizontalToleranceM;
            _tmpHorizontalToleranceM = _cursor.getDouble(_cursorIndexOfHorizontalToleranceM);
            final double _tmpVerticalToleranceM;
            _tmpVerticalToleranceM = _cursor.getDouble(_cursorIndexOfVerticalToleranceM);
            final boolean _tmpCheckVertical;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCheckVertical);
            _tmpCheckVertical = _tmp != 0;
            _result = new StakeoutSettingsEntity(_tmpProjectId,_tmpMinSolution,_tmpMinSatellites,_tmpMaxHdop,_tmpMaxCorrectionAgeSec,_tmpHorizontalToleranceM,_tmpVerticalToleranceM,_tmpCheckVertical);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read because no later emission will reuse it.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps straight to a SQLite integer, real or text
  // value, and the booleans are converted inline as 1 or 0. No type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
