/*
 * Stores and reads VideoAnalysis records in one SQLite table, video_analysis, through Room,
 * mapping each entity field to its own column and turning extraction mode and status into text
 * with one shared VideoAnalysisConverters instance. Whole-entity writes go through three adapters
 * built in the constructor. Partial updates and bulk deletes reuse compiled statements that each
 * call acquires, binds, runs inside a transaction and releases. One-shot reads bind a pooled
 * RoomSQLiteQuery, map the cursor and release the query at once. Flow reads keep their query for
 * the life of the Flow and re-run it whenever the table changes.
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

import com.dratetia.smileprintauto.database.VideoAnalysisConverters;
import com.dratetia.smileprintauto.database.entity.AnalysisStatus;
import com.dratetia.smileprintauto.database.entity.ExtractionMode;
import com.dratetia.smileprintauto.database.entity.VideoAnalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Each suspend method of the DAO interface appears here as a method returning Object with a Kotlin
 * Continuation as its last parameter. That continuation is handed to CoroutinesRoom.execute, which
 * may suspend, so Kotlin callers still see ordinary suspend functions.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoAnalysisDao_Impl implements VideoAnalysisDao {
  // Every adapter, shared statement and query in this class runs against this database. Each write
  // also gets its begin, mark-successful and end transaction calls from it, so all of them share
  // its connection and transaction state.
  private final RoomDatabase __db;

  // Built once per DAO and reused by every insert call. It binds all twenty columns of the entity
  // in the order listed in its INSERT text.
  private final EntityInsertionAdapter<VideoAnalysis> __insertionAdapterOfVideoAnalysis;

  // Used only by delete. It binds nothing but the analysis id, so every other field of the entity
  // passed to delete has no effect on which row goes.
  private final EntityDeletionOrUpdateAdapter<VideoAnalysis> __deletionAdapterOfVideoAnalysis;

  // Used only by update. It rewrites all twenty columns of the row whose analysis_id equals the
  // entity's id, so any field left stale in the entity overwrites the stored value.
  private final EntityDeletionOrUpdateAdapter<VideoAnalysis> __updateAdapterOfVideoAnalysis;

  // Shared compiled statement behind updateStatus. The five fields that follow hold one statement
  // each for the other partial updates and bulk deletes, and each is acquired and released by its
  // own method on every call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  // Backs saveMoveNetResult, which writes the pose result columns and also moves the row to the
  // completed status in the same statement.
  private final SharedSQLiteStatement __preparedStmtOfSaveMoveNetResult;

  // Backs saveCoachingContent, which touches only the coaching columns and updated_at.
  private final SharedSQLiteStatement __preparedStmtOfSaveCoachingContent;

  // Backs saveGuideData, whose SQL bumps current_version by itself rather than taking a bound
  // value.
  private final SharedSQLiteStatement __preparedStmtOfSaveGuideData;

  // Backs deleteAllByVideo, which removes every row for one video whatever its status.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByVideo;

  // Backs deleteOldFailedAnalyses, which removes only failed rows created before a cutoff.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldFailedAnalyses;

  // One converter instance shared by the adapters, the write methods and every row mapper,
  // including the Flow queries that run on other threads. All enum to text conversion in both
  // directions goes through it.
  private final VideoAnalysisConverters __videoAnalysisConverters = new VideoAnalysisConverters();

  // Only stores the database and builds the write helpers. Each createQuery below just returns SQL
  // text, so nothing is executed against the database while this constructor runs.
  public VideoAnalysisDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoAnalysis = new EntityInsertionAdapter<VideoAnalysis>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) sends an analysis id of 0 as NULL, so a new entity with the default id lets
        // SQLite pick the key. With id 0 the row gets a fresh key, and with id 42 it is stored as
        // 42. OR REPLACE then means an insert that clashes on a unique key, such as an existing
        // analysis_id 42, replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `video_analysis` (`analysis_id`,`video_id`,`playback_position_ms`,`frame_number`,`frame_hash`,`extraction_mode`,`movenet_result`,`movenet_confidence`,`movenet_model_version`,`coaching_content`,`coaching_prompt_id`,`guide_image_path`,`guide_drawing_data`,`is_manually_edited`,`analysis_duration_ms`,`current_version`,`status`,`error_message`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, VideoAnalysis value) {
        // Bind positions follow the column list of the INSERT text: 1 is analysis_id, 5 is
        // frame_hash, 20 is updated_at. Reordering or adding a column means changing every index
        // here, in the update adapter and in the VideoAnalysis constructor call used by the
        // readers.
        stmt.bindLong(1, value.getAnalysisId());
        stmt.bindLong(2, value.getVideoId());
        stmt.bindLong(3, value.getPlaybackPositionMs());
        stmt.bindLong(4, value.getFrameNumber());
        // The Android statement API does not take null through bindString. Each nullable text
        // column therefore branches to bindNull, which stores SQL NULL, and the readers turn NULL
        // back into a Java null.
        if (value.getFrameHash() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFrameHash());
        }
        // The extraction mode goes through the shared converter first. If the converter yields
        // null, the column gets NULL, and on reading toExtractionMode receives that null back.
        final String _tmp = __videoAnalysisConverters.fromExtractionMode(value.getExtractionMode());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.getMovenetResult() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMovenetResult());
        }
        // The Float confidence is widened to double for storage. For example, 0.1f is stored as
        // 0.10000000149011612, and the readers narrow it back with getFloat, which yields 0.1f
        // again.
        if (value.getMovenetConfidence() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.getMovenetConfidence());
        }
        if (value.getMovenetModelVersion() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMovenetModelVersion());
        }
        if (value.getCoachingContent() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCoachingContent());
        }
        // The prompt id is a boxed Long here. A null Long goes to NULL, and any other value is
        // unboxed into bindLong.
        if (value.getCoachingPromptId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getCoachingPromptId());
        }
        if (value.getGuideImagePath() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getGuideImagePath());
        }
        if (value.getGuideDrawingData() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getGuideDrawingData());
        }
        // The boolean is stored as the integer 1 for true and 0 for false. The readers treat any
        // non-zero value as true, and getManuallyEditedAnalyses filters on exactly 1.
        final int _tmp_1 = value.isManuallyEdited() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        // A null duration stays NULL, which the readers map back to a null Long. That lets a row
        // that never ran analysis be told apart from one that took 0 ms.
        if (value.getAnalysisDurationMs() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getAnalysisDurationMs());
        }
        // current_version is stored exactly as the entity holds it. Only saveGuideData increments
        // it inside the database.
        stmt.bindLong(16, value.getCurrentVersion());
        // Status text comes from the same converter that every reader uses with toAnalysisStatus.
        // Several queries also compare status against fixed literals, so those literals have to
        // match the text this converter writes.
        final String _tmp_2 = __videoAnalysisConverters.fromAnalysisStatus(value.getStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_2);
        }
        if (value.getErrorMessage() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getErrorMessage());
        }
        // Both timestamps are written as the caller set them. Nothing in this class fills in
        // created_at, yet the cache lookups and the failed-row cleanup order or filter by it.
        stmt.bindLong(19, value.getCreatedAt());
        stmt.bindLong(20, value.getUpdatedAt());
      }
    };
    this.__deletionAdapterOfVideoAnalysis = new EntityDeletionOrUpdateAdapter<VideoAnalysis>(__db) {
      @Override
      protected String createQuery() {
        // The delete matches the primary key alone. If no row has that id, nothing is removed and
        // no error is raised.
        return "DELETE FROM `video_analysis` WHERE `analysis_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, VideoAnalysis value) {
        // Position 1 is the only placeholder, so only the entity's analysis id reaches SQLite.
        stmt.bindLong(1, value.getAnalysisId());
      }
    };
    this.__updateAdapterOfVideoAnalysis = new EntityDeletionOrUpdateAdapter<VideoAnalysis>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation abort this statement and throw, and the
        // surrounding transaction in update then rolls back. If no row has the given id, the
        // statement changes nothing and does not fail.
        return "UPDATE OR ABORT `video_analysis` SET `analysis_id` = ?,`video_id` = ?,`playback_position_ms` = ?,`frame_number` = ?,`frame_hash` = ?,`extraction_mode` = ?,`movenet_result` = ?,`movenet_confidence` = ?,`movenet_model_version` = ?,`coaching_content` = ?,`coaching_prompt_id` = ?,`guide_image_path` = ?,`guide_drawing_data` = ?,`is_manually_edited` = ?,`analysis_duration_ms` = ?,`current_version` = ?,`status` = ?,`error_message` = ?,`created_at` = ?,`updated_at` = ? WHERE `analysis_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, VideoAnalysis value) {
        // Positions 1 to 20 bind the SET list in the same order and with the same null handling as
        // the insert adapter.
        stmt.bindLong(1, value.getAnalysisId());
        stmt.bindLong(2, value.getVideoId());
        stmt.bindLong(3, value.getPlaybackPositionMs());
        stmt.bindLong(4, value.getFrameNumber());
        if (value.getFrameHash() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFrameHash());
        }
        final String _tmp = __videoAnalysisConverters.fromExtractionMode(value.getExtractionMode());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.getMovenetResult() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMovenetResult());
        }
        if (value.getMovenetConfidence() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.getMovenetConfidence());
        }
        if (value.getMovenetModelVersion() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMovenetModelVersion());
        }
        if (value.getCoachingContent() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCoachingContent());
        }
        if (value.getCoachingPromptId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getCoachingPromptId());
        }
        if (value.getGuideImagePath() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getGuideImagePath());
        }
        if (value.getGuideDrawingData() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getGuideDrawingData());
        }
        final int _tmp_1 = value.isManuallyEdited() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        if (value.getAnalysisDurationMs() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getAnalysisDurationMs());
        }
        stmt.bindLong(16, value.getCurrentVersion());
        final String _tmp_2 = __videoAnalysisConverters.fromAnalysisStatus(value.getStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_2);
        }
        if (value.getErrorMessage() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getErrorMessage());
        }
        stmt.bindLong(19, value.getCreatedAt());
        stmt.bindLong(20, value.getUpdatedAt());
        // Position 21 feeds the WHERE clause with the same id that position 1 writes into
        // analysis_id. That keeps the primary key unchanged through this path.
        stmt.bindLong(21, value.getAnalysisId());
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only status, updated_at and error_message change, and error_message is overwritten even
        // when the argument is null. Passing null therefore clears any earlier message, for
        // example when a failed row is set back to pending.
        final String _query = "\n"
                + "        UPDATE video_analysis\n"
                + "        SET status = ?, updated_at = ?, error_message = ?\n"
                + "        WHERE analysis_id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSaveMoveNetResult = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Besides the pose result columns, this statement forces status to the literal COMPLETED.
        // That is what makes the row visible to the completed-only queries and the frame-hash
        // cache lookup, as long as the literal matches the converter's text for that status.
        final String _query = "\n"
                + "        UPDATE video_analysis\n"
                + "        SET movenet_result = ?,\n"
                + "            movenet_confidence = ?,\n"
                + "            movenet_model_version = ?,\n"
                + "            analysis_duration_ms = ?,\n"
                + "            status = 'COMPLETED',\n"
                + "            updated_at = ?\n"
                + "        WHERE analysis_id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSaveCoachingContent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Status, pose data and guide data are left as they are. Only the coaching text, its
        // prompt id and updated_at move.
        final String _query = "\n"
                + "        UPDATE video_analysis\n"
                + "        SET coaching_content = ?,\n"
                + "            coaching_prompt_id = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE analysis_id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSaveGuideData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // current_version is incremented in SQL, so each call adds one even if the same data is
        // saved again. For example, a row at version 3 saved twice ends at version 5. The bound
        // values cover only the path, drawing data, edited flag and timestamp.
        final String _query = "\n"
                + "        UPDATE video_analysis\n"
                + "        SET guide_image_path = ?,\n"
                + "            guide_drawing_data = ?,\n"
                + "            is_manually_edited = ?,\n"
                + "            current_version = current_version + 1,\n"
                + "            updated_at = ?\n"
                + "        WHERE analysis_id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllByVideo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row of the video in any status, including manually edited ones.
        final String _query = "DELETE FROM video_analysis WHERE video_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldFailedAnalyses = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict. With a cutoff of 5000, a failed row created at 4999 is deleted
        // and one created at 5000 is kept. Rows in any other status are never touched.
        final String _query = "DELETE FROM video_analysis WHERE status = 'FAILED' AND created_at < ?";
        return _query;
      }
    };
  }

  // Upserts one entity and resolves to the row id SQLite reports for the insert. For a new entity
  // with id 0, that is the key the database just assigned.
  @Override
  public Object insert(final VideoAnalysis analysis, final Continuation<? super Long> $completion) {
    // Passing true runs the callable on Room's transaction path, so this write is serialized with
    // the other writes in this class.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally rolls the insert back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          // With OR REPLACE, inserting an entity whose id already exists replaces that row, and
          // the id returned is still that existing key.
          final Long _result = __insertionAdapterOfVideoAnalysis.insertAndReturnId(analysis);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row whose analysis_id matches the entity. It completes with Unit whether or not
  // such a row existed.
  @Override
  public Object delete(final VideoAnalysis analysis, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows removed, but the count is dropped here, so callers
          // cannot tell a delete that hit a row from one that did not.
          __deletionAdapterOfVideoAnalysis.handle(analysis);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes every column of the entity over the stored row with the same id. It completes with Unit
  // even when no row matched.
  @Override
  public Object update(final VideoAnalysis analysis, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A failure inside handle, such as an aborted constraint check, skips
          // setTransactionSuccessful, and the update is rolled back.
          __updateAdapterOfVideoAnalysis.handle(analysis);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Changes a row's status, error message and updated_at in one statement. The status is turned
  // into text with the shared converter before binding.
  @Override
  public Object updateStatus(final long analysisId, final AnalysisStatus status,
      final String errorMessage, final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands out the cached compiled statement when it is free, or a fresh one when
        // another call holds it. The release in the outer finally returns it so later calls can
        // reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        // A null status gives null text and binds NULL. That stored NULL then no longer equals any
        // status literal used by the queries.
        final String _tmp = __videoAnalysisConverters.fromAnalysisStatus(status);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        // A null error message binds NULL, which clears whatever message the row held before.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 4;
        // The id is bound last, into the WHERE placeholder. An id that matches no row makes the
        // update a no-op without error.
        _stmt.bindLong(_argIndex, analysisId);
        // Two nested finally blocks split the work: the inner one always ends the transaction,
        // committing only if marked successful, and the outer one always hands the statement back,
        // even after a failed update.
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
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores a finished pose analysis for one row and marks it completed in the same statement,
  // stamping updated_at with the given timestamp.
  @Override
  public Object saveMoveNetResult(final long analysisId, final String result,
      final float confidence, final String modelVersion, final long durationMs, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSaveMoveNetResult.acquire();
        int _argIndex = 1;
        // A null result string is stored as NULL, yet the row is still marked completed, because
        // the status is set by the SQL text and not by this argument.
        if (result == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, result);
        }
        _argIndex = 2;
        // The primitive float is widened to double for binding, the same way the insert adapter
        // stores the boxed confidence.
        _stmt.bindDouble(_argIndex, confidence);
        _argIndex = 3;
        if (modelVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, modelVersion);
        }
        _argIndex = 4;
        // durationMs is a primitive here, so this path always stores a number and never NULL,
        // unlike the nullable column written by insert.
        _stmt.bindLong(_argIndex, durationMs);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, analysisId);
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
          __preparedStmtOfSaveMoveNetResult.release(_stmt);
        }
      }
    }, $completion);
  }

  // Attaches coaching text and its prompt id to a row without changing its status, pose data or
  // guide data.
  @Override
  public Object saveCoachingContent(final long analysisId, final String content, final Long promptId,
      final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSaveCoachingContent.acquire();
        int _argIndex = 1;
        // Null content clears the stored coaching text.
        if (content == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, content);
        }
        _argIndex = 2;
        // A null prompt id is stored as NULL. Any other value is unboxed for bindLong.
        if (promptId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, promptId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, analysisId);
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
          __preparedStmtOfSaveCoachingContent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Saves the guide image path and drawing data for a row and records whether they were edited by
  // hand. Every call also raises current_version by one in the SQL.
  @Override
  public Object saveGuideData(final long analysisId, final String imagePath,
      final String drawingData, final boolean isManuallyEdited, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSaveGuideData.acquire();
        int _argIndex = 1;
        // Null path or drawing data clears the stored value rather than leaving the old one in
        // place.
        if (imagePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, imagePath);
        }
        _argIndex = 2;
        if (drawingData == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, drawingData);
        }
        _argIndex = 3;
        // True is stored as 1 and false as 0, the encoding the manually edited query filters on
        // with = 1.
        final int _tmp = isManuallyEdited ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, analysisId);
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
          __preparedStmtOfSaveGuideData.release(_stmt);
        }
      }
    }, $completion);
  }

  // Bulk delete by video id, run in its own transaction so either all matching rows go or none do.
  @Override
  public Object deleteAllByVideo(final long videoId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByVideo.acquire();
        int _argIndex = 1;
        // The only placeholder is the video id. A video with no rows makes this a no-op.
        _stmt.bindLong(_argIndex, videoId);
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
          __preparedStmtOfDeleteAllByVideo.release(_stmt);
        }
      }
    }, $completion);
  }

  // Cleanup of failed rows older than the given cutoff, measured against created_at and not
  // updated_at.
  @Override
  public Object deleteOldFailedAnalyses(final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldFailedAnalyses.acquire();
        int _argIndex = 1;
        // The cutoff must use the same clock and unit as the stored created_at values, or the
        // comparison selects the wrong rows.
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
          __preparedStmtOfDeleteOldFailedAnalyses.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one row by primary key and resolves to null when none exists. The query object is
  // taken from the pool and bound on the caller's thread, before the read is dispatched.
  @Override
  public Object getById(final long analysisId, final Continuation<? super VideoAnalysis> $completion) {
    final String _sql = "SELECT * FROM video_analysis WHERE analysis_id = ?";
    // The second argument is the number of placeholders, which lets the pool hand back a query
    // object with room for exactly one bound argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, analysisId);
    // This signal is handed to CoroutinesRoom.execute, which cancels it if the calling coroutine
    // is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means this read runs without opening a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysis>() {
      @Override
      public VideoAnalysis call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name in the SELECT * result. A change in the table's column order
          // does not break the mapping, but a renamed or missing column throws here before any row
          // is read.
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final VideoAnalysis _result;
          // A miss leaves the cursor empty, moveToFirst returns false and the method resolves to
          // null. Only the first row is read, which for a primary-key match is the only one.
          if(_cursor.moveToFirst()) {
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            // frame_number is read as an int, so a stored value outside the int range would not
            // come back intact.
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            // The converter receives null for a NULL column and decides by itself what mode that
            // becomes.
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp);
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
              // getFloat narrows the stored double back to float, undoing the widening done at
              // bind time.
              _tmpMovenetConfidence = _cursor.getFloat(_cursorIndexOfMovenetConfidence);
            }
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            // Any non-zero integer reads as true. Only 0 reads as false.
            _tmpIsManuallyEdited = _tmp_1 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            }
            // Status text goes back through the same converter that wrote it. A NULL column
            // reaches toAnalysisStatus as null.
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The twenty arguments must keep the entity constructor's order. Because several
            // neighbouring arguments share a type, a swap can compile and still store values in
            // the wrong fields.
            _result = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed first, then the query object goes back to the shared pool. After
          // release, this method must not touch _statement again.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the newest completed analysis stored for a given frame hash, or null when none exists.
  @Override
  public Object getCachedAnalysisByFrameHash(final String frameHash,
      final Continuation<? super VideoAnalysis> $completion) {
    // Only COMPLETED rows qualify, and among several matches the one with the latest created_at
    // wins. Rows that tie on created_at leave the choice to SQLite.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis\n"
            + "        WHERE frame_hash = ?\n"
            + "        AND status = 'COMPLETED'\n"
            + "        ORDER BY created_at DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null hash binds NULL, and frame_hash = NULL is never true in SQL, so a null argument
    // always resolves to null.
    if (frameHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, frameHash);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysis>() {
      @Override
      public VideoAnalysis call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final VideoAnalysis _result;
          // The ORDER BY and LIMIT 1 already pick the winning row, so the cursor holds zero or one
          // row and moveToFirst is enough.
          if(_cursor.moveToFirst()) {
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp);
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
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp_1 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            }
            // A row is returned here only because its stored status text matched the literal
            // COMPLETED. The converter must map that text back to the matching enum value.
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Finds the newest row of a video at one exact playback position, or null. The match is exact to
  // the millisecond, so a row stored at 1500 is not found by a lookup for 1501.
  @Override
  public Object getAnalysisByPosition(final long videoId, final long positionMs,
      final Continuation<? super VideoAnalysis> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis\n"
            + "        WHERE video_id = ?\n"
            + "        AND playback_position_ms = ?\n"
            + "        ORDER BY created_at DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    // Two placeholders: the video id first, then the position, in the order they appear in the
    // WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, positionMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysis>() {
      @Override
      public VideoAnalysis call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final VideoAnalysis _result;
          // Several rows can share a video and position, for example after repeated analyses of
          // the same frame. Only the one created last comes back.
          if(_cursor.moveToFirst()) {
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp);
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
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp_1 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            }
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Finds the newest row of a video for one frame number, or null when that frame has none.
  @Override
  public Object getAnalysisByFrameNumber(final long videoId, final int frameNumber,
      final Continuation<? super VideoAnalysis> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis\n"
            + "        WHERE video_id = ?\n"
            + "        AND frame_number = ?\n"
            + "        ORDER BY created_at DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    _argIndex = 2;
    // The int frame number is widened for bindLong, so negative numbers and zero are bound as they
    // are and simply match whatever is stored.
    _statement.bindLong(_argIndex, frameNumber);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoAnalysis>() {
      @Override
      public VideoAnalysis call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final VideoAnalysis _result;
          // As with the position lookup, only the first row of the created_at DESC order is mapped
          // and the rest are ignored.
          if(_cursor.moveToFirst()) {
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp);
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
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp_1 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            }
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Emits the full list of a video's rows, ordered by playback position, and emits again after
  // every change to the table. The video id is fixed when the Flow is created.
  @Override
  public Flow<List<VideoAnalysis>> getAnalysesByVideo(final long videoId) {
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis\n"
            + "        WHERE video_id = ?\n"
            + "        ORDER BY playback_position_ms ASC\n"
            + "    ";
    // This query object is acquired and bound once, when the Flow is built. Every later re-run
    // reuses it with the same bound video id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    // createFlow watches the named table and re-runs the callable whenever a write invalidates it.
    // A write to any video's rows triggers a re-run, even when this video's list comes out the
    // same.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_analysis"}, new Callable<List<VideoAnalysis>>() {
      @Override
      public List<VideoAnalysis> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The list is sized from the row count up front. A video with no rows yields an empty
          // list, never null.
          final List<VideoAnalysis> _result = new ArrayList<VideoAnalysis>(_cursor.getCount());
          // A fresh cursor sits before the first row, so moveToNext visits every row exactly once
          // and stops after the last.
          while(_cursor.moveToNext()) {
            final VideoAnalysis _item;
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp);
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
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp_1 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            }
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
            // Items are appended in cursor order, so the list keeps the ascending playback order
            // of the query. Rows with equal positions come in whatever order SQLite returns them.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The query object has to survive for the next
          // re-run of this Flow.
          _cursor.close();
        }
      }

      // The query object is returned to the pool only when this callable is garbage collected.
      // Releasing it after the first run would hand it back while the Flow could still re-run it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The same live list as getAnalysesByVideo, limited to rows whose status text equals COMPLETED.
  @Override
  public Flow<List<VideoAnalysis>> getCompletedAnalysesByVideo(final long videoId) {
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis\n"
            + "        WHERE video_id = ?\n"
            + "        AND status = 'COMPLETED'\n"
            + "        ORDER BY playback_position_ms ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    // Invalidation covers the whole table, so a status change from pending to completed makes the
    // Flow emit a list that now includes that row.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_analysis"}, new Callable<List<VideoAnalysis>>() {
      @Override
      public List<VideoAnalysis> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // Rows in other statuses never reach the cursor. The list holds only completed analyses
          // in ascending playback order.
          final List<VideoAnalysis> _result = new ArrayList<VideoAnalysis>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoAnalysis _item;
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp);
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
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp_1 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            }
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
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

  // One-shot read of a video's completed rows whose position lies in a closed range. BETWEEN
  // includes both ends: with 1000 and 2000, rows at 1000 and at 2000 are both returned. A start
  // greater than the end returns an empty list.
  @Override
  public Object getAnalysesInRange(final long videoId, final long startMs, final long endMs,
      final Continuation<? super List<VideoAnalysis>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis\n"
            + "        WHERE video_id = ?\n"
            + "        AND playback_position_ms BETWEEN ? AND ?\n"
            + "        AND status = 'COMPLETED'\n"
            + "        ORDER BY playback_position_ms ASC\n"
            + "    ";
    // Three placeholders, bound in the order video id, range start, range end.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startMs);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Unlike the Flow readers, this runs once. The query object is released in the finally right
    // after the single read.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VideoAnalysis>>() {
      @Override
      public List<VideoAnalysis> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // An empty range or a video without completed rows gives an empty list, not null.
          final List<VideoAnalysis> _result = new ArrayList<VideoAnalysis>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoAnalysis _item;
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp);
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
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp_1 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            }
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing here is fine because this callable never runs again once it has returned.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Live list of a video's rows stored with the manually edited flag set, most recently updated
  // first.
  @Override
  public Flow<List<VideoAnalysis>> getManuallyEditedAnalyses(final long videoId) {
    // The filter is = 1, not != 0. It matches the rows written through this class, which store the
    // flag only as 1 or 0.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis\n"
            + "        WHERE video_id = ?\n"
            + "        AND is_manually_edited = 1\n"
            + "        ORDER BY updated_at DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    // Because ordering is by updated_at, a later save on any listed row moves it to the front on
    // the next emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_analysis"}, new Callable<List<VideoAnalysis>>() {
      @Override
      public List<VideoAnalysis> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<VideoAnalysis> _result = new ArrayList<VideoAnalysis>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoAnalysis _item;
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp);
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
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp_1 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            }
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Live list of the newest rows in one status across all videos, capped at the given count.
  @Override
  public Flow<List<VideoAnalysis>> getAnalysesByStatus(final AnalysisStatus status, final int limit) {
    // The newest rows come first by created_at. The cap applies after ordering, so a limit of 5
    // keeps the five latest rows in that status.
    final String _sql = "\n"
            + "        SELECT * FROM video_analysis\n"
            + "        WHERE status = ?\n"
            + "        ORDER BY created_at DESC\n"
            + "        LIMIT ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The status is converted before binding. A null status binds NULL, status = NULL matches
    // nothing, and the Flow emits empty lists.
    final String _tmp = __videoAnalysisConverters.fromAnalysisStatus(status);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    // SQLite treats a negative LIMIT as no limit, so -1 returns every row in that status, while 0
    // returns none.
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_analysis"}, new Callable<List<VideoAnalysis>>() {
      @Override
      public List<VideoAnalysis> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAnalysisId = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_position_ms");
          final int _cursorIndexOfFrameNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_number");
          final int _cursorIndexOfFrameHash = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_hash");
          final int _cursorIndexOfExtractionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "extraction_mode");
          final int _cursorIndexOfMovenetResult = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_result");
          final int _cursorIndexOfMovenetConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_confidence");
          final int _cursorIndexOfMovenetModelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "movenet_model_version");
          final int _cursorIndexOfCoachingContent = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_content");
          final int _cursorIndexOfCoachingPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "coaching_prompt_id");
          final int _cursorIndexOfGuideImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_image_path");
          final int _cursorIndexOfGuideDrawingData = CursorUtil.getColumnIndexOrThrow(_cursor, "guide_drawing_data");
          final int _cursorIndexOfIsManuallyEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manually_edited");
          final int _cursorIndexOfAnalysisDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis_duration_ms");
          final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "current_version");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<VideoAnalysis> _result = new ArrayList<VideoAnalysis>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoAnalysis _item;
            final long _tmpAnalysisId;
            _tmpAnalysisId = _cursor.getLong(_cursorIndexOfAnalysisId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final int _tmpFrameNumber;
            _tmpFrameNumber = _cursor.getInt(_cursorIndexOfFrameNumber);
            final String _tmpFrameHash;
            if (_cursor.isNull(_cursorIndexOfFrameHash)) {
              _tmpFrameHash = null;
            } else {
              _tmpFrameHash = _cursor.getString(_cursorIndexOfFrameHash);
            }
            final ExtractionMode _tmpExtractionMode;
            // The name _tmp already holds the converted status argument captured by this callable,
            // so the cursor temporaries here are numbered from _tmp_1.
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfExtractionMode)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfExtractionMode);
            }
            _tmpExtractionMode = __videoAnalysisConverters.toExtractionMode(_tmp_1);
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
            final String _tmpMovenetModelVersion;
            if (_cursor.isNull(_cursorIndexOfMovenetModelVersion)) {
              _tmpMovenetModelVersion = null;
            } else {
              _tmpMovenetModelVersion = _cursor.getString(_cursorIndexOfMovenetModelVersion);
            }
            final String _tmpCoachingContent;
            if (_cursor.isNull(_cursorIndexOfCoachingContent)) {
              _tmpCoachingContent = null;
            } else {
              _tmpCoachingContent = _cursor.getString(_cursorIndexOfCoachingContent);
            }
            final Long _tmpCoachingPromptId;
            if (_cursor.isNull(_cursorIndexOfCoachingPromptId)) {
              _tmpCoachingPromptId = null;
            } else {
              _tmpCoachingPromptId = _cursor.getLong(_cursorIndexOfCoachingPromptId);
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
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsManuallyEdited);
            _tmpIsManuallyEdited = _tmp_2 != 0;
            final Long _tmpAnalysisDurationMs;
            if (_cursor.isNull(_cursorIndexOfAnalysisDurationMs)) {
              _tmpAnalysisDurationMs = null;
            } else {
              _tmpAnalysisDurationMs = _cursor.getLong(_cursorIndexOfAnalysisDurationMs);
            }
            final int _tmpCurrentVersion;
            _tmpCurrentVersion = _cursor.getInt(_cursorIndexOfCurrentVersion);
            final AnalysisStatus _tmpStatus;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfStatus);
            }
            _tmpStatus = __videoAnalysisConverters.toAnalysisStatus(_tmp_3);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoAnalysis(_tmpAnalysisId,_tmpVideoId,_tmpPlaybackPositionMs,_tmpFrameNumber,_tmpFrameHash,_tmpExtractionMode,_tmpMovenetResult,_tmpMovenetConfidence,_tmpMovenetModelVersion,_tmpCoachingContent,_tmpCoachingPromptId,_tmpGuideImagePath,_tmpGuideDrawingData,_tmpIsManuallyEdited,_tmpAnalysisDurationMs,_tmpCurrentVersion,_tmpStatus,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Resolves to the number of rows stored for a video in any status.
  @Override
  public Object getAnalysisCount(final long videoId, final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one non-null row, so a video with no rows resolves to 0 and
    // the null branches below do not fire for this query.
    final String _sql = "SELECT COUNT(*) FROM video_analysis WHERE video_id = ?";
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
          // The single value sits in column 0 of the only row, since the result has no named
          // column to look up.
          if(_cursor.moveToFirst()) {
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

  // Counts only a video's rows whose status text equals COMPLETED. Together with getAnalysisCount
  // it gives a done-versus-total figure, for example 3 of 8.
  @Override
  public Object getCompletedAnalysisCount(final long videoId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM video_analysis WHERE video_id = ? AND status = 'COMPLETED'";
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
          if(_cursor.moveToFirst()) {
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

  // Counts rows in every video that carry any frame hash, whatever their status. Rows in other
  // statuses are therefore counted, although getCachedAnalysisByFrameHash returns only completed
  // ones.
  @Override
  public Object getCachedAnalysisCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM video_analysis WHERE frame_hash IS NOT NULL";
    // Zero placeholders, so nothing is bound before the read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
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

  // Returns an empty list, so no converter instance has to be supplied to the database builder for
  // this DAO. The converters it uses are created in its own field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
