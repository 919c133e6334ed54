/*
 * Stores and reads `VideoAnalysisHistory` rows in the `video_analysis_history` table through Room,
 * where each row is one numbered version of one analysis. The constructor builds three entity
 * adapters (insert, delete, update) and three reusable delete-by-condition statements, all tied to
 * the single `RoomDatabase` kept in `__db`. Every write runs inside an explicit transaction
 * through `CoroutinesRoom.execute`. Suspend reads bind a pooled query, run it once and map at most
 * one row or one number. The `Flow` reads keep their bound query alive and run it again each time
 * Room reports a change to the table. All methods that return entities map the twelve columns the
 * same way: SQL NULL becomes Java null for nullable columns, and `is_manually_edited` goes from
 * integer to boolean.
 */
package com.dratetia.smileprintauto.database.dao;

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

import com.dratetia.smileprintauto.database.entity.VideoAnalysisHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Holds no per-call state of its own: besides `__db`, its fields are statement holders built once
 * in the constructor and reused by later calls, so constructing an instance runs no SQL.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoAnalysisHistoryDao_Impl implements VideoAnalysisHistoryDao {
  // The database that every adapter, shared statement and query here is bound to. Transactions are
  // begun and ended on it directly, so all writes from this class share its transaction state.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE. Used only by `insert`, which asks it for the row
  // id of the written row.
  private final EntityInsertionAdapter<VideoAnalysisHistory> __insertionAdapterOfVideoAnalysisHistory;

  // Deletes by `history_id` alone. Used only by `delete`, so every other field of the entity
  // passed there is ignored.
  private final EntityDeletionOrUpdateAdapter<VideoAnalysisHistory> __deletionAdapterOfVideoAnalysisHistory;

  // Rewrites all twelve columns of the row whose `history_id` matches the entity's id. Used only
  // by `update`.
  private final EntityDeletionOrUpdateAdapter<VideoAnalysisHistory> __updateAdapterOfVideoAnalysisHistory;

  // Reusable `DELETE ... WHERE analysis_id = ?`. It is taken with `acquire` and handed back with
  // `release` around each call of `deleteAllByAnalysis`, so its single placeholder is rebound
  // every time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByAnalysis;

  // Reusable `DELETE ... WHERE created_at < ?` behind `archiveOldHistories`. Despite the method
  // name, rows are removed, not copied elsewhere.
  private final SharedSQLiteStatement __preparedStmtOfArchiveOldHistories;

  // Reusable two-placeholder delete behind `deleteHistoriesAfterVersion`. The first placeholder is
  // the analysis id and the second is the version bound.
  private final SharedSQLiteStatement __preparedStmtOfDeleteHistoriesAfterVersion;

  // Only builds the statement holders and stores the database; no SQL is compiled or run until a
  // method first uses a holder.
  public VideoAnalysisHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds all twelve columns in the order of the column list in its query, so adding or moving a
    // column means changing the SQL and every bind index together.
    this.__insertionAdapterOfVideoAnalysisHistory = new EntityInsertionAdapter<VideoAnalysisHistory>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `nullif(?, 0)` turns a history id of 0 into NULL, which leaves the key value to the
        // table's own rule for NULL keys; any other id is written as given. OR REPLACE means a row
        // that clashes on a unique constraint, such as an existing id, is deleted and replaced by
        // the new one rather than causing an error. Example: inserting an entity with id 0 yields
        // a fresh row, while inserting one with id 12 overwrites row 12 if it exists.
        return "INSERT OR REPLACE INTO `video_analysis_history` (`history_id`,`analysis_id`,`version_number`,`movenet_result`,`coaching_content`,`guide_image_path`,`guide_drawing_data`,`is_manually_edited`,`change_reason`,`changed_by`,`coaching_prompt_id`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called by the adapter with a compiled statement for each entity written. The indexes 1 to
      // 12 here must line up with the placeholder order in the INSERT text above.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VideoAnalysisHistory entity) {
        // The raw id, including 0, is bound here; the mapping of 0 to NULL happens in the SQL, not
        // in Java.
        statement.bindLong(1, entity.getHistoryId());
        statement.bindLong(2, entity.getAnalysisId());
        statement.bindLong(3, entity.getVersionNumber());
        // Each nullable text column is bound with `bindNull` when the getter returns null, because
        // binding a null string directly is not allowed on this statement type. The same pattern
        // repeats for indexes 4 to 7, 9 and 10.
        if (entity.getMovenetResult() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMovenetResult());
        }
        if (entity.getCoachingContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCoachingContent());
        }
        if (entity.getGuideImagePath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getGuideImagePath());
        }
        if (entity.getGuideDrawingData() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getGuideDrawingData());
        }
        // The boolean is stored as integer 1 for true and 0 for false. The readers below accept
        // any non-zero value as true, so the two directions agree for these two values.
        final int _tmp = entity.isManuallyEdited() ? 1 : 0;
        statement.bindLong(8, _tmp);
        if (entity.getChangeReason() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getChangeReason());
        }
        if (entity.getChangedBy() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getChangedBy());
        }
        // The prompt id is a boxed `Long` and may be null, so it takes the null branch like the
        // strings. Only non-null values are unboxed and bound as integers.
        if (entity.getCoachingPromptId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getCoachingPromptId());
        }
        // `created_at` is a primitive long and is always bound. The later `archiveOldHistories`
        // and the two recency-ordered flows compare or sort on this value.
        statement.bindLong(12, entity.getCreatedAt());
      }
    };
    // Only placeholder 1, the entity's history id, is bound. A delete therefore removes whatever
    // row currently has that id, even if the entity's other fields no longer match the stored
    // ones.
    this.__deletionAdapterOfVideoAnalysisHistory = new EntityDeletionOrUpdateAdapter<VideoAnalysisHistory>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `video_analysis_history` WHERE `history_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VideoAnalysisHistory entity) {
        statement.bindLong(1, entity.getHistoryId());
      }
    };
    // The SET list writes every column, including `history_id` itself. Because both that SET value
    // and the WHERE value come from the same getter, an update never moves a row to a new key.
    this.__updateAdapterOfVideoAnalysisHistory = new EntityDeletionOrUpdateAdapter<VideoAnalysisHistory>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint failure throw and undo this statement. Inside `update`, the
        // exception escapes before `setTransactionSuccessful`, so the transaction rolls back. An
        // id that matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `video_analysis_history` SET `history_id` = ?,`analysis_id` = ?,`version_number` = ?,`movenet_result` = ?,`coaching_content` = ?,`guide_image_path` = ?,`guide_drawing_data` = ?,`is_manually_edited` = ?,`change_reason` = ?,`changed_by` = ?,`coaching_prompt_id` = ?,`created_at` = ? WHERE `history_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VideoAnalysisHistory entity) {
        // Placeholders 1 to 12 follow the same order and null handling as the insert binder, and
        // placeholder 13 is the WHERE key. Changing one binder without the other makes inserts and
        // updates store fields differently.
        statement.bindLong(1, entity.getHistoryId());
        statement.bindLong(2, entity.getAnalysisId());
        statement.bindLong(3, entity.getVersionNumber());
        if (entity.getMovenetResult() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMovenetResult());
        }
        if (entity.getCoachingContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCoachingContent());
        }
        if (entity.getGuideImagePath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getGuideImagePath());
        }
        if (entity.getGuideDrawingData() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getGuideDrawingData());
        }
        final int _tmp = entity.isManuallyEdited() ? 1 : 0;
        statement.bindLong(8, _tmp);
        if (entity.getChangeReason() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getChangeReason());
        }
        if (entity.getChangedBy() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getChangedBy());
        }
        if (entity.getCoachingPromptId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getCoachingPromptId());
        }
        statement.bindLong(12, entity.getCreatedAt());
        // Index 13 feeds the WHERE clause. Reusing the current id means the entity passed to
        // `update` must carry the id of an existing row to have any effect.
        statement.bindLong(13, entity.getHistoryId());
      }
    };
    // Deletes every version stored for one analysis, whatever its version number or edit flag.
    this.__preparedStmtOfDeleteAllByAnalysis = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM video_analysis_history WHERE analysis_id = ?";
        return _query;
      }
    };
    // The comparison is strict. Example: with timestamp 1000, a row created at 999 is deleted and
    // a row created at exactly 1000 is kept.
    this.__preparedStmtOfArchiveOldHistories = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM video_analysis_history WHERE created_at < ?";
        return _query;
      }
    };
    // Keeps versions up to and including the bound and deletes the later ones for that analysis
    // only. Other analyses are untouched even if their versions are higher.
    this.__preparedStmtOfDeleteHistoriesAfterVersion = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM video_analysis_history WHERE analysis_id = ? AND version_number > ?";
        return _query;
      }
    };
  }

  // Returns, through the continuation, the row id the insert statement reports. For an entity with
  // id 0 this is how the caller learns the id that was assigned. The `true` flag asks
  // `CoroutinesRoom` to run the work in Room's transaction context.
  @Override
  public Object insert(final VideoAnalysisHistory history,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The explicit transaction is needed so the insert commits only after
        // `setTransactionSuccessful`. If `insertAndReturnId` throws, the `finally` block ends the
        // transaction without that mark, and the write is rolled back.
        __db.beginTransaction();
        try {
          // Because of OR REPLACE, a clash on an existing id removes the old row first, and the id
          // returned is that of the newly written row.
          final Long _result = __insertionAdapterOfVideoAnalysisHistory.insertAndReturnId(history);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure. It commits if the transaction was marked successful
          // and rolls back otherwise, which is why the marking step must stay immediately after
          // the write.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes at most the one row keyed by `history.getHistoryId()`. It completes with `Unit`
  // whether a row matched or not, so callers cannot tell from the result if anything was deleted.
  @Override
  public Object delete(final VideoAnalysisHistory history,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // `handle` binds the id through `__deletionAdapterOfVideoAnalysisHistory` and runs the
          // DELETE. The count of affected rows it reports is not passed back to the caller.
          __deletionAdapterOfVideoAnalysisHistory.handle(history);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites every stored column of the row with the entity's id. As with `delete`, the caller
  // gets `Unit` whether or not a row existed.
  @Override
  public Object update(final VideoAnalysisHistory history,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A constraint failure raised by UPDATE OR ABORT surfaces here as an exception, skips
          // `setTransactionSuccessful`, and reaches the caller after the `finally` block rolls
          // back.
          __updateAdapterOfVideoAnalysisHistory.handle(history);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes all history rows of one analysis in one transaction. An analysis with no rows leads to
  // a no-op that still completes normally.
  @Override
  public Object deleteAllByAnalysis(final long analysisId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is taken before the transaction starts and bound immediately. The
        // outer `try` guarantees it is released even if beginning or running the transaction
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByAnalysis.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, analysisId);
        try {
          // The transaction is nested inside the acquire/release pair. The statement is therefore
          // still held while the transaction commits or rolls back, and is handed back only
          // afterwards.
          __db.beginTransaction();
          try {
            // The return value of `executeUpdateDelete` (rows removed) is discarded, so the method
            // gives no count back.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing hands the statement back so the next call of this method can reuse it
          // instead of compiling a new one. Skipping this would force each later call to build a
          // fresh statement.
          __preparedStmtOfDeleteAllByAnalysis.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every row in the table, from all analyses, whose `created_at` is below `timestamp`.
  // The caller must pass a value in the same unit the rows were created with, because no
  // conversion happens here.
  @Override
  public Object archiveOldHistories(final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, transaction, release order as `deleteAllByAnalysis`, with the single
        // placeholder set to the cutoff time.
        final SupportSQLiteStatement _stmt = __preparedStmtOfArchiveOldHistories.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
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
          __preparedStmtOfArchiveOldHistories.release(_stmt);
        }
      }
    }, $completion);
  }

  // Truncates one analysis's history after a given version, such as after stepping back to an
  // earlier version. Example: with versions 1 to 4 stored and `versionNumber` 2, versions 3 and 4
  // are deleted and 1 and 2 remain.
  @Override
  public Object deleteHistoriesAfterVersion(final long analysisId, final int versionNumber,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Both placeholders are bound before the transaction begins. `versionNumber` is an int
        // widened to long for `bindLong`, so any int value is accepted.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistoriesAfterVersion.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, analysisId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, versionNumber);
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
          // Returned even when the delete throws, for the same reason as in the other
          // shared-statement methods.
          __preparedStmtOfDeleteHistoriesAfterVersion.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up a single row by its key and yields the mapped entity, or null when no row has that
  // id. The query object is acquired eagerly, but the SQL runs only when `CoroutinesRoom` invokes
  // the callable.
  @Override
  public Object getById(final long historyId,
      final Continuation<? super VideoAnalysisHistory> $completion) {
    final String _sql = "SELECT * FROM video_analysis_history WHERE history_id = ?";
    // `acquire` takes a query object sized for one argument from Room's pool. The `finally` in the
    // callable below must return it with `release`, or the pooled object is never reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, historyId);
    // Passed to `CoroutinesRoom.execute` so that cancelling the calling coroutine can also cancel
    // the running read. The `false` flag means the read runs without a transaction wrapper.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysisHistory>() {
      @Override
      @Nullable
      public VideoAnalysisHistory call() throws Exception {
        // The `false` argument asks `DBUtil.query` not to copy the cursor, so it must be closed
        // before returning, which the `finally` block does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than assumed from `SELECT
          // *` order. A missing column throws here instead of yielding misread fields.
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final VideoAnalysisHistory _result;
          // `moveToFirst` returns false on an empty result, which leads to the null branch. Only
          // the first row is read, which for a lookup on `history_id` is the only one if that
          // column is the key.
          if (_cursor.moveToFirst()) {
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            // Any non-zero stored value reads as true, so only an exact 0 gives false.
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            // The boxed `Long` keeps the difference between a NULL prompt id and a stored 0, which
            // a primitive `getLong` would merge into 0.
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The constructor arguments follow the same column order as the insert binder. A
            // reordering in the entity's constructor would have to be mirrored in every mapping
            // block in this class.
            _result = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
          } else {
            // Returning null instead of throwing means callers must handle the absent case
            // themselves.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query object goes back to the pool. Both steps run
          // even if mapping throws, for example on a missing column.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Fetches the row for one exact analysis and version, or null when that pair is absent. The
  // query has no ORDER BY, so if several rows share the pair, the SQL does not fix which one comes
  // back.
  @Override
  public Object getByAnalysisAndVersion(final long analysisId, final int versionNumber,
      final Continuation<? super VideoAnalysisHistory> $completion) {
    // The line breaks and indentation inside the string are only whitespace to SQLite and do not
    // change the query.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE analysis_id = ?\n"
            + "        AND version_number = ?\n"
            + "    ";
    // Two placeholders: the analysis id first, the version second. The indexes below must keep
    // that order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, versionNumber);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysisHistory>() {
      @Override
      @Nullable
      public VideoAnalysisHistory call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final VideoAnalysisHistory _result;
          if (_cursor.moveToFirst()) {
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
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

  // Emits the full version list of one analysis, highest version first, and emits it again after
  // each write to `video_analysis_history`. The list is rebuilt after a change to any row in the
  // table, even if that row belongs to another analysis.
  @Override
  public Flow<List<VideoAnalysisHistory>> getHistoriesByAnalysis(final long analysisId) {
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE analysis_id = ?\n"
            + "        ORDER BY version_number DESC\n"
            + "    ";
    // The query object is bound once here and reused for every run of the `Flow`. That is why it
    // is released in `finalize` and not after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    // The table name array tells Room which table to watch. Writes made through this class to
    // `video_analysis_history` trigger a new run of the callable and a new list on the `Flow`.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"video_analysis_history"}, new Callable<List<VideoAnalysisHistory>>() {
      @Override
      @NonNull
      public List<VideoAnalysisHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          // Sized from the cursor's row count so the list does not have to grow while rows are
          // added. An empty result yields an empty list, never null.
          final List<VideoAnalysisHistory> _result = new ArrayList<VideoAnalysisHistory>(_cursor.getCount());
          // Starting before the first row, `moveToNext` visits each row once, so the list keeps
          // the cursor's order, which here is descending version number.
          while (_cursor.moveToNext()) {
            final VideoAnalysisHistory _item;
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the query stays bound so the next run after a table
          // change can reuse it.
          _cursor.close();
        }
      }

      // Gives the pooled query back only when the callable object itself is garbage-collected,
      // since any run of the `Flow` may still need it before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Yields the row with the highest version number for an analysis, or null when the analysis has
  // none. Example: with versions 1, 3 and 7 stored, version 7 is returned.
  @Override
  public Object getLatestHistory(final long analysisId,
      final Continuation<? super VideoAnalysisHistory> $completion) {
    // Descending order plus LIMIT 1 picks the highest version. If two rows share that top version,
    // the SQL does not decide between them.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE analysis_id = ?\n"
            + "        ORDER BY version_number DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysisHistory>() {
      @Override
      @Nullable
      public VideoAnalysisHistory call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final VideoAnalysisHistory _result;
          // With LIMIT 1 there is at most one row, and an analysis without history reaches the
          // null branch.
          if (_cursor.moveToFirst()) {
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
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

  // Runs the same SQL, with the same binding, as `getByAnalysisAndVersion`, so both give the same
  // result for the same arguments. Changing the query in one without the other would make them
  // disagree.
  @Override
  public Object getHistoryByVersion(final long analysisId, final int versionNumber,
      final Continuation<? super VideoAnalysisHistory> $completion) {
    // Matches one exact version only. Unlike `getPreviousVersion` and `getNextVersion`, it never
    // falls back to a nearby version when the exact one is absent.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE analysis_id = ?\n"
            + "        AND version_number = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, versionNumber);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysisHistory>() {
      @Override
      @Nullable
      public VideoAnalysisHistory call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final VideoAnalysisHistory _result;
          if (_cursor.moveToFirst()) {
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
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

  // Finds the closest stored version strictly below `currentVersion`, skipping gaps. Example: with
  // versions 1, 2 and 4 stored, a current version of 4 or 3 gives 2, and a current version of 1
  // gives null.
  @Override
  public Object getPreviousVersion(final long analysisId, final int currentVersion,
      final Continuation<? super VideoAnalysisHistory> $completion) {
    // The strict `<` excludes the current version itself. Descending order with LIMIT 1 then picks
    // the nearest lower one, not the oldest.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE analysis_id = ?\n"
            + "        AND version_number < ?\n"
            + "        ORDER BY version_number DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, currentVersion);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysisHistory>() {
      @Override
      @Nullable
      public VideoAnalysisHistory call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final VideoAnalysisHistory _result;
          // An empty result, because nothing lies below `currentVersion`, ends in the null branch,
          // which marks the start of the history.
          if (_cursor.moveToFirst()) {
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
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

  // Finds the closest stored version strictly above `currentVersion`. Example: with versions 1, 2
  // and 4 stored, a current version of 2 gives 4, and a current version of 4 gives null.
  @Override
  public Object getNextVersion(final long analysisId, final int currentVersion,
      final Continuation<? super VideoAnalysisHistory> $completion) {
    // Ascending order is what makes LIMIT 1 pick the nearest higher version. With DESC it would
    // pick the highest one instead.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE analysis_id = ?\n"
            + "        AND version_number > ?\n"
            + "        ORDER BY version_number ASC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, currentVersion);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysisHistory>() {
      @Override
      @Nullable
      public VideoAnalysisHistory call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final VideoAnalysisHistory _result;
          // A null result here means `currentVersion` is already at or above the latest stored
          // version.
          if (_cursor.moveToFirst()) {
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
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

  // Emits only the rows whose edit flag is set, newest version first, and updates on each table
  // change. Together with `getAIGeneratedHistories` it splits an analysis's rows by the flag.
  @Override
  public Flow<List<VideoAnalysisHistory>> getManuallyEditedHistories(final long analysisId) {
    // The filter tests for exactly 1. The insert and update binders only ever write 1 or 0, so for
    // rows written through this class, this flow and `getAIGeneratedHistories` together cover
    // every row of the analysis.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE analysis_id = ?\n"
            + "        AND is_manually_edited = 1\n"
            + "        ORDER BY version_number DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"video_analysis_history"}, new Callable<List<VideoAnalysisHistory>>() {
      @Override
      @NonNull
      public List<VideoAnalysisHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final List<VideoAnalysisHistory> _result = new ArrayList<VideoAnalysisHistory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoAnalysisHistory _item;
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Every item in this list has the flag true after mapping, because the WHERE clause
            // only admits stored 1 values.
            _item = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Same lifetime rule as in `getHistoriesByAnalysis`: the bound query outlives each run and
      // is released only with the callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the rows whose edit flag is 0, newest version first. The method name calls them
  // AI-generated, but the query only checks that flag.
  @Override
  public Flow<List<VideoAnalysisHistory>> getAIGeneratedHistories(final long analysisId) {
    // Matches only a stored 0, the complement of the `= 1` filter in `getManuallyEditedHistories`
    // for values written by this class.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE analysis_id = ?\n"
            + "        AND is_manually_edited = 0\n"
            + "        ORDER BY version_number DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"video_analysis_history"}, new Callable<List<VideoAnalysisHistory>>() {
      @Override
      @NonNull
      public List<VideoAnalysisHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final List<VideoAnalysisHistory> _result = new ArrayList<VideoAnalysisHistory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoAnalysisHistory _item;
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
            _result.add(_item);
          }
          // The list may be empty when every version of the analysis has been edited by hand or
          // none exist. It is never null.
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

  // Yields how many history rows an analysis has. COUNT(*) always returns one non-NULL row, so for
  // an analysis with no rows the result is 0 rather than null.
  @Override
  public Object getHistoryCount(final long analysisId,
      final Continuation<? super Integer> $completion) {
    // Counts rows for one analysis only, so `getRecentHistories` and other analyses do not affect
    // it.
    final String _sql = "SELECT COUNT(*) FROM video_analysis_history WHERE analysis_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // The aggregate is the only result column, so it is read by position 0 instead of by
            // name. The null check is kept for the general case, but COUNT(*) does not produce
            // NULL.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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

  // Yields the highest version number stored for an analysis, or null when it has none. Callers
  // that number a new version from this must treat null separately. Example: versions 1, 2 and 5
  // give 5; no rows give null.
  @Override
  public Object getMaxVersionNumber(final long analysisId,
      final Continuation<? super Integer> $completion) {
    // MAX over zero rows still returns one row, whose value is NULL. That is why the null branch
    // below, not the empty-cursor branch, handles an unknown analysis.
    final String _sql = "SELECT MAX(version_number) FROM video_analysis_history WHERE analysis_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // This is the branch taken for an analysis without history, so the method returns null
            // rather than 0 in that case.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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

  // Emits up to `limit` rows whose `changed_by` equals the given text, newest `created_at` first,
  // across all analyses. It emits again after each change to the table.
  @Override
  public Flow<List<VideoAnalysisHistory>> getHistoriesByChangedBy(final String changedBy,
      final int limit) {
    // Sorting is by creation time, not version number, so rows from different analyses interleave
    // by when they were written.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        WHERE changed_by = ?\n"
            + "        ORDER BY created_at DESC\n"
            + "        LIMIT ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null `changedBy` binds NULL, and `changed_by = NULL` is never true in SQL. Passing null
    // therefore yields an empty list instead of the rows with no `changed_by`.
    if (changedBy == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, changedBy);
    }
    _argIndex = 2;
    // The limit is bound as a number. In SQLite a limit of 0 returns no rows and a negative limit
    // removes the upper bound.
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"video_analysis_history"}, new Callable<List<VideoAnalysisHistory>>() {
      @Override
      @NonNull
      public List<VideoAnalysisHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          // The cursor's count is at most `limit` when `limit` is zero or positive, so this list
          // never holds more entries than asked for.
          final List<VideoAnalysisHistory> _result = new ArrayList<VideoAnalysisHistory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoAnalysisHistory _item;
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only when the callable is collected, so that every rerun triggered by a table
      // change can reuse the bound `changedBy` and `limit`.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the `limit` most recently created rows from the whole table, newest first, with no
  // filter on analysis, and emits again after each table change.
  @Override
  public Flow<List<VideoAnalysisHistory>> getRecentHistories(final int limit) {
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis_history\n"
            + "        ORDER BY created_at DESC\n"
            + "        LIMIT ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The only bound value is the limit. The same SQLite rules as in `getHistoriesByChangedBy`
    // apply: 0 gives an empty list and a negative value gives every row.
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"video_analysis_history"}, new Callable<List<VideoAnalysisHistory>>() {
      @Override
      @NonNull
      public List<VideoAnalysisHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVersionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "version_number");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
          final int _cursorIndexOfChangedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "changed_by");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          // Rows with equal `created_at` come back in an order the query does not define, so the
          // last entries at the limit boundary may differ between runs.
          final List<VideoAnalysisHistory> _result = new ArrayList<VideoAnalysisHistory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoAnalysisHistory _item;
            final long _tmpHistoryId;
            _tmpHistoryId = _cursor.getLong(_cursorIndexOfHistoryId);
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final int _tmpVersionNumber;
            _tmpVersionNumber = _cursor.getInt(_cursorIndexOfVersionNumber);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final String _tmpGuideDrawingData;
            if (_cursor.isNull(_cursorIndexOfGuideDrawingData)) {
              _tmpGuideDrawingData = null;
            } else {
              _tmpGuideDrawingData = _cursor.getString(_cursorIndexOfGuideDrawingData);
            }
            final boolean _tmpIsManuallyEdited;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp != 0;
            final String _tmpChangeReason;
            if (_cursor.isNull(_cursorIndexOfChangeReason)) {
              _tmpChangeReason = null;
            } else {
              _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
            }
            final String _tmpChangedBy;
            if (_cursor.isNull(_cursorIndexOfChangedBy)) {
              _tmpChangedBy = null;
            } else {
              _tmpChangedBy = _cursor.getString(_cursorIndexOfChangedBy);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new VideoAnalysisHistory(_tmpHistoryId,_tmpAnalysisId,_tmpVersionNumber,_tmpMovenetResult,_tmpCoachingContent,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpChangeReason,_tmpChangedBy,_tmpCoachingPromptId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Same release-on-collection rule as the other `Flow` methods. Releasing after each run
      // would leave later reruns with a query that is no longer bound.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because each column here is read and written with the cursor's and
  // statement's own long, int and string methods plus the inline boolean conversion. No separate
  // converter class is required.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
