/*
 * Maps PromptTemplate objects to rows of prompt_template and back, and runs the typed queries and
 * updates declared by PromptTemplateDao. Whole-entity writes go through three adapters built once
 * in the constructor. Narrow updates go through four shared statements, and each call acquires
 * one, binds it, runs it in a transaction and releases it. Reads build PromptTemplate objects
 * column by column from a cursor, turning prompt_type text back into PromptType through the
 * converter instance held by the class. The two Flow methods re-run their query whenever
 * prompt_template changes; the other instance methods are suspend calls run once through
 * CoroutinesRoom.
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

import com.dratetia.smileprintauto.database.VideoAnalysisConverters;
import com.dratetia.smileprintauto.database.entity.PromptTemplate;
import com.dratetia.smileprintauto.database.entity.PromptType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the prompt_template table that AppDatabase_Impl creates, written by hand in the form
 * Room 2.6 generates (no Room compiler runs in this build). prompt_type is stored as the
 * PromptType name through VideoAnalysisConverters, as VideoAnalysisDao_Impl stores its enums.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PromptTemplateDao_Impl implements PromptTemplateDao {
  // The database that every query, adapter and statement in this class runs against, and whose
  // transactions the write methods open and close.
  private final RoomDatabase __db;

  // Compiles the INSERT OR REPLACE once and binds each entity's eleven fields in column order.
  private final EntityInsertionAdapter<PromptTemplate> __insertionAdapterOfPromptTemplate;

  // Update and delete both find the row by prompt_id alone.
  private final EntityDeletionOrUpdateAdapter<PromptTemplate> __updateAdapterOfPromptTemplate;

  private final EntityDeletionOrUpdateAdapter<PromptTemplate> __deletionAdapterOfPromptTemplate;

  // One instance shared by every bind and read that turns PromptType into text and back, so stored
  // values and query arguments use the same form.
  private final VideoAnalysisConverters __videoAnalysisConverters = new VideoAnalysisConverters();

  // Shared statements compile their SQL once and are reused; each use must pair acquire with
  // release, which the methods below do in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfSetActive;

  private final SharedSQLiteStatement __preparedStmtOfDeactivateAllOfType;

  private final SharedSQLiteStatement __preparedStmtOfIncrementUsageCount;

  private final SharedSQLiteStatement __preparedStmtOfIncrementSuccessCount;

  public PromptTemplateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPromptTemplate = new EntityInsertionAdapter<PromptTemplate>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a prompt_id of 0 into NULL, so SQLite chooses the id: an entity built
        // with id 0 gets a new row, while one with id 7 overwrites any row already holding 7.
        return "INSERT OR REPLACE INTO `prompt_template` (`prompt_id`,`device_id`,`prompt_type`,`prompt_name`,`version`,`content`,`is_active`,`usage_count`,`success_count`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PromptTemplate entity) {
        statement.bindLong(1, entity.getPromptId());
        // bindString does not accept null, so device id, name, version, content and the converted
        // type must all be non-null.
        statement.bindString(2, entity.getDeviceId());
        statement.bindString(3, __videoAnalysisConverters.fromPromptType(entity.getPromptType()));
        statement.bindString(4, entity.getPromptName());
        statement.bindString(5, entity.getVersion());
        statement.bindString(6, entity.getContent());
        // Booleans are stored as 1 or 0; reads treat any non-zero value as true.
        final int _tmp_7 = entity.isActive() ? 1 : 0;
        statement.bindLong(7, _tmp_7);
        statement.bindLong(8, entity.getUsageCount());
        statement.bindLong(9, entity.getSuccessCount());
        statement.bindLong(10, entity.getCreatedAt());
        statement.bindLong(11, entity.getUpdatedAt());
      }
    };
    this.__updateAdapterOfPromptTemplate = new EntityDeletionOrUpdateAdapter<PromptTemplate>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT stops the statement on a constraint conflict; a prompt_id with no
        // matching row updates nothing and raises no error.
        return "UPDATE OR ABORT `prompt_template` SET `prompt_id` = ?,`device_id` = ?,`prompt_type` = ?,`prompt_name` = ?,`version` = ?,`content` = ?,`is_active` = ?,`usage_count` = ?,`success_count` = ?,`created_at` = ?,`updated_at` = ? WHERE `prompt_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PromptTemplate entity) {
        statement.bindLong(1, entity.getPromptId());
        statement.bindString(2, entity.getDeviceId());
        statement.bindString(3, __videoAnalysisConverters.fromPromptType(entity.getPromptType()));
        statement.bindString(4, entity.getPromptName());
        statement.bindString(5, entity.getVersion());
        statement.bindString(6, entity.getContent());
        final int _tmp_7 = entity.isActive() ? 1 : 0;
        statement.bindLong(7, _tmp_7);
        statement.bindLong(8, entity.getUsageCount());
        statement.bindLong(9, entity.getSuccessCount());
        statement.bindLong(10, entity.getCreatedAt());
        statement.bindLong(11, entity.getUpdatedAt());
        // The twelfth argument is the WHERE key; it is the same id bound first, so prompt_id
        // itself never changes through this update.
        statement.bindLong(12, entity.getPromptId());
      }
    };
    this.__deletionAdapterOfPromptTemplate = new EntityDeletionOrUpdateAdapter<PromptTemplate>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `prompt_template` WHERE `prompt_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PromptTemplate entity) {
        statement.bindLong(1, entity.getPromptId());
      }
    };
    this.__preparedStmtOfSetActive = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Argument order is is_active, updated_at, prompt_id, and setActive binds in that order.
        final String _query = "UPDATE prompt_template SET is_active = ?, updated_at = ? WHERE prompt_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeactivateAllOfType = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears every row of the type in one statement, whatever its current state; the type is
        // bound as converter text.
        final String _query = "UPDATE prompt_template SET is_active = 0, updated_at = ? WHERE prompt_type = ?";
        return _query;
      }
    };
    this.__preparedStmtOfIncrementUsageCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite adds one inside the statement, so the old count is never read into memory and two
        // calls always add two.
        final String _query = "UPDATE prompt_template SET usage_count = usage_count + 1, updated_at = ? WHERE prompt_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfIncrementSuccessCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE prompt_template SET success_count = success_count + 1, updated_at = ? WHERE prompt_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<PromptTemplate>> getPromptsByType(final PromptType promptType) {
    // Newest first by created_at; rows with equal created_at have no set order.
    final String _sql = "SELECT * FROM prompt_template WHERE prompt_type = ? ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, __videoAnalysisConverters.fromPromptType(promptType));
    // The table list tells the invalidation tracker what to watch, so any write to prompt_template
    // makes the flow call this callable again and emit a fresh list; false means the read runs
    // outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"prompt_template"}, new Callable<List<PromptTemplate>>() {
      @Override
      public List<PromptTemplate> call() throws Exception {
        // Each emission opens a new cursor on the same bound statement and closes it in finally;
        // the statement stays alive because later emissions reuse it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, and a missing column throws
          // instead of reading the wrong field.
          final int _cursorIndexOfPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfPromptType = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_type");
          final int _cursorIndexOfPromptName = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
          final int _cursorIndexOfUsageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_count");
          final int _cursorIndexOfSuccessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "success_count");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // getCount sizes the list up front; with no matching rows the loop never runs and an
          // empty list is emitted.
          final List<PromptTemplate> _result = new ArrayList<PromptTemplate>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PromptTemplate _item;
            final long _tmpPromptId;
            _tmpPromptId = _cursor.getLong(_cursorIndexOfPromptId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final PromptType _tmpPromptType;
            _tmpPromptType = __videoAnalysisConverters.toPromptType(_cursor.getString(_cursorIndexOfPromptType));
            final String _tmpPromptName;
            _tmpPromptName = _cursor.getString(_cursorIndexOfPromptName);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final boolean _tmpIsActive;
            final int _tmpIsActive_int;
            _tmpIsActive_int = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActive_int != 0;
            final int _tmpUsageCount;
            _tmpUsageCount = _cursor.getInt(_cursorIndexOfUsageCount);
            final int _tmpSuccessCount;
            _tmpSuccessCount = _cursor.getInt(_cursorIndexOfSuccessCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new PromptTemplate(_tmpPromptId,_tmpDeviceId,_tmpPromptType,_tmpPromptName,_tmpVersion,_tmpContent,_tmpIsActive,_tmpUsageCount,_tmpSuccessCount,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
      
      @Override
      protected void finalize() {
        // The pooled statement is released only when the callable is collected, since the flow may
        // re-run the query any number of times before then.
        _statement.release();
      }
    });
  }

  @Override
  public Object getActivePrompt(final PromptType promptType, final Continuation<? super PromptTemplate> $completion) {
    // When more than one row of the type is active, LIMIT 1 without ORDER BY returns whichever one
    // SQLite reads first.
    final String _sql = "SELECT * FROM prompt_template WHERE prompt_type = ? AND is_active = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, __videoAnalysisConverters.fromPromptType(promptType));
    // The cancellation signal lets a cancelled coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PromptTemplate>() {
      @Override
      @Nullable
      public PromptTemplate call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfPromptType = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_type");
          final int _cursorIndexOfPromptName = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
          final int _cursorIndexOfUsageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_count");
          final int _cursorIndexOfSuccessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "success_count");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final PromptTemplate _result;
          // moveToFirst is false when no row matched, and the method then resumes with null.
          if (_cursor.moveToFirst()) {
            final long _tmpPromptId;
            _tmpPromptId = _cursor.getLong(_cursorIndexOfPromptId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final PromptType _tmpPromptType;
            _tmpPromptType = __videoAnalysisConverters.toPromptType(_cursor.getString(_cursorIndexOfPromptType));
            final String _tmpPromptName;
            _tmpPromptName = _cursor.getString(_cursorIndexOfPromptName);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final boolean _tmpIsActive;
            final int _tmpIsActive_int;
            _tmpIsActive_int = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActive_int != 0;
            final int _tmpUsageCount;
            _tmpUsageCount = _cursor.getInt(_cursorIndexOfUsageCount);
            final int _tmpSuccessCount;
            _tmpSuccessCount = _cursor.getInt(_cursorIndexOfSuccessCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new PromptTemplate(_tmpPromptId,_tmpDeviceId,_tmpPromptType,_tmpPromptName,_tmpVersion,_tmpContent,_tmpIsActive,_tmpUsageCount,_tmpSuccessCount,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // One-shot reads hand the statement back to Room's pool as soon as the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<PromptTemplate>> getPromptsByDevice(final String deviceId) {
    final String _sql = "SELECT * FROM prompt_template WHERE device_id = ? ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, deviceId);
    // Watches the whole prompt_template table, so a write to a row of any device also re-runs this
    // query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"prompt_template"}, new Callable<List<PromptTemplate>>() {
      @Override
      public List<PromptTemplate> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfPromptType = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_type");
          final int _cursorIndexOfPromptName = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
          final int _cursorIndexOfUsageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_count");
          final int _cursorIndexOfSuccessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "success_count");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<PromptTemplate> _result = new ArrayList<PromptTemplate>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PromptTemplate _item;
            final long _tmpPromptId;
            _tmpPromptId = _cursor.getLong(_cursorIndexOfPromptId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final PromptType _tmpPromptType;
            _tmpPromptType = __videoAnalysisConverters.toPromptType(_cursor.getString(_cursorIndexOfPromptType));
            final String _tmpPromptName;
            _tmpPromptName = _cursor.getString(_cursorIndexOfPromptName);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final boolean _tmpIsActive;
            final int _tmpIsActive_int;
            _tmpIsActive_int = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActive_int != 0;
            final int _tmpUsageCount;
            _tmpUsageCount = _cursor.getInt(_cursorIndexOfUsageCount);
            final int _tmpSuccessCount;
            _tmpSuccessCount = _cursor.getInt(_cursorIndexOfSuccessCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new PromptTemplate(_tmpPromptId,_tmpDeviceId,_tmpPromptType,_tmpPromptName,_tmpVersion,_tmpContent,_tmpIsActive,_tmpUsageCount,_tmpSuccessCount,_tmpCreatedAt,_tmpUpdatedAt);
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

  @Override
  public Object getById(final long promptId, final Continuation<? super PromptTemplate> $completion) {
    // Returns the first row with this id, or null when no row has it.
    final String _sql = "SELECT * FROM prompt_template WHERE prompt_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, promptId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PromptTemplate>() {
      @Override
      @Nullable
      public PromptTemplate call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPromptId = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfPromptType = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_type");
          final int _cursorIndexOfPromptName = CursorUtil.getColumnIndexOrThrow(_cursor, "prompt_name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
          final int _cursorIndexOfUsageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_count");
          final int _cursorIndexOfSuccessCount = CursorUtil.getColumnIndexOrThrow(_cursor, "success_count");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final PromptTemplate _result;
          if (_cursor.moveToFirst()) {
            final long _tmpPromptId;
            _tmpPromptId = _cursor.getLong(_cursorIndexOfPromptId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final PromptType _tmpPromptType;
            _tmpPromptType = __videoAnalysisConverters.toPromptType(_cursor.getString(_cursorIndexOfPromptType));
            final String _tmpPromptName;
            _tmpPromptName = _cursor.getString(_cursorIndexOfPromptName);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final boolean _tmpIsActive;
            final int _tmpIsActive_int;
            _tmpIsActive_int = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActive_int != 0;
            final int _tmpUsageCount;
            _tmpUsageCount = _cursor.getInt(_cursorIndexOfUsageCount);
            final int _tmpSuccessCount;
            _tmpSuccessCount = _cursor.getInt(_cursorIndexOfSuccessCount);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new PromptTemplate(_tmpPromptId,_tmpDeviceId,_tmpPromptType,_tmpPromptName,_tmpVersion,_tmpContent,_tmpIsActive,_tmpUsageCount,_tmpSuccessCount,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Returns the row id. OR REPLACE also replaces a row with the same prompt_type and version.
  @Override
  public Object insert(final PromptTemplate prompt, final Continuation<? super Long> $completion) {
    // true runs the work on Room's transaction dispatcher; the explicit transaction rolls the
    // write back if insertAndReturnId throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid SQLite reports, which for an entity built with id
          // 0 is the newly assigned id.
          final Long _result = __insertionAdapterOfPromptTemplate.insertAndReturnId(prompt);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final PromptTemplate prompt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the count of changed rows, which is dropped here, so a caller cannot
          // tell whether a row with this id existed.
          __updateAdapterOfPromptTemplate.handle(prompt);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final PromptTemplate prompt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Only the entity's prompt_id is used; its other fields may differ from the stored row.
          __deletionAdapterOfPromptTemplate.handle(prompt);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object setActive(final long promptId, final boolean isActive, final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts; the outer finally
        // returns it to the shared slot even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetActive.acquire();
        int _argIndex = 1;
        // true binds as 1 and false as 0, the same form the adapters write.
        final int _tmpArg1 = isActive ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmpArg1);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, promptId);
        try {
          __db.beginTransaction();
          try {
            // A promptId that matches no row changes nothing and raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetActive.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deactivateAllOfType(final PromptType promptType, final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Bound in SQL order: the timestamp first for updated_at, then the type text for the WHERE
        // clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeactivateAllOfType.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, __videoAnalysisConverters.fromPromptType(promptType));
        try {
          __db.beginTransaction();
          try {
            // The number of rows cleared is not returned to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeactivateAllOfType.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object incrementUsageCount(final long promptId, final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Follows the same acquire, bind, transaction and release sequence as setActive; the
        // timestamp is bound first, for updated_at.
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementUsageCount.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, promptId);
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
          __preparedStmtOfIncrementUsageCount.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object incrementSuccessCount(final long promptId, final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Touches success_count only, so recording a success does not also count a use.
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementSuccessCount.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, promptId);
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
          __preparedStmtOfIncrementSuccessCount.release(_stmt);
        }
      }
    }, $completion);
  }

  // The aliases promptType, total and active are the PromptStat property names.
  @Override
  public Object getPromptStats(final Continuation<? super List<PromptStat>> $completion) {
    // Example: a type with three rows, one of them with is_active 1, gives total 3 and active 1;
    // an empty table gives no groups and an empty list.
    final String _sql = "SELECT prompt_type AS promptType, COUNT(*) as total, SUM(CASE WHEN is_active = 1 THEN 1 ELSE 0 END) as active FROM prompt_template GROUP BY prompt_type";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PromptStat>>() {
      @Override
      public List<PromptStat> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPromptType = CursorUtil.getColumnIndexOrThrow(_cursor, "promptType");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final List<PromptStat> _result = new ArrayList<PromptStat>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PromptStat _item;
            final PromptType _tmpPromptType;
            _tmpPromptType = __videoAnalysisConverters.toPromptType(_cursor.getString(_cursorIndexOfPromptType));
            final int _tmpTotal;
            // Each group has at least one row, so COUNT and SUM never come back NULL and read
            // directly as ints.
            _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
            final int _tmpActive;
            _tmpActive = _cursor.getInt(_cursorIndexOfActive);
            _item = new PromptStat(_tmpPromptType,_tmpTotal,_tmpActive);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally right after the cursor, as for the other one-shot reads.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every converter this DAO uses is built here with a no-argument constructor, so none has
  // to be provided to the database builder.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
