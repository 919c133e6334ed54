/*
 * Persists and reads video frame rows in the `extracted_frames` table through Room, implementing
 * the ExtractedFrameDao interface as suspend-style methods that take a Continuation, plus one
 * Flow. Every write is handed to CoroutinesRoom.execute with the write flag set and runs inside an
 * explicit transaction that commits only when setTransactionSuccessful is reached. Every read
 * binds its arguments into a pooled RoomSQLiteQuery, maps cursor rows column by column into
 * ExtractedFrameEntity, and returns the query to the pool afterwards. All methods share one
 * RoomDatabase and a set of adapters and shared statements created once in the constructor. Writes
 * from the whole-entity adapters and from the three `save...` statements also feed the
 * flag-filtered queries.
 */
package com.dratetia.smileprintauto.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dratetia.smileprintauto.database.entity.ExtractedFrameEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements ExtractedFrameDao on top of the RoomDatabase passed to the constructor. Adapters and
 * shared statements are built once per instance and reused by every call, so an instance should
 * live as long as its database. The unchecked and deprecation warnings are silenced for the whole
 * class because the anonymous Room callbacks and raw Callable usage would otherwise report them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ExtractedFrameDao_Impl implements ExtractedFrameDao {
  // Database used by every method to open transactions and run queries. It is also the
  // invalidation source that getFramesByVideoFlow observes for changes to `extracted_frames`.
  private final RoomDatabase __db;

  // Writes a whole entity with INSERT OR REPLACE, so a row whose key collides with an existing one
  // replaces it instead of failing. Used by insert and insertAll.
  private final EntityInsertionAdapter<ExtractedFrameEntity> __insertionAdapterOfExtractedFrameEntity;

  // Deletes a row by `frame_id` alone. Every other field of the entity passed to delete is
  // ignored.
  private final EntityDeletionOrUpdateAdapter<ExtractedFrameEntity> __deletionAdapterOfExtractedFrameEntity;

  // Rewrites all sixteen columns of the row matched by `frame_id`. Used by update.
  private final EntityDeletionOrUpdateAdapter<ExtractedFrameEntity> __updateAdapterOfExtractedFrameEntity;

  // Reusable compiled UPDATE that stores a pose result and marks the frame analyzed. Every acquire
  // must be paired with a release in a finally block, or later callers cannot get the shared
  // statement back.
  private final SharedSQLiteStatement __preparedStmtOfSaveMoveNetResult;

  // Reusable compiled UPDATE that stores coaching text and raises `has_coaching`. It follows the
  // same acquire/release pairing as the other shared statements.
  private final SharedSQLiteStatement __preparedStmtOfSaveGeminiCoaching;

  // Reusable compiled UPDATE that stores a guide image path and raises `has_guide`.
  private final SharedSQLiteStatement __preparedStmtOfSaveGuideImagePath;

  // Reusable compiled DELETE that removes every row belonging to one `video_id`.
  private final SharedSQLiteStatement __preparedStmtOfDeleteFramesByVideo;

  // Reusable compiled DELETE that removes rows created before a cutoff time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldFrames;

  // Builds each adapter and shared statement around the same database. Each createQuery only
  // returns the SQL text, which Room compiles when a statement is first needed. Constructing the
  // DAO therefore does no database work and can happen before the database is opened.
  public ExtractedFrameDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExtractedFrameEntity = new EntityInsertionAdapter<ExtractedFrameEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column list fixes the order of the sixteen `?` placeholders, and bind below must
        // follow that exact order. nullif turns a bound frame id of 0 into NULL and leaves any
        // other id unchanged. For example, frameId 0 binds NULL, while frameId 7 binds 7 and,
        // because of OR REPLACE, overwrites an existing row 7.
        return "INSERT OR REPLACE INTO `extracted_frames` (`frame_id`,`video_id`,`frame_path`,`timestamp_ms`,`frame_number`,`width`,`height`,`movenet_result`,`movenet_confidence`,`gemini_coaching`,`guide_image_path`,`is_analyzed`,`has_coaching`,`has_guide`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ExtractedFrameEntity entity) {
        // Positions 1 to 16 mirror the column list in the INSERT. Moving a column in the SQL
        // without moving its bind call would store values in the wrong columns.
        statement.bindLong(1, entity.getFrameId());
        statement.bindLong(2, entity.getVideoId());
        // Nullable string fields are bound as SQL NULL rather than an empty string. The read
        // methods turn NULL back into a Java null.
        if (entity.getFramePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFramePath());
        }
        // Timestamp, frame number and dimensions are stored as the caller gave them. Width and
        // height are ints widened to long for binding.
        statement.bindLong(4, entity.getTimestampMs());
        statement.bindLong(5, entity.getFrameNumber());
        statement.bindLong(6, entity.getWidth());
        statement.bindLong(7, entity.getHeight());
        if (entity.getMovenetResult() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getMovenetResult());
        }
        // Confidence is a boxed Float, so null becomes SQL NULL. A present value is widened to
        // double for binding; for example 0.85f is bound as 0.8500000238418579, and getFloat on
        // read narrows it back to 0.85f.
        if (entity.getMovenetConfidence() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getMovenetConfidence());
        }
        if (entity.getGeminiCoaching() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getGeminiCoaching());
        }
        if (entity.getGuideImagePath() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getGuideImagePath());
        }
        // Booleans are stored as 1 or 0. Reads treat any nonzero value as true, so 1 round-trips
        // to true and 0 to false.
        final int _tmp = entity.isAnalyzed() ? 1 : 0;
        statement.bindLong(12, _tmp);
        final int _tmp_1 = entity.getHasCoaching() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        final int _tmp_2 = entity.getHasGuide() ? 1 : 0;
        statement.bindLong(14, _tmp_2);
        // created_at and updated_at are written verbatim; nothing here stamps the current time.
        // Callers decide both values.
        statement.bindLong(15, entity.getCreatedAt());
        statement.bindLong(16, entity.getUpdatedAt());
      }
    };
    this.__deletionAdapterOfExtractedFrameEntity = new EntityDeletionOrUpdateAdapter<ExtractedFrameEntity>(__db) {
      @Override
      protected String createQuery() {
        // Only the key column takes part in the match. Deleting an entity whose id has no row
        // affects zero rows and raises no error.
        return "DELETE FROM `extracted_frames` WHERE `frame_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ExtractedFrameEntity entity) {
        // The single placeholder is filled from the entity's id.
        statement.bindLong(1, entity.getFrameId());
      }
    };
    this.__updateAdapterOfExtractedFrameEntity = new EntityDeletionOrUpdateAdapter<ExtractedFrameEntity>(__db) {
      @Override
      protected String createQuery() {
        // Every column, `frame_id` included, is reassigned, and the target row is found by the
        // trailing `WHERE frame_id = ?`. OR ABORT means a constraint violation aborts this
        // statement with an exception. If no row has that id, nothing changes and no error is
        // raised.
        return "UPDATE OR ABORT `extracted_frames` SET `frame_id` = ?,`video_id` = ?,`frame_path` = ?,`timestamp_ms` = ?,`frame_number` = ?,`width` = ?,`height` = ?,`movenet_result` = ?,`movenet_confidence` = ?,`gemini_coaching` = ?,`guide_image_path` = ?,`is_analyzed` = ?,`has_coaching` = ?,`has_guide` = ?,`created_at` = ?,`updated_at` = ? WHERE `frame_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ExtractedFrameEntity entity) {
        // Placeholders 1 to 16 follow the SET list in the same order as the insertion bind above.
        // Keep the two bind methods in step when columns change.
        statement.bindLong(1, entity.getFrameId());
        statement.bindLong(2, entity.getVideoId());
        if (entity.getFramePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFramePath());
        }
        statement.bindLong(4, entity.getTimestampMs());
        statement.bindLong(5, entity.getFrameNumber());
        statement.bindLong(6, entity.getWidth());
        statement.bindLong(7, entity.getHeight());
        if (entity.getMovenetResult() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getMovenetResult());
        }
        if (entity.getMovenetConfidence() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getMovenetConfidence());
        }
        if (entity.getGeminiCoaching() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getGeminiCoaching());
        }
        if (entity.getGuideImagePath() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getGuideImagePath());
        }
        final int _tmp = entity.isAnalyzed() ? 1 : 0;
        statement.bindLong(12, _tmp);
        final int _tmp_1 = entity.getHasCoaching() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        final int _tmp_2 = entity.getHasGuide() ? 1 : 0;
        statement.bindLong(14, _tmp_2);
        statement.bindLong(15, entity.getCreatedAt());
        statement.bindLong(16, entity.getUpdatedAt());
        // Placeholder 17 is the WHERE key. It receives the same id as placeholder 1, so an update
        // never moves a row to a different key.
        statement.bindLong(17, entity.getFrameId());
      }
    };
    this.__preparedStmtOfSaveMoveNetResult = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes the pose result, its confidence and the caller's timestamp. It sets `is_analyzed`
        // to 1 unconditionally, even when the result is null. Placeholders bind in order: result,
        // confidence, updated_at, frame_id. The surrounding newlines and spaces are plain
        // whitespace that SQLite ignores.
        final String _query = "\n"
                + "        UPDATE extracted_frames\n"
                + "        SET movenet_result = ?,\n"
                + "            movenet_confidence = ?,\n"
                + "            is_analyzed = 1,\n"
                + "            updated_at = ?\n"
                + "        WHERE frame_id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSaveGeminiCoaching = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes coaching text and the caller's timestamp, and raises `has_coaching` to 1 whether
        // or not the text is null. Placeholder order is text, updated_at, frame_id.
        final String _query = "\n"
                + "        UPDATE extracted_frames\n"
                + "        SET gemini_coaching = ?,\n"
                + "            has_coaching = 1,\n"
                + "            updated_at = ?\n"
                + "        WHERE frame_id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSaveGuideImagePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes the image path and the caller's timestamp, and raises `has_guide` to 1 regardless
        // of the path value. Placeholder order is path, updated_at, frame_id.
        final String _query = "\n"
                + "        UPDATE extracted_frames\n"
                + "        SET guide_image_path = ?,\n"
                + "            has_guide = 1,\n"
                + "            updated_at = ?\n"
                + "        WHERE frame_id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFramesByVideo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes all frames of the bound video in one statement. A video with no frames deletes
        // nothing.
        final String _query = "DELETE FROM extracted_frames WHERE video_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldFrames = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict. With a cutoff of 1000, a row created at 999 is deleted and a
        // row created at 1000 is kept.
        final String _query = "DELETE FROM extracted_frames WHERE created_at < ?";
        return _query;
      }
    };
  }

  // Runs on Room's write path and wraps the single insert in a transaction.
  // setTransactionSuccessful is called before the id is returned, so endTransaction in finally
  // commits. If the adapter throws, that call is skipped and the insert is rolled back.
  @Override
  public Object insert(final ExtractedFrameEntity frame, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Yields the rowid SQLite reports for the written row. When OR REPLACE overwrote an
          // existing row, that rowid belongs to the replacement.
          final Long _result = __insertionAdapterOfExtractedFrameEntity.insertAndReturnId(frame);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list inside one transaction, so a failure on any element rolls back every
  // earlier insert from the same call. The returned ids line up with the input order. An empty
  // list produces an empty id list.
  @Override
  public Object insertAll(final List<ExtractedFrameEntity> frames,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Each element passes through the same INSERT OR REPLACE statement and bind method as a
          // single insert.
          final List<Long> _result = __insertionAdapterOfExtractedFrameEntity.insertAndReturnIdsList(frames);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes by id inside a transaction. The affected-row count from handle is discarded, so
  // callers cannot tell whether a row existed. Unit.INSTANCE is returned because the interface
  // method returns Unit.
  @Override
  public Object delete(final ExtractedFrameEntity frame, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfExtractedFrameEntity.handle(frame);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Replaces every column of the row with the entity's frame id inside a transaction. A missing
  // row is silently left alone, and the affected count is discarded.
  @Override
  public Object update(final ExtractedFrameEntity frame, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfExtractedFrameEntity.handle(frame);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Updates three result columns of one frame and flags it analyzed. The shared statement is
  // acquired and its four placeholders are bound before the transaction starts. Execution happens
  // inside the transaction, and the statement is released in the outer finally. A frameId with no
  // row updates nothing and reports nothing.
  @Override
  public Object saveMoveNetResult(final long frameId, final String result, final float confidence,
      final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSaveMoveNetResult.acquire();
        int _argIndex = 1;
        // A null result is stored as NULL, but `is_analyzed` still becomes 1 because the SQL sets
        // it unconditionally.
        if (result == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, result);
        }
        _argIndex = 2;
        // The primitive float cannot be null and is widened to double for storage. Reading it back
        // goes through getFloat.
        _stmt.bindDouble(_argIndex, confidence);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, frameId);
        // The outer try/finally guarantees the shared statement returns to its owner even when the
        // transaction throws. The inner one guarantees the transaction is ended on every path.
        try {
          __db.beginTransaction();
          try {
            // The updated-row count is ignored, so a nonexistent frame id completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSaveMoveNetResult.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores coaching text for one frame and raises `has_coaching`, using the same acquire, bind,
  // transact and release sequence as saveMoveNetResult. The three placeholders are text, timestamp
  // and frame id.
  @Override
  public Object saveGeminiCoaching(final long frameId, final String coaching, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSaveGeminiCoaching.acquire();
        int _argIndex = 1;
        // Null text is written as NULL while the flag still becomes 1. getCoachingFrames will then
        // return this frame with a null coaching field.
        if (coaching == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, coaching);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, frameId);
        // Release sits outside the transaction's finally so it runs after endTransaction on both
        // success and failure.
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
          __preparedStmtOfSaveGeminiCoaching.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores a guide image path for one frame and raises `has_guide`. Binding order is path,
  // timestamp, frame id, matching the SQL's placeholder order.
  @Override
  public Object saveGuideImagePath(final long frameId, final String imagePath, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSaveGuideImagePath.acquire();
        int _argIndex = 1;
        // A null path is stored as NULL but still raises `has_guide`. getGuideFrames would then
        // include a frame whose path is null.
        if (imagePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, imagePath);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, frameId);
        // The transaction and release nesting matches the other shared-statement writes.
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
          __preparedStmtOfSaveGuideImagePath.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes all frames of one video in a single transactional DELETE. Only the one placeholder,
  // the video id, is bound.
  @Override
  public Object deleteFramesByVideo(final long videoId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFramesByVideo.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, videoId);
        try {
          __db.beginTransaction();
          try {
            // The deleted-row count is discarded, so callers cannot learn how many frames were
            // removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteFramesByVideo.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every frame whose `created_at` is strictly below the given timestamp. Because the
  // comparison is numeric, the cutoff must use the same time unit the caller used for created_at.
  @Override
  public Object deleteOldFrames(final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldFrames.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        try {
          __db.beginTransaction();
          try {
            // The count of removed rows is not reported back.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOldFrames.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reads one frame by id, or null when no row matches. The pooled query is acquired and bound on
  // the calling thread, then executed by CoroutinesRoom outside any transaction, with a
  // cancellation signal attached to the coroutine. The query is released in the callable's
  // finally, so each call needs its own acquire.
  @Override
  public Object getById(final long frameId,
      final Continuation<? super ExtractedFrameEntity> $completion) {
    final String _sql = "SELECT * FROM extracted_frames WHERE frame_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, frameId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ExtractedFrameEntity>() {
      @Override
      public ExtractedFrameEntity call() throws Exception {
        // The query runs with no cursor copying and no cancellation signal passed to the cursor
        // itself.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per query rather than assumed from SELECT *
          // order. getColumnIndexOrThrow throws if a column is absent, so adding a column to the
          // entity without adding it to the table fails here.
          final int _cursorIndexOfFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfFramePath = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_path");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfGeminiCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "gemini_coaching");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfIsAnalyzed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_analyzed");
          final int _cursorIndexOfHasCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "has_coaching");
          final int _cursorIndexOfHasGuide = CursorUtil.getColumnIndexOrThrow(_cursor, "has_guide");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final ExtractedFrameEntity _result;
          // Only the first row is read. An empty cursor yields null, which reaches the caller as a
          // nullable entity.
          if (_cursor.moveToFirst()) {
            final long _tmpFrameId;
            _tmpFrameId = _cursor.getLong(_cursorIndexOfFrameId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpFramePath;
            if (_cursor.isNull(_cursorIndexOfFramePath)) {
              _tmpFramePath = null;
            } else {
              _tmpFramePath = _cursor.getString(_cursorIndexOfFramePath);
            }
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            // Confidence is read as a boxed Float so a NULL column stays null instead of becoming
            // 0.0.
            final Float _tmpMovenetConfidence;
            if (_cursor.isNull(_cursorIndexOfMovenetConfidence)) {
              _tmpMovenetConfidence = null;
            } else {
              _tmpMovenetConfidence = _cursor.getFloat(_cursorIndexOfMovenetConfidence);
            }
            final String _tmpGeminiCoaching;
            if (_cursor.isNull(_cursorIndexOfGeminiCoaching)) {
              _tmpGeminiCoaching = null;
            } else {
              _tmpGeminiCoaching = _cursor.getString(_cursorIndexOfGeminiCoaching);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            // Any nonzero stored integer maps to true. For example, 1 gives true and 0 gives
            // false.
            final boolean _tmpIsAnalyzed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAnalyzed);
            _tmpIsAnalyzed = _tmp != 0;
            final boolean _tmpHasCoaching;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasCoaching);
            _tmpHasCoaching = _tmp_1 != 0;
            final boolean _tmpHasGuide;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasGuide);
            _tmpHasGuide = _tmp_2 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The sixteen arguments must follow the entity constructor's parameter order, which
            // matches the table's column order used by the adapters.
            _result = new ExtractedFrameEntity(_tmpFrameId,_tmpVideoId,_tmpFramePath,_tmpTimestampMs,_tmpFrameNumber,_tmpWidth,_tmpHeight,_tmpMovenetResult,_tmpMovenetConfidence,_tmpGeminiCoaching,_tmpGuideImagePath,_tmpIsAnalyzed,_tmpHasCoaching,_tmpHasGuide,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query back to the pool both happen even if
          // mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every frame of one video in ascending `frame_number` order. A video with no frames
  // yields an empty list, never null.
  @Override
  public Object getFramesByVideo(final long videoId,
      final Continuation<? super List<ExtractedFrameEntity>> $completion) {
    final String _sql = "SELECT * FROM extracted_frames WHERE video_id = ? ORDER BY frame_number ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ExtractedFrameEntity>>() {
      @Override
      public List<ExtractedFrameEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfFramePath = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_path");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfGeminiCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "gemini_coaching");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfIsAnalyzed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_analyzed");
          final int _cursorIndexOfHasCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "has_coaching");
          final int _cursorIndexOfHasGuide = CursorUtil.getColumnIndexOrThrow(_cursor, "has_guide");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The list is presized to the row count so appending never has to grow the backing
          // array.
          final List<ExtractedFrameEntity> _result = new ArrayList<ExtractedFrameEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext both advances and reports
          // whether a row exists. The loop body runs once per matching row.
          while (_cursor.moveToNext()) {
            final ExtractedFrameEntity _item;
            final long _tmpFrameId;
            _tmpFrameId = _cursor.getLong(_cursorIndexOfFrameId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpFramePath;
            if (_cursor.isNull(_cursorIndexOfFramePath)) {
              _tmpFramePath = null;
            } else {
              _tmpFramePath = _cursor.getString(_cursorIndexOfFramePath);
            }
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final Float _tmpMovenetConfidence;
            if (_cursor.isNull(_cursorIndexOfMovenetConfidence)) {
              _tmpMovenetConfidence = null;
            } else {
              _tmpMovenetConfidence = _cursor.getFloat(_cursorIndexOfMovenetConfidence);
            }
            final String _tmpGeminiCoaching;
            if (_cursor.isNull(_cursorIndexOfGeminiCoaching)) {
              _tmpGeminiCoaching = null;
            } else {
              _tmpGeminiCoaching = _cursor.getString(_cursorIndexOfGeminiCoaching);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final boolean _tmpIsAnalyzed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAnalyzed);
            _tmpIsAnalyzed = _tmp != 0;
            final boolean _tmpHasCoaching;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasCoaching);
            _tmpHasCoaching = _tmp_1 != 0;
            final boolean _tmpHasGuide;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasGuide);
            _tmpHasGuide = _tmp_2 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Each row becomes a new entity appended in cursor order, which preserves the SQL
            // ordering by `frame_number`.
            _item = new ExtractedFrameEntity(_tmpFrameId,_tmpVideoId,_tmpFramePath,_tmpTimestampMs,_tmpFrameNumber,_tmpWidth,_tmpHeight,_tmpMovenetResult,_tmpMovenetConfidence,_tmpGeminiCoaching,_tmpGuideImagePath,_tmpIsAnalyzed,_tmpHasCoaching,_tmpHasGuide,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Returns a Flow that emits the frame list for one video and re-emits whenever
  // `extracted_frames` is written through this database. It uses the same ascending `frame_number`
  // order as getFramesByVideo. The query is acquired and bound once, when the Flow is created, and
  // reused for every re-run. For that reason it is not released after each emission.
  @Override
  public Flow<List<ExtractedFrameEntity>> getFramesByVideoFlow(final long videoId) {
    final String _sql = "SELECT * FROM extracted_frames WHERE video_id = ? ORDER BY frame_number ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    // The table name array tells Room which writes invalidate this query. Any insert, update or
    // delete on `extracted_frames`, including rows of other videos, triggers a fresh query and
    // emission.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"extracted_frames"}, new Callable<List<ExtractedFrameEntity>>() {
      @Override
      public List<ExtractedFrameEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfFramePath = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_path");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfGeminiCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "gemini_coaching");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfIsAnalyzed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_analyzed");
          final int _cursorIndexOfHasCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "has_coaching");
          final int _cursorIndexOfHasGuide = CursorUtil.getColumnIndexOrThrow(_cursor, "has_guide");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // Each emission builds a fresh list, so a list already handed to a collector is not
          // mutated by later runs.
          final List<ExtractedFrameEntity> _result = new ArrayList<ExtractedFrameEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ExtractedFrameEntity _item;
            final long _tmpFrameId;
            _tmpFrameId = _cursor.getLong(_cursorIndexOfFrameId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpFramePath;
            if (_cursor.isNull(_cursorIndexOfFramePath)) {
              _tmpFramePath = null;
            } else {
              _tmpFramePath = _cursor.getString(_cursorIndexOfFramePath);
            }
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final Float _tmpMovenetConfidence;
            if (_cursor.isNull(_cursorIndexOfMovenetConfidence)) {
              _tmpMovenetConfidence = null;
            } else {
              _tmpMovenetConfidence = _cursor.getFloat(_cursorIndexOfMovenetConfidence);
            }
            final String _tmpGeminiCoaching;
            if (_cursor.isNull(_cursorIndexOfGeminiCoaching)) {
              _tmpGeminiCoaching = null;
            } else {
              _tmpGeminiCoaching = _cursor.getString(_cursorIndexOfGeminiCoaching);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final boolean _tmpIsAnalyzed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAnalyzed);
            _tmpIsAnalyzed = _tmp != 0;
            final boolean _tmpHasCoaching;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasCoaching);
            _tmpHasCoaching = _tmp_1 != 0;
            final boolean _tmpHasGuide;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasGuide);
            _tmpHasGuide = _tmp_2 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new ExtractedFrameEntity(_tmpFrameId,_tmpVideoId,_tmpFramePath,_tmpTimestampMs,_tmpFrameNumber,_tmpWidth,_tmpHeight,_tmpMovenetResult,_tmpMovenetConfidence,_tmpGeminiCoaching,_tmpGuideImagePath,_tmpIsAnalyzed,_tmpHasCoaching,_tmpHasGuide,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run. The bound query must survive for the next
          // invalidation.
          _cursor.close();
        }
      }

      // The pooled query goes back to the pool when the callable is finalized by the garbage
      // collector, since there is no single end point for repeated runs.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds one frame by video and frame number, returning null when none matches. The int frame
  // number is bound as a long in the second placeholder. Without ORDER BY, if several rows share
  // the pair, which row comes first is unspecified.
  @Override
  public Object getFrameByNumber(final long videoId, final int frameNumber,
      final Continuation<? super ExtractedFrameEntity> $completion) {
    final String _sql = "SELECT * FROM extracted_frames WHERE video_id = ? AND frame_number = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, frameNumber);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ExtractedFrameEntity>() {
      @Override
      public ExtractedFrameEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfFramePath = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_path");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfGeminiCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "gemini_coaching");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfIsAnalyzed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_analyzed");
          final int _cursorIndexOfHasCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "has_coaching");
          final int _cursorIndexOfHasGuide = CursorUtil.getColumnIndexOrThrow(_cursor, "has_guide");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final ExtractedFrameEntity _result;
          // Only the first matching row is mapped; an empty result gives null.
          if (_cursor.moveToFirst()) {
            final long _tmpFrameId;
            _tmpFrameId = _cursor.getLong(_cursorIndexOfFrameId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpFramePath;
            if (_cursor.isNull(_cursorIndexOfFramePath)) {
              _tmpFramePath = null;
            } else {
              _tmpFramePath = _cursor.getString(_cursorIndexOfFramePath);
            }
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final Float _tmpMovenetConfidence;
            if (_cursor.isNull(_cursorIndexOfMovenetConfidence)) {
              _tmpMovenetConfidence = null;
            } else {
              _tmpMovenetConfidence = _cursor.getFloat(_cursorIndexOfMovenetConfidence);
            }
            final String _tmpGeminiCoaching;
            if (_cursor.isNull(_cursorIndexOfGeminiCoaching)) {
              _tmpGeminiCoaching = null;
            } else {
              _tmpGeminiCoaching = _cursor.getString(_cursorIndexOfGeminiCoaching);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final boolean _tmpIsAnalyzed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAnalyzed);
            _tmpIsAnalyzed = _tmp != 0;
            final boolean _tmpHasCoaching;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasCoaching);
            _tmpHasCoaching = _tmp_1 != 0;
            final boolean _tmpHasGuide;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasGuide);
            _tmpHasGuide = _tmp_2 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new ExtractedFrameEntity(_tmpFrameId,_tmpVideoId,_tmpFramePath,_tmpTimestampMs,_tmpFrameNumber,_tmpWidth,_tmpHeight,_tmpMovenetResult,_tmpMovenetConfidence,_tmpGeminiCoaching,_tmpGuideImagePath,_tmpIsAnalyzed,_tmpHasCoaching,_tmpHasGuide,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Counts the rows of one video. COUNT(*) without GROUP BY always yields exactly one non-null
  // row, so a video with no frames returns 0. The null branches are never taken for this SQL.
  @Override
  public Object getFrameCount(final long videoId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM extracted_frames WHERE video_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The aggregate is read by position 0 because the result has a single unnamed column.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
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

  // Returns frames of one video whose `is_analyzed` is 1, in ascending `frame_number` order.
  // saveMoveNetResult sets that flag, as does writing an entity with isAnalyzed true through
  // insert or update. The filter compares to exactly 1, so any other nonzero stored value is
  // excluded here even though it would map to true.
  @Override
  public Object getAnalyzedFrames(final long videoId,
      final Continuation<? super List<ExtractedFrameEntity>> $completion) {
    final String _sql = "SELECT * FROM extracted_frames WHERE video_id = ? AND is_analyzed = 1 ORDER BY frame_number ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ExtractedFrameEntity>>() {
      @Override
      public List<ExtractedFrameEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfFramePath = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_path");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfGeminiCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "gemini_coaching");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfIsAnalyzed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_analyzed");
          final int _cursorIndexOfHasCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "has_coaching");
          final int _cursorIndexOfHasGuide = CursorUtil.getColumnIndexOrThrow(_cursor, "has_guide");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The mapping loop is the same as in getFramesByVideo. Only rows passing the flag filter
          // reach it, and an empty match returns an empty list.
          final List<ExtractedFrameEntity> _result = new ArrayList<ExtractedFrameEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ExtractedFrameEntity _item;
            final long _tmpFrameId;
            _tmpFrameId = _cursor.getLong(_cursorIndexOfFrameId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpFramePath;
            if (_cursor.isNull(_cursorIndexOfFramePath)) {
              _tmpFramePath = null;
            } else {
              _tmpFramePath = _cursor.getString(_cursorIndexOfFramePath);
            }
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final Float _tmpMovenetConfidence;
            if (_cursor.isNull(_cursorIndexOfMovenetConfidence)) {
              _tmpMovenetConfidence = null;
            } else {
              _tmpMovenetConfidence = _cursor.getFloat(_cursorIndexOfMovenetConfidence);
            }
            final String _tmpGeminiCoaching;
            if (_cursor.isNull(_cursorIndexOfGeminiCoaching)) {
              _tmpGeminiCoaching = null;
            } else {
              _tmpGeminiCoaching = _cursor.getString(_cursorIndexOfGeminiCoaching);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final boolean _tmpIsAnalyzed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAnalyzed);
            _tmpIsAnalyzed = _tmp != 0;
            final boolean _tmpHasCoaching;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasCoaching);
            _tmpHasCoaching = _tmp_1 != 0;
            final boolean _tmpHasGuide;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasGuide);
            _tmpHasGuide = _tmp_2 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new ExtractedFrameEntity(_tmpFrameId,_tmpVideoId,_tmpFramePath,_tmpTimestampMs,_tmpFrameNumber,_tmpWidth,_tmpHeight,_tmpMovenetResult,_tmpMovenetConfidence,_tmpGeminiCoaching,_tmpGuideImagePath,_tmpIsAnalyzed,_tmpHasCoaching,_tmpHasGuide,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Returns frames of one video with `has_coaching` equal to 1, in ascending `frame_number` order.
  // saveGeminiCoaching sets that flag even for null text, so returned frames may carry a null
  // coaching field.
  @Override
  public Object getCoachingFrames(final long videoId,
      final Continuation<? super List<ExtractedFrameEntity>> $completion) {
    final String _sql = "SELECT * FROM extracted_frames WHERE video_id = ? AND has_coaching = 1 ORDER BY frame_number ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ExtractedFrameEntity>>() {
      @Override
      public List<ExtractedFrameEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfFramePath = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_path");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfGeminiCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "gemini_coaching");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfIsAnalyzed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_analyzed");
          final int _cursorIndexOfHasCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "has_coaching");
          final int _cursorIndexOfHasGuide = CursorUtil.getColumnIndexOrThrow(_cursor, "has_guide");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // Same row mapping as the other list queries. The list is presized from the filtered
          // cursor count.
          final List<ExtractedFrameEntity> _result = new ArrayList<ExtractedFrameEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ExtractedFrameEntity _item;
            final long _tmpFrameId;
            _tmpFrameId = _cursor.getLong(_cursorIndexOfFrameId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpFramePath;
            if (_cursor.isNull(_cursorIndexOfFramePath)) {
              _tmpFramePath = null;
            } else {
              _tmpFramePath = _cursor.getString(_cursorIndexOfFramePath);
            }
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final Float _tmpMovenetConfidence;
            if (_cursor.isNull(_cursorIndexOfMovenetConfidence)) {
              _tmpMovenetConfidence = null;
            } else {
              _tmpMovenetConfidence = _cursor.getFloat(_cursorIndexOfMovenetConfidence);
            }
            final String _tmpGeminiCoaching;
            if (_cursor.isNull(_cursorIndexOfGeminiCoaching)) {
              _tmpGeminiCoaching = null;
            } else {
              _tmpGeminiCoaching = _cursor.getString(_cursorIndexOfGeminiCoaching);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final boolean _tmpIsAnalyzed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAnalyzed);
            _tmpIsAnalyzed = _tmp != 0;
            final boolean _tmpHasCoaching;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasCoaching);
            _tmpHasCoaching = _tmp_1 != 0;
            final boolean _tmpHasGuide;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasGuide);
            _tmpHasGuide = _tmp_2 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new ExtractedFrameEntity(_tmpFrameId,_tmpVideoId,_tmpFramePath,_tmpTimestampMs,_tmpFrameNumber,_tmpWidth,_tmpHeight,_tmpMovenetResult,_tmpMovenetConfidence,_tmpGeminiCoaching,_tmpGuideImagePath,_tmpIsAnalyzed,_tmpHasCoaching,_tmpHasGuide,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Returns frames of one video with `has_guide` equal to 1, in ascending `frame_number` order.
  // saveGuideImagePath sets that flag even when the stored path is null.
  @Override
  public Object getGuideFrames(final long videoId,
      final Continuation<? super List<ExtractedFrameEntity>> $completion) {
    final String _sql = "SELECT * FROM extracted_frames WHERE video_id = ? AND has_guide = 1 ORDER BY frame_number ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ExtractedFrameEntity>>() {
      @Override
      public List<ExtractedFrameEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfFramePath = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_path");
          final int _cursorIndexOfTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfGeminiCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "gemini_coaching");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfIsAnalyzed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_analyzed");
          final int _cursorIndexOfHasCoaching = CursorUtil.getColumnIndexOrThrow(_cursor, "has_coaching");
          final int _cursorIndexOfHasGuide = CursorUtil.getColumnIndexOrThrow(_cursor, "has_guide");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // Same row mapping as the other list queries. No matching rows gives an empty list.
          final List<ExtractedFrameEntity> _result = new ArrayList<ExtractedFrameEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ExtractedFrameEntity _item;
            final long _tmpFrameId;
            _tmpFrameId = _cursor.getLong(_cursorIndexOfFrameId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpFramePath;
            if (_cursor.isNull(_cursorIndexOfFramePath)) {
              _tmpFramePath = null;
            } else {
              _tmpFramePath = _cursor.getString(_cursorIndexOfFramePath);
            }
            final long _tmpTimestampMs;
            _tmpTimestampMs = _cursor.getLong(_cursorIndexOfTimestampMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpMovenetResult;
            if (_cursor.isNull(_cursorIndexOfMovenetResult)) {
              _tmpMovenetResult = null;
            } else {
              _tmpMovenetResult = _cursor.getString(_cursorIndexOfMovenetResult);
            }
            final Float _tmpMovenetConfidence;
            if (_cursor.isNull(_cursorIndexOfMovenetConfidence)) {
              _tmpMovenetConfidence = null;
            } else {
              _tmpMovenetConfidence = _cursor.getFloat(_cursorIndexOfMovenetConfidence);
            }
            final String _tmpGeminiCoaching;
            if (_cursor.isNull(_cursorIndexOfGeminiCoaching)) {
              _tmpGeminiCoaching = null;
            } else {
              _tmpGeminiCoaching = _cursor.getString(_cursorIndexOfGeminiCoaching);
            }
            final String _tmpGuideImagePath;
            if (_cursor.isNull(_cursorIndexOfGuideImagePath)) {
              _tmpGuideImagePath = null;
            } else {
              _tmpGuideImagePath = _cursor.getString(_cursorIndexOfGuideImagePath);
            }
            final boolean _tmpIsAnalyzed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAnalyzed);
            _tmpIsAnalyzed = _tmp != 0;
            final boolean _tmpHasCoaching;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasCoaching);
            _tmpHasCoaching = _tmp_1 != 0;
            final boolean _tmpHasGuide;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasGuide);
            _tmpHasGuide = _tmp_2 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new ExtractedFrameEntity(_tmpFrameId,_tmpVideoId,_tmpFramePath,_tmpTimestampMs,_tmpFrameNumber,_tmpWidth,_tmpHeight,_tmpMovenetResult,_tmpMovenetConfidence,_tmpGeminiCoaching,_tmpGuideImagePath,_tmpIsAnalyzed,_tmpHasCoaching,_tmpHasGuide,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Reports that this DAO needs no type converters. Every column maps directly to a long, int,
  // double, String or 0/1 integer, as the bind and read code above shows.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
