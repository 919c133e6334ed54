/*
 * Maps VideoInfo objects to and from rows of the video_info table through SQL run on a
 * RoomDatabase. Writes use three entity adapters and two shared statements that the constructor
 * builds once and later calls reuse, and each write runs in its own transaction through
 * CoroutinesRoom.execute. Reads either suspend and return one value, releasing their pooled query
 * in a finally block, or return a Flow that re-runs the same bound query whenever video_info
 * changes. Every method that builds a VideoInfo maps columns by name, turning SQL NULL into Java
 * null for optional fields and the 0/1 is_deleted column into a boolean.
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

import com.dratetia.smileprintauto.database.entity.VideoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the video_info table that AppDatabase_Impl creates, written by hand in the form
 * Room 2.6 generates (no Room compiler runs in this build). A soft delete sets is_deleted; the
 * listing queries leave such rows out.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoInfoDao_Impl implements VideoInfoDao {
  // The database every adapter, shared statement and query in this class is bound to. The write
  // methods use it to begin, mark and end transactions, and the read methods pass it to
  // DBUtil.query and CoroutinesRoom.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement used by insert. Its compiled statement is kept and
  // reused between calls rather than rebuilt for each insert.
  private final EntityInsertionAdapter<VideoInfo> __insertionAdapterOfVideoInfo;

  // Holds the full-row UPDATE used by update. It is keyed on video_id, so every column of the
  // matching row is rewritten from the entity.
  private final EntityDeletionOrUpdateAdapter<VideoInfo> __updateAdapterOfVideoInfo;

  // Holds the DELETE by video_id used by delete. Only the entity's id is read from it.
  private final EntityDeletionOrUpdateAdapter<VideoInfo> __deletionAdapterOfVideoInfo;

  // Reused statement for softDelete. It is compiled once and handed out through acquire, then
  // returned through release.
  private final SharedSQLiteStatement __preparedStmtOfSoftDelete;

  // Reused statement for permanentlyDeleteOldVideos. It is acquired and released around each call
  // in the same way as the soft-delete statement.
  private final SharedSQLiteStatement __preparedStmtOfPermanentlyDeleteOldVideos;

  // Each holder created here only keeps its SQL factory and bind logic, and a statement is
  // compiled when it is first acquired. Building the DAO therefore runs no SQL against the
  // database.
  public VideoInfoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // createQuery supplies the SQL once and bind fills its 16 placeholders for each entity passed
    // to insertAndReturnId.
    this.__insertionAdapterOfVideoInfo = new EntityInsertionAdapter<VideoInfo>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a videoId of 0 into NULL. For an INTEGER PRIMARY KEY video_id, SQLite
        // then assigns the next rowid. An entity built with id 0 gets a fresh key, while a nonzero
        // id targets that exact key.
        return "INSERT OR REPLACE INTO `video_info` (`video_id`,`device_id`,`file_path`,`file_name`,`file_hash`,`file_size`,`duration_ms`,`width`,`height`,`fps`,`tags`,`description`,`thumbnail_path`,`is_deleted`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final VideoInfo entity) {
        // Placeholder numbers follow the column list in the SQL above, from 1 for video_id to 16
        // for updated_at. Reordering the columns or these calls without the other would write
        // values into the wrong columns.
        statement.bindLong(1, entity.getVideoId());
        // The device id, file path and file name are bound with no null check, so these three
        // getters are expected to return non-null strings.
        statement.bindString(2, entity.getDeviceId());
        statement.bindString(3, entity.getFilePath());
        statement.bindString(4, entity.getFileName());
        // Optional fields are bound as SQL NULL when the getter returns null. Passing a null Long
        // to bindLong would throw on unboxing, so each nullable value needs this branch.
        if (entity.getFileHash() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFileHash());
        }
        if (entity.getFileSize() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getFileSize());
        }
        if (entity.getDuration() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDuration());
        }
        if (entity.getWidth() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getWidth());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getHeight());
        }
        if (entity.getFrameRate() == null) {
          statement.bindNull(10);
        } else {
          // The frame rate is widened from Float to double for binding. The readers below narrow
          // it back with getFloat, so a stored value comes back at float precision.
          statement.bindDouble(10, entity.getFrameRate());
        }
        if (entity.getTags() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTags());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDescription());
        }
        if (entity.getThumbnailPath() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getThumbnailPath());
        }
        // SQLite has no boolean type, so the flag is stored as 1 for deleted and 0 otherwise. The
        // listing queries filter on these same values with is_deleted = 0.
        final int _tmp_14 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(14, _tmp_14);
        // Both timestamps are primitive longs and are always bound. Their unit is whatever the
        // caller stores, and permanentlyDeleteOldVideos compares updated_at against its cutoff in
        // that same unit.
        statement.bindLong(15, entity.getCreatedAt());
        statement.bindLong(16, entity.getUpdatedAt());
      }
    };
    // Same bind layout as the insertion adapter, plus one extra placeholder for the WHERE key.
    this.__updateAdapterOfVideoInfo = new EntityDeletionOrUpdateAdapter<VideoInfo>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT stops this statement on a constraint violation and throws. update's
        // transaction is then never marked successful, so it rolls back. Every column is
        // rewritten, video_id included, from the entity's current values.
        return "UPDATE OR ABORT `video_info` SET `video_id` = ?,`device_id` = ?,`file_path` = ?,`file_name` = ?,`file_hash` = ?,`file_size` = ?,`duration_ms` = ?,`width` = ?,`height` = ?,`fps` = ?,`tags` = ?,`description` = ?,`thumbnail_path` = ?,`is_deleted` = ?,`created_at` = ?,`updated_at` = ? WHERE `video_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final VideoInfo entity) {
        // Placeholders 1 to 16 repeat the insertion binding one for one. A change to either bind
        // method has to be mirrored in the other, or insert and update will store different
        // columns.
        statement.bindLong(1, entity.getVideoId());
        statement.bindString(2, entity.getDeviceId());
        statement.bindString(3, entity.getFilePath());
        statement.bindString(4, entity.getFileName());
        if (entity.getFileHash() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFileHash());
        }
        if (entity.getFileSize() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getFileSize());
        }
        if (entity.getDuration() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDuration());
        }
        if (entity.getWidth() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getWidth());
        }
        if (entity.getHeight() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getHeight());
        }
        if (entity.getFrameRate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getFrameRate());
        }
        if (entity.getTags() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTags());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDescription());
        }
        if (entity.getThumbnailPath() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getThumbnailPath());
        }
        final int _tmp_14 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(14, _tmp_14);
        statement.bindLong(15, entity.getCreatedAt());
        statement.bindLong(16, entity.getUpdatedAt());
        // The 17th placeholder is the WHERE key. The entity's id is both written to video_id and
        // used to find the row, so the key itself never changes through update.
        statement.bindLong(17, entity.getVideoId());
      }
    };
    // Only the key is bound for deletion. Any VideoInfo carrying the right videoId removes the
    // stored row, whatever its other fields hold.
    this.__deletionAdapterOfVideoInfo = new EntityDeletionOrUpdateAdapter<VideoInfo>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `video_info` WHERE `video_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final VideoInfo entity) {
        statement.bindLong(1, entity.getVideoId());
      }
    };
    // Reused soft-delete statement. softDelete binds its two arguments on each call after
    // acquiring it.
    this.__preparedStmtOfSoftDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is the new updated_at and 2 is the video_id. Only the flag and the
        // timestamp change, so the file metadata stays in place and getById can still load the
        // row.
        final String _query = "UPDATE video_info SET is_deleted = 1, updated_at = ? WHERE video_id = ?";
        return _query;
      }
    };
    // Reused purge statement. Its single placeholder is the cutoff passed to
    // permanentlyDeleteOldVideos.
    this.__preparedStmtOfPermanentlyDeleteOldVideos = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strict. With a cutoff of 1000, a row soft-deleted at 999 is removed
        // and one soft-deleted at exactly 1000 stays. Rows with is_deleted = 0 are never touched,
        // however old their updated_at.
        final String _query = "DELETE FROM video_info WHERE is_deleted = 1 AND updated_at < ?";
        return _query;
      }
    };
  }

  // Soft-deleted videos (is_deleted = 1) are hidden. The Flow re-runs whenever video_info changes.
  @Override
  public Flow<List<VideoInfo>> getAllVideos() {
    // Newest first by created_at. Rows with equal created_at come back in an order SQLite does not
    // define.
    final String _sql = "SELECT * FROM video_info WHERE is_deleted = 0 ORDER BY created_at DESC";
    // The pooled query is sized for zero arguments. It must outlive each run of call(), because
    // the Flow re-executes it on every change, so it is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells Room's invalidation tracker which writes should re-run call() and emit
    // a fresh list. With inTransaction false, each run is a plain query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_info"}, new Callable<List<VideoInfo>>() {
      @Override
      public List<VideoInfo> call() throws Exception {
        // No cancellation signal is passed to this query. The cursor is closed in the finally
        // block so an exception while mapping a row does not leak it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run. The mapping therefore does not
          // depend on the order SELECT * returns columns. A missing column throws before any row
          // is read.
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The list is pre-sized from the row count. A table with no live videos yields an empty
          // list, never null.
          final List<VideoInfo> _result = new ArrayList<VideoInfo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoInfo _item;
            // video_id, device_id, file_path, file_name, is_deleted and both timestamps are read
            // with no null check. A NULL in one of them would come back as 0 for the numbers and
            // as null for the strings.
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileHash;
            if (_cursor.isNull(_cursorIndexOfFileHash)) {
              _tmpFileHash = null;
            } else {
              _tmpFileHash = _cursor.getString(_cursorIndexOfFileHash);
            }
            final Long _tmpFileSize;
            // Android's Cursor.getLong returns 0 for a NULL column. The isNull check keeps a
            // missing size as null instead of turning it into a size of 0.
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final Long _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final Float _tmpFrameRate;
            if (_cursor.isNull(_cursorIndexOfFrameRate)) {
              _tmpFrameRate = null;
            } else {
              _tmpFrameRate = _cursor.getFloat(_cursorIndexOfFrameRate);
            }
            final String _tmpTags;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(_cursorIndexOfTags);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpThumbnailPath;
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpThumbnailPath = null;
            } else {
              _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            final boolean _tmpIsDeleted;
            final int _tmpIsDeleted_int;
            // The stored integer becomes true for any nonzero value. Here it is always false,
            // because the query keeps only is_deleted = 0.
            _tmpIsDeleted_int = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmpIsDeleted_int != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The arguments follow the order of VideoInfo's constructor parameters, which is also
            // the order of the columns. Swapping two same-typed arguments would still compile but
            // put values into the wrong fields.
            _item = new VideoInfo(_tmpVideoId,_tmpDeviceId,_tmpFilePath,_tmpFileName,_tmpFileHash,_tmpFileSize,_tmpDuration,_tmpWidth,_tmpHeight,_tmpFrameRate,_tmpTags,_tmpDescription,_tmpThumbnailPath,_tmpIsDeleted,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
      
      @Override
      protected void finalize() {
        // The pooled query returns to the pool only when this callable is garbage-collected. That
        // can happen only after the Flow holding it is no longer collected and referenced.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<VideoInfo>> getRecentVideos(final int limit) {
    // LIMIT keeps only the first rows after the newest-first sort. With 8 live videos and limit 5,
    // the 5 with the largest created_at are returned. A limit of 0 yields an empty list, and in
    // SQLite a negative limit means no cap.
    final String _sql = "SELECT * FROM video_info WHERE is_deleted = 0 ORDER BY created_at DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound once here, when the Flow is built. Every later emission reuses this
    // value, so a different limit needs a new Flow.
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_info"}, new Callable<List<VideoInfo>>() {
      @Override
      public List<VideoInfo> call() throws Exception {
        // Each run of call() queries the same bound statement and maps the current rows. A soft
        // delete or insert elsewhere triggers a new run and a new list.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The list is sized from the cursor count, so it never holds more than the bound limit.
          final List<VideoInfo> _result = new ArrayList<VideoInfo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoInfo _item;
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileHash;
            if (_cursor.isNull(_cursorIndexOfFileHash)) {
              _tmpFileHash = null;
            } else {
              _tmpFileHash = _cursor.getString(_cursorIndexOfFileHash);
            }
            final Long _tmpFileSize;
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final Long _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final Float _tmpFrameRate;
            if (_cursor.isNull(_cursorIndexOfFrameRate)) {
              _tmpFrameRate = null;
            } else {
              // The frame rate was written as a double and is read back as a float, so a value
              // such as 29.97 comes back with float rounding.
              _tmpFrameRate = _cursor.getFloat(_cursorIndexOfFrameRate);
            }
            final String _tmpTags;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(_cursorIndexOfTags);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpThumbnailPath;
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpThumbnailPath = null;
            } else {
              _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            final boolean _tmpIsDeleted;
            final int _tmpIsDeleted_int;
            _tmpIsDeleted_int = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmpIsDeleted_int != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoInfo(_tmpVideoId,_tmpDeviceId,_tmpFilePath,_tmpFileName,_tmpFileHash,_tmpFileSize,_tmpDuration,_tmpWidth,_tmpHeight,_tmpFrameRate,_tmpTags,_tmpDescription,_tmpThumbnailPath,_tmpIsDeleted,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
      
      @Override
      protected void finalize() {
        // As in getAllVideos, the pooled query is held for the Flow's whole lifetime and returned
        // to the pool only here.
        _statement.release();
      }
    });
  }

  // No is_deleted filter here, so soft-deleted videos are still returned.
  @Override
  public Object getById(final long videoId, final Continuation<? super VideoInfo> $completion) {
    // The query matches on the key alone. moveToFirst below reads at most the first matching row.
    final String _sql = "SELECT * FROM video_info WHERE video_id = ?";
    // Each call takes its own pooled query and releases it in the finally block below, because a
    // suspending read runs it exactly once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    // The signal is passed with the query, so cancelling the calling coroutine can interrupt a
    // query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The caller suspends until call() returns. With inTransaction false, the read runs without
    // beginning a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoInfo>() {
      @Override
      @Nullable
      public VideoInfo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final VideoInfo _result;
          // With no matching row, moveToFirst returns false and the result is null. For example,
          // getById(42) when no row has video_id 42 resumes the caller with null rather than
          // throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileHash;
            if (_cursor.isNull(_cursorIndexOfFileHash)) {
              _tmpFileHash = null;
            } else {
              _tmpFileHash = _cursor.getString(_cursorIndexOfFileHash);
            }
            final Long _tmpFileSize;
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final Long _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final Float _tmpFrameRate;
            if (_cursor.isNull(_cursorIndexOfFrameRate)) {
              _tmpFrameRate = null;
            } else {
              _tmpFrameRate = _cursor.getFloat(_cursorIndexOfFrameRate);
            }
            final String _tmpTags;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(_cursorIndexOfTags);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpThumbnailPath;
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpThumbnailPath = null;
            } else {
              _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            final boolean _tmpIsDeleted;
            final int _tmpIsDeleted_int;
            _tmpIsDeleted_int = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmpIsDeleted_int != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new VideoInfo(_tmpVideoId,_tmpDeviceId,_tmpFilePath,_tmpFileName,_tmpFileHash,_tmpFileSize,_tmpDuration,_tmpWidth,_tmpHeight,_tmpFrameRate,_tmpTags,_tmpDescription,_tmpThumbnailPath,_tmpIsDeleted,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor and the pooled query are both released here. The query is released after
          // the cursor, since the cursor was read from it.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByFilePath(final String filePath, final Continuation<? super VideoInfo> $completion) {
    // The path is matched by plain = with SQLite's default binary collation, so case and
    // separators must match exactly. Soft-deleted rows are included, and LIMIT 1 keeps a single
    // row even if the path were stored twice.
    final String _sql = "SELECT * FROM video_info WHERE file_path = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The path is bound as a string argument, so characters in it are never read as SQL.
    _statement.bindString(_argIndex, filePath);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoInfo>() {
      @Override
      @Nullable
      public VideoInfo call() throws Exception {
        // The result is a single nullable VideoInfo, built through the same column mapping as the
        // other queries.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final VideoInfo _result;
          // A path with no stored row gives null here instead of an exception. A caller can test
          // for null to decide between insert and update.
          if (_cursor.moveToFirst()) {
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileHash;
            if (_cursor.isNull(_cursorIndexOfFileHash)) {
              _tmpFileHash = null;
            } else {
              _tmpFileHash = _cursor.getString(_cursorIndexOfFileHash);
            }
            final Long _tmpFileSize;
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final Long _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final Float _tmpFrameRate;
            if (_cursor.isNull(_cursorIndexOfFrameRate)) {
              _tmpFrameRate = null;
            } else {
              _tmpFrameRate = _cursor.getFloat(_cursorIndexOfFrameRate);
            }
            final String _tmpTags;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(_cursorIndexOfTags);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpThumbnailPath;
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpThumbnailPath = null;
            } else {
              _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            final boolean _tmpIsDeleted;
            final int _tmpIsDeleted_int;
            _tmpIsDeleted_int = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmpIsDeleted_int != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new VideoInfo(_tmpVideoId,_tmpDeviceId,_tmpFilePath,_tmpFileName,_tmpFileHash,_tmpFileSize,_tmpDuration,_tmpWidth,_tmpHeight,_tmpFrameRate,_tmpTags,_tmpDescription,_tmpThumbnailPath,_tmpIsDeleted,_tmpCreatedAt,_tmpUpdatedAt);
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

  @Override
  public Object getByFileHash(final String fileHash, final Continuation<? super VideoInfo> $completion) {
    // A NULL file_hash never satisfies =, so rows without a hash can never be found this way. With
    // no ORDER BY, which of several rows sharing a hash LIMIT 1 picks is not defined by SQLite.
    final String _sql = "SELECT * FROM video_info WHERE file_hash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, fileHash);
    // The query can be cancelled through this signal, the same way as in getById.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoInfo>() {
      @Override
      @Nullable
      public VideoInfo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final VideoInfo _result;
          // The first row, if any, is mapped. is_deleted is returned as stored, so a caller
          // finding a duplicate by hash can see whether the match was soft-deleted.
          if (_cursor.moveToFirst()) {
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileHash;
            if (_cursor.isNull(_cursorIndexOfFileHash)) {
              _tmpFileHash = null;
            } else {
              _tmpFileHash = _cursor.getString(_cursorIndexOfFileHash);
            }
            final Long _tmpFileSize;
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final Long _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final Float _tmpFrameRate;
            if (_cursor.isNull(_cursorIndexOfFrameRate)) {
              _tmpFrameRate = null;
            } else {
              _tmpFrameRate = _cursor.getFloat(_cursorIndexOfFrameRate);
            }
            final String _tmpTags;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(_cursorIndexOfTags);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpThumbnailPath;
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpThumbnailPath = null;
            } else {
              _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            final boolean _tmpIsDeleted;
            final int _tmpIsDeleted_int;
            _tmpIsDeleted_int = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmpIsDeleted_int != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new VideoInfo(_tmpVideoId,_tmpDeviceId,_tmpFilePath,_tmpFileName,_tmpFileHash,_tmpFileSize,_tmpDuration,_tmpWidth,_tmpHeight,_tmpFrameRate,_tmpTags,_tmpDescription,_tmpThumbnailPath,_tmpIsDeleted,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The pooled query is released right after the cursor, matching the other one-shot
          // reads.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<VideoInfo>> getVideosByDevice(final String deviceId) {
    // device_id must match exactly and the row must still be live. The order is newest first, as
    // in getAllVideos.
    final String _sql = "SELECT * FROM video_info WHERE device_id = ? AND is_deleted = 0 ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The device id is fixed when the Flow is built. Switching devices needs a new call and a new
    // Flow.
    _statement.bindString(_argIndex, deviceId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_info"}, new Callable<List<VideoInfo>>() {
      @Override
      public List<VideoInfo> call() throws Exception {
        // This reruns whenever anything in video_info changes, including rows for other devices.
        // It re-emits a list that may be equal to the last one.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<VideoInfo> _result = new ArrayList<VideoInfo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoInfo _item;
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileHash;
            if (_cursor.isNull(_cursorIndexOfFileHash)) {
              _tmpFileHash = null;
            } else {
              _tmpFileHash = _cursor.getString(_cursorIndexOfFileHash);
            }
            final Long _tmpFileSize;
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final Long _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final Float _tmpFrameRate;
            if (_cursor.isNull(_cursorIndexOfFrameRate)) {
              _tmpFrameRate = null;
            } else {
              // Frame rate and the other optional numeric fields become null when NULL, so callers
              // must handle videos whose metadata was never filled in.
              _tmpFrameRate = _cursor.getFloat(_cursorIndexOfFrameRate);
            }
            final String _tmpTags;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(_cursorIndexOfTags);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpThumbnailPath;
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpThumbnailPath = null;
            } else {
              _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            final boolean _tmpIsDeleted;
            final int _tmpIsDeleted_int;
            _tmpIsDeleted_int = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmpIsDeleted_int != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoInfo(_tmpVideoId,_tmpDeviceId,_tmpFilePath,_tmpFileName,_tmpFileHash,_tmpFileSize,_tmpDuration,_tmpWidth,_tmpHeight,_tmpFrameRate,_tmpTags,_tmpDescription,_tmpThumbnailPath,_tmpIsDeleted,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
      
      @Override
      protected void finalize() {
        // The pooled query is released when the callable is collected, after the Flow is no longer
        // in use.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<VideoInfo>> searchByTag(final String tag) {
    // The tag is matched as a substring of the whole tags text: "cat" matches "cats,dog" and
    // "wildcat" as well as "cat". SQLite LIKE ignores ASCII case by default, and a % or _ inside
    // tag acts as a wildcard. Rows whose tags are NULL never match.
    final String _sql = "SELECT * FROM video_info WHERE tags LIKE '%' || ? || '%' AND is_deleted = 0 ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The tag is concatenated with the % signs inside SQL, not in Java, so it still travels as a
    // bound argument.
    _statement.bindString(_argIndex, tag);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_info"}, new Callable<List<VideoInfo>>() {
      @Override
      public List<VideoInfo> call() throws Exception {
        // Each emission re-runs the LIKE scan over video_info.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<VideoInfo> _result = new ArrayList<VideoInfo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoInfo _item;
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileHash;
            if (_cursor.isNull(_cursorIndexOfFileHash)) {
              _tmpFileHash = null;
            } else {
              _tmpFileHash = _cursor.getString(_cursorIndexOfFileHash);
            }
            final Long _tmpFileSize;
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final Long _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final Float _tmpFrameRate;
            if (_cursor.isNull(_cursorIndexOfFrameRate)) {
              _tmpFrameRate = null;
            } else {
              _tmpFrameRate = _cursor.getFloat(_cursorIndexOfFrameRate);
            }
            final String _tmpTags;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(_cursorIndexOfTags);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpThumbnailPath;
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpThumbnailPath = null;
            } else {
              _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            final boolean _tmpIsDeleted;
            final int _tmpIsDeleted_int;
            _tmpIsDeleted_int = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmpIsDeleted_int != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoInfo(_tmpVideoId,_tmpDeviceId,_tmpFilePath,_tmpFileName,_tmpFileHash,_tmpFileSize,_tmpDuration,_tmpWidth,_tmpHeight,_tmpFrameRate,_tmpTags,_tmpDescription,_tmpThumbnailPath,_tmpIsDeleted,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
      
      @Override
      protected void finalize() {
        // As in the other Flow queries, the statement stays bound for the Flow's lifetime and
        // returns to the pool here.
        _statement.release();
      }
    });
  }

  // The keyword is bound twice, once for file_name and once for description; a match in either is enough.
  @Override
  public Flow<List<VideoInfo>> searchByKeyword(final String keyword) {
    // A NULL description makes its LIKE yield NULL, but the OR is still true when file_name
    // matches. A keyword of "trip" finds a file named "trip1.mp4" whose description is NULL. The
    // AND around the parenthesised OR keeps soft-deleted rows out whichever column matched.
    final String _sql = "SELECT * FROM video_info WHERE (file_name LIKE '%' || ? || '%' OR description LIKE '%' || ? || '%') AND is_deleted = 0 ORDER BY created_at DESC";
    // The pooled query is sized for the two placeholders that both receive the keyword.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, keyword);
    _argIndex = 2;
    _statement.bindString(_argIndex, keyword);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_info"}, new Callable<List<VideoInfo>>() {
      @Override
      public List<VideoInfo> call() throws Exception {
        // Each run maps whatever live rows currently match either column.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
          final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_ms");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<VideoInfo> _result = new ArrayList<VideoInfo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoInfo _item;
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFileHash;
            if (_cursor.isNull(_cursorIndexOfFileHash)) {
              _tmpFileHash = null;
            } else {
              _tmpFileHash = _cursor.getString(_cursorIndexOfFileHash);
            }
            final Long _tmpFileSize;
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final Long _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            }
            final Integer _tmpWidth;
            if (_cursor.isNull(_cursorIndexOfWidth)) {
              _tmpWidth = null;
            } else {
              _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
            }
            final Integer _tmpHeight;
            if (_cursor.isNull(_cursorIndexOfHeight)) {
              _tmpHeight = null;
            } else {
              _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            }
            final Float _tmpFrameRate;
            if (_cursor.isNull(_cursorIndexOfFrameRate)) {
              _tmpFrameRate = null;
            } else {
              _tmpFrameRate = _cursor.getFloat(_cursorIndexOfFrameRate);
            }
            final String _tmpTags;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmpTags = null;
            } else {
              _tmpTags = _cursor.getString(_cursorIndexOfTags);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpThumbnailPath;
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpThumbnailPath = null;
            } else {
              _tmpThumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            final boolean _tmpIsDeleted;
            final int _tmpIsDeleted_int;
            _tmpIsDeleted_int = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmpIsDeleted_int != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new VideoInfo(_tmpVideoId,_tmpDeviceId,_tmpFilePath,_tmpFileName,_tmpFileHash,_tmpFileSize,_tmpDuration,_tmpWidth,_tmpHeight,_tmpFrameRate,_tmpTags,_tmpDescription,_tmpThumbnailPath,_tmpIsDeleted,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
      
      @Override
      protected void finalize() {
        // The two bound keyword arguments stay on the statement until it is released here.
        _statement.release();
      }
    });
  }

  // Returns the row id. OR REPLACE deletes a row with the same id or file_path first, and the
  // foreign keys cascade that delete to its analyses and frames.
  @Override
  public Object insert(final VideoInfo videoInfo, final Continuation<? super Long> $completion) {
    // Passing true marks this as a write, so it runs as a transactional call rather than a plain
    // read.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction wraps the insert. If the adapter throws, endTransaction runs
        // without the success mark and nothing is committed.
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid of the new row. After a 0 id was turned into NULL,
          // this is the only place the caller learns the assigned key.
          final Long _result = __insertionAdapterOfVideoInfo.insertAndReturnId(videoInfo);
          // The success mark must come after the last statement and before endTransaction.
          // Otherwise endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final VideoInfo videoInfo, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns how many rows changed, and that count is discarded. An entity whose id
          // matches no row updates nothing and raises no error.
          __updateAdapterOfVideoInfo.handle(videoInfo);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Ending the transaction in finally commits only when the success mark was set. An ABORT
          // from the update therefore propagates to the caller with nothing changed.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // A hard delete by video_id; softDelete only hides the row.
  @Override
  public Object delete(final VideoInfo videoInfo, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // As with update, the affected-row count is dropped, so deleting an unknown id completes
          // quietly.
          __deletionAdapterOfVideoInfo.handle(videoInfo);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Marks the row deleted; updated_at records when, which permanentlyDeleteOldVideos compares.
  @Override
  public Object softDelete(final long videoId, final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. The outer finally
        // returns it to its holder whether or not the transaction succeeds.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSoftDelete.acquire();
        int _argIndex = 1;
        // The timestamp goes to the first placeholder, updated_at, and the id to the second, the
        // WHERE key. This matches the SQL's order.
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, videoId);
        try {
          __db.beginTransaction();
          try {
            // The changed-row count is discarded, so an unknown id is a no-op. Soft-deleting a row
            // that is already deleted moves updated_at to the new timestamp and postpones its
            // purge.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in the outermost finally lets the next caller reuse the compiled statement
          // even after a failure.
          __preparedStmtOfSoftDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object permanentlyDeleteOldVideos(final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The purge statement is acquired and bound before the transaction, and its release in the
        // outer finally mirrors softDelete.
        final SupportSQLiteStatement _stmt = __preparedStmtOfPermanentlyDeleteOldVideos.acquire();
        int _argIndex = 1;
        // The cutoff must use the same clock and unit as the timestamps passed to softDelete.
        // Otherwise the comparison with updated_at selects the wrong rows.
        _stmt.bindLong(_argIndex, timestamp);
        try {
          __db.beginTransaction();
          try {
            // All qualifying rows are deleted in one statement inside one transaction, so either
            // every old soft-deleted row goes or, on failure, none do.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPermanentlyDeleteOldVideos.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getVideoCount(final Continuation<? super Integer> $completion) {
    // Only live rows are counted, matching what the listing Flows show. Soft-deleted rows waiting
    // for a purge are left out.
    final String _sql = "SELECT COUNT(*) FROM video_info WHERE is_deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The count is a one-shot read with a cancellation signal, like getById.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields exactly one row, so the fallback of 0 is reached only if the
          // cursor comes back empty.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the single COUNT(*) value. It is read as an int and boxed into the
            // Integer result.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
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

  // Every converter this DAO uses is built here with a no-argument constructor, so none has
  // to be provided to the database builder.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // All mapping here reads and binds only strings, numbers and a 0/1 flag directly on the cursor
    // and statement, so the list is empty.
    return Collections.emptyList();
  }
}
