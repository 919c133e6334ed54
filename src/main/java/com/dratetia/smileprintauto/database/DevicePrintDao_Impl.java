/*
 * Stores and reads print records in the device_print table, turning rows into DevicePrintEntity
 * and PrintStats objects and back. Each instance method wraps its work in a Callable for
 * CoroutinesRoom.execute; writes are flagged as transactions, and reads get a cancellation signal.
 * Writes use objects built once in the constructor: an insertion adapter and three shared
 * statements, each acquired, bound, run inside a transaction and released. Reads bind a pooled
 * RoomSQLiteQuery, find columns by name, copy rows out and release everything in a finally block.
 * The sync columns link the methods: getPendingSyncPrints selects 'pending' and 'failed' rows,
 * updateSyncStatus rewrites them, and cleanOldSyncedRecords deletes old 'synced' ones.
 */
package com.dratetia.smileprintauto.database;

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
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the device_print table, written by hand in the form Room 2.6 generates (no Room
 * compiler runs in this build). Dates are stored through Converters as epoch milliseconds; every
 * suspend method runs on Room's executors through CoroutinesRoom.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DevicePrintDao_Impl implements DevicePrintDao {
  // Database that every call runs against. Writes open and close their transactions on it, and
  // each read hands it to DBUtil.query.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertPrint call. It supplies the INSERT
  // text and fills the 21 placeholders from one entity.
  private final EntityInsertionAdapter<DevicePrintEntity> __insertionAdapterOfDevicePrintEntity;

  // One Converters instance handles every Date column in both directions: in bind, in all three
  // entity readers, and in the update and delete methods.
  private final Converters __converters = new Converters();

  // Reused UPDATE for the two sync columns. updateSyncStatus acquires it and releases it around
  // each call, so the one statement object is shared between calls rather than rebuilt.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSyncStatus;

  // Reused UPDATE for the four completion columns, acquired and released around each
  // updatePrintStatus call.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePrintStatus;

  // Reused DELETE behind cleanOldSyncedRecords, taking a single cutoff argument.
  private final SharedSQLiteStatement __preparedStmtOfCleanOldSyncedRecords;

  // Only builds the adapter and the statement objects and runs no SQL itself. The SQL strings are
  // fixed here, so renaming a column means changing these strings as well as the queries in the
  // read methods.
  public DevicePrintDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDevicePrintEntity = new EntityInsertionAdapter<DevicePrintEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The order of this column list sets placeholder positions 1 to 21, and bind depends on
        // those positions. Adding or moving a column means changing this list, the bind indexes
        // and the entity constructor calls in the readers together.
        return "INSERT OR REPLACE INTO `device_print` (`print_id`,`device_id`,`print_type`,`print_source`,`job_id`,`fcm_message_id`,`image_path`,`print_method`,`printer_model`,`page_count`,`print_settings`,`print_status`,`error_code`,`error_message`,`metadata`,`sync_status`,`sync_attempts`,`synced_at`,`created_at`,`printed_at`,`completed_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final DevicePrintEntity entity) {
        // Getters that cannot return null are bound directly. Each nullable getter branches to
        // bindNull, so a missing value is stored as SQL NULL.
        statement.bindString(1, entity.getPrintId());
        statement.bindString(2, entity.getDeviceId());
        statement.bindString(3, entity.getPrintType());
        statement.bindString(4, entity.getPrintSource());
        if (entity.getJobId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getJobId());
        }
        if (entity.getFcmMessageId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFcmMessageId());
        }
        statement.bindString(7, entity.getImagePath());
        if (entity.getPrintMethod() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPrintMethod());
        }
        if (entity.getPrinterModel() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPrinterModel());
        }
        // page_count and sync_attempts come from plain ints and are bound as longs, with no null
        // case.
        statement.bindLong(10, entity.getPageCount());
        if (entity.getPrintSettings() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPrintSettings());
        }
        statement.bindString(12, entity.getPrintStatus());
        if (entity.getErrorCode() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getErrorCode());
        }
        if (entity.getErrorMessage() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getErrorMessage());
        }
        if (entity.getMetadata() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getMetadata());
        }
        statement.bindString(16, entity.getSyncStatus());
        statement.bindLong(17, entity.getSyncAttempts());
        // Each Date goes through the shared converter first, and a null result becomes SQL NULL.
        // created_at and printed_at can be written as NULL here, but every reader below throws on
        // such a row, so callers need to set both.
        final Long _tmp_18 = __converters.dateToTimestamp(entity.getSyncedAt());
        if (_tmp_18 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_18);
        }
        final Long _tmp_19 = __converters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_19 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_19);
        }
        final Long _tmp_20 = __converters.dateToTimestamp(entity.getPrintedAt());
        if (_tmp_20 == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmp_20);
        }
        final Long _tmp_21 = __converters.dateToTimestamp(entity.getCompletedAt());
        if (_tmp_21 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_21);
        }
      }
    };
    // Only the two sync columns change here. sync_attempts and the print status fields keep the
    // values they already had.
    this.__preparedStmtOfUpdateSyncStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE device_print SET sync_status = ?, synced_at = ? WHERE print_id = ?";
        return _query;
      }
    };
    // Writes all four completion fields in one statement. Passing null for errorCode or
    // errorMessage therefore clears any earlier value instead of leaving it in place.
    this.__preparedStmtOfUpdatePrintStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE device_print SET print_status = ?, completed_at = ?, error_code = ?, error_message = ? WHERE print_id = ?";
        return _query;
      }
    };
    // The 'synced' literal has to match the sync status text the writers store. A row whose
    // synced_at is NULL never passes the comparison, so it is never deleted.
    this.__preparedStmtOfCleanOldSyncedRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM device_print WHERE sync_status = 'synced' AND synced_at < ?";
        return _query;
      }
    };
  }

  // Inserts one print row. OR REPLACE overwrites a row that has the same print_id.
  @Override
  public Object insertPrint(final DevicePrintEntity print, final Continuation<? super Unit> $completion) {
    // The true argument marks this callable as a transaction for CoroutinesRoom. The explicit
    // begin, success and end calls below make the insert all-or-nothing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped. endTransaction in the finally
        // then rolls the insert back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDevicePrintEntity.insert(print);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The first row with this job id, or null.
  @Override
  public Object getPrintByJobId(final String jobId, final Continuation<? super DevicePrintEntity> $completion) {
    final String _sql = "SELECT * FROM device_print WHERE job_id = ?";
    // acquire(sql, 1) takes a pooled query sized for one argument. It is released in the finally
    // below only after the cursor is closed, and it must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQL NULL equals nothing, so a row with no job_id never matches here, even though the column
    // is nullable.
    _statement.bindString(_argIndex, jobId);
    // Cancelling the calling coroutine fires this signal, which stops a query that is still
    // running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument makes this a plain read with no transaction around it.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DevicePrintEntity>() {
      @Override
      @Nullable
      public DevicePrintEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name rather than by position, so SELECT * still maps
          // correctly if the table's column order differs. A missing column throws before any row
          // is read.
          final int _cursorIndexOfPrintId = CursorUtil.getColumnIndexOrThrow(_cursor, "print_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfPrintType = CursorUtil.getColumnIndexOrThrow(_cursor, "print_type");
          final int _cursorIndexOfPrintSource = CursorUtil.getColumnIndexOrThrow(_cursor, "print_source");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
          final int _cursorIndexOfFcmMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "fcm_message_id");
          final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
          final int _cursorIndexOfPrintMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "print_method");
          final int _cursorIndexOfPrinterModel = CursorUtil.getColumnIndexOrThrow(_cursor, "printer_model");
          final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "page_count");
          final int _cursorIndexOfPrintSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "print_settings");
          final int _cursorIndexOfPrintStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "print_status");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_status");
          final int _cursorIndexOfSyncAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_attempts");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCompletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_at");
          final DevicePrintEntity _result;
          // With no ORDER BY, SQLite decides which matching row comes first. An empty result gives
          // null rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpPrintId;
            _tmpPrintId = _cursor.getString(_cursorIndexOfPrintId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpPrintType;
            _tmpPrintType = _cursor.getString(_cursorIndexOfPrintType);
            final String _tmpPrintSource;
            _tmpPrintSource = _cursor.getString(_cursorIndexOfPrintSource);
            final String _tmpJobId;
            // Each nullable text column is checked with isNull first, so a SQL NULL maps to null
            // explicitly.
            if (_cursor.isNull(_cursorIndexOfJobId)) {
              _tmpJobId = null;
            } else {
              _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            }
            final String _tmpFcmMessageId;
            if (_cursor.isNull(_cursorIndexOfFcmMessageId)) {
              _tmpFcmMessageId = null;
            } else {
              _tmpFcmMessageId = _cursor.getString(_cursorIndexOfFcmMessageId);
            }
            final String _tmpImagePath;
            _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
            final String _tmpPrintMethod;
            if (_cursor.isNull(_cursorIndexOfPrintMethod)) {
              _tmpPrintMethod = null;
            } else {
              _tmpPrintMethod = _cursor.getString(_cursorIndexOfPrintMethod);
            }
            final String _tmpPrinterModel;
            if (_cursor.isNull(_cursorIndexOfPrinterModel)) {
              _tmpPrinterModel = null;
            } else {
              _tmpPrinterModel = _cursor.getString(_cursorIndexOfPrinterModel);
            }
            final int _tmpPageCount;
            // page_count is read with getInt and no null check, because the entity field is a
            // plain int.
            _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
            final String _tmpPrintSettings;
            if (_cursor.isNull(_cursorIndexOfPrintSettings)) {
              _tmpPrintSettings = null;
            } else {
              _tmpPrintSettings = _cursor.getString(_cursorIndexOfPrintSettings);
            }
            final String _tmpPrintStatus;
            _tmpPrintStatus = _cursor.getString(_cursorIndexOfPrintStatus);
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpMetadata;
            if (_cursor.isNull(_cursorIndexOfMetadata)) {
              _tmpMetadata = null;
            } else {
              _tmpMetadata = _cursor.getString(_cursorIndexOfMetadata);
            }
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final int _tmpSyncAttempts;
            _tmpSyncAttempts = _cursor.getInt(_cursorIndexOfSyncAttempts);
            // synced_at may be NULL. The boxed Long is then null, and it is passed to the
            // converter as it is, null included.
            final Date _tmpSyncedAt;
            final Long _tmpSyncedAt_long;
            if (_cursor.isNull(_cursorIndexOfSyncedAt)) {
              _tmpSyncedAt_long = null;
            } else {
              _tmpSyncedAt_long = _cursor.getLong(_cursorIndexOfSyncedAt);
            }
            _tmpSyncedAt = __converters.fromTimestamp(_tmpSyncedAt_long);
            final Date _tmpCreatedAt;
            final Long _tmpCreatedAt_long;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt_long = null;
            } else {
              _tmpCreatedAt_long = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            // created_at must decode to a non-null Date. A NULL column, or a converter result of
            // null, aborts the whole read with IllegalStateException; the row is not skipped.
            final Date _tmpCreatedAt_date = __converters.fromTimestamp(_tmpCreatedAt_long);
            if (_tmpCreatedAt_date == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            } else {
              _tmpCreatedAt = _tmpCreatedAt_date;
            }
            final Date _tmpPrintedAt;
            final Long _tmpPrintedAt_long;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt_long = null;
            } else {
              _tmpPrintedAt_long = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            // printed_at follows the same non-null rule as created_at. completed_at and synced_at
            // do not.
            final Date _tmpPrintedAt_date = __converters.fromTimestamp(_tmpPrintedAt_long);
            if (_tmpPrintedAt_date == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            } else {
              _tmpPrintedAt = _tmpPrintedAt_date;
            }
            final Date _tmpCompletedAt;
            final Long _tmpCompletedAt_long;
            if (_cursor.isNull(_cursorIndexOfCompletedAt)) {
              _tmpCompletedAt_long = null;
            } else {
              _tmpCompletedAt_long = _cursor.getLong(_cursorIndexOfCompletedAt);
            }
            _tmpCompletedAt = __converters.fromTimestamp(_tmpCompletedAt_long);
            // The arguments must follow DevicePrintEntity's constructor order exactly. Swapping
            // two adjacent String arguments would still compile but would put values into the
            // wrong properties.
            _result = new DevicePrintEntity(_tmpPrintId,_tmpDeviceId,_tmpPrintType,_tmpPrintSource,_tmpJobId,_tmpFcmMessageId,_tmpImagePath,_tmpPrintMethod,_tmpPrinterModel,_tmpPageCount,_tmpPrintSettings,_tmpPrintStatus,_tmpErrorCode,_tmpErrorMessage,_tmpMetadata,_tmpSyncStatus,_tmpSyncAttempts,_tmpSyncedAt,_tmpCreatedAt,_tmpPrintedAt,_tmpCompletedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed first, then the query goes back to RoomSQLiteQuery's shared pool.
          // Both steps run even when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Rows not yet synced, written with the entity's lowercase sync status values.
  @Override
  public Object getPendingSyncPrints(final int limit, final Continuation<? super List<DevicePrintEntity>> $completion) {
    // In ascending order SQLite sorts NULL first, so rows with no completed_at come before
    // completed ones. Example: with limit 50 and 60 matching rows, the 50 with the earliest or
    // missing completed_at are returned. A negative limit means no limit in SQLite.
    final String _sql = "SELECT * FROM device_print WHERE sync_status = 'pending' OR sync_status = 'failed' ORDER BY completed_at ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DevicePrintEntity>>() {
      @Override
      public List<DevicePrintEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPrintId = CursorUtil.getColumnIndexOrThrow(_cursor, "print_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfPrintType = CursorUtil.getColumnIndexOrThrow(_cursor, "print_type");
          final int _cursorIndexOfPrintSource = CursorUtil.getColumnIndexOrThrow(_cursor, "print_source");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
          final int _cursorIndexOfFcmMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "fcm_message_id");
          final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
          final int _cursorIndexOfPrintMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "print_method");
          final int _cursorIndexOfPrinterModel = CursorUtil.getColumnIndexOrThrow(_cursor, "printer_model");
          final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "page_count");
          final int _cursorIndexOfPrintSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "print_settings");
          final int _cursorIndexOfPrintStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "print_status");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_status");
          final int _cursorIndexOfSyncAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_attempts");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCompletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_at");
          // The list capacity is preset from the row count. Rows are mapped exactly as in
          // getPrintByJobId, so a NULL created_at or printed_at in any matching row throws, and
          // the whole list is lost.
          final List<DevicePrintEntity> _result = new ArrayList<DevicePrintEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DevicePrintEntity _item;
            final String _tmpPrintId;
            _tmpPrintId = _cursor.getString(_cursorIndexOfPrintId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpPrintType;
            _tmpPrintType = _cursor.getString(_cursorIndexOfPrintType);
            final String _tmpPrintSource;
            _tmpPrintSource = _cursor.getString(_cursorIndexOfPrintSource);
            final String _tmpJobId;
            if (_cursor.isNull(_cursorIndexOfJobId)) {
              _tmpJobId = null;
            } else {
              _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            }
            final String _tmpFcmMessageId;
            if (_cursor.isNull(_cursorIndexOfFcmMessageId)) {
              _tmpFcmMessageId = null;
            } else {
              _tmpFcmMessageId = _cursor.getString(_cursorIndexOfFcmMessageId);
            }
            final String _tmpImagePath;
            _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
            final String _tmpPrintMethod;
            if (_cursor.isNull(_cursorIndexOfPrintMethod)) {
              _tmpPrintMethod = null;
            } else {
              _tmpPrintMethod = _cursor.getString(_cursorIndexOfPrintMethod);
            }
            final String _tmpPrinterModel;
            if (_cursor.isNull(_cursorIndexOfPrinterModel)) {
              _tmpPrinterModel = null;
            } else {
              _tmpPrinterModel = _cursor.getString(_cursorIndexOfPrinterModel);
            }
            final int _tmpPageCount;
            _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
            final String _tmpPrintSettings;
            if (_cursor.isNull(_cursorIndexOfPrintSettings)) {
              _tmpPrintSettings = null;
            } else {
              _tmpPrintSettings = _cursor.getString(_cursorIndexOfPrintSettings);
            }
            final String _tmpPrintStatus;
            _tmpPrintStatus = _cursor.getString(_cursorIndexOfPrintStatus);
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpMetadata;
            if (_cursor.isNull(_cursorIndexOfMetadata)) {
              _tmpMetadata = null;
            } else {
              _tmpMetadata = _cursor.getString(_cursorIndexOfMetadata);
            }
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final int _tmpSyncAttempts;
            _tmpSyncAttempts = _cursor.getInt(_cursorIndexOfSyncAttempts);
            final Date _tmpSyncedAt;
            final Long _tmpSyncedAt_long;
            if (_cursor.isNull(_cursorIndexOfSyncedAt)) {
              _tmpSyncedAt_long = null;
            } else {
              _tmpSyncedAt_long = _cursor.getLong(_cursorIndexOfSyncedAt);
            }
            _tmpSyncedAt = __converters.fromTimestamp(_tmpSyncedAt_long);
            final Date _tmpCreatedAt;
            final Long _tmpCreatedAt_long;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt_long = null;
            } else {
              _tmpCreatedAt_long = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt_date = __converters.fromTimestamp(_tmpCreatedAt_long);
            if (_tmpCreatedAt_date == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            } else {
              _tmpCreatedAt = _tmpCreatedAt_date;
            }
            final Date _tmpPrintedAt;
            final Long _tmpPrintedAt_long;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt_long = null;
            } else {
              _tmpPrintedAt_long = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            final Date _tmpPrintedAt_date = __converters.fromTimestamp(_tmpPrintedAt_long);
            if (_tmpPrintedAt_date == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            } else {
              _tmpPrintedAt = _tmpPrintedAt_date;
            }
            final Date _tmpCompletedAt;
            final Long _tmpCompletedAt_long;
            if (_cursor.isNull(_cursorIndexOfCompletedAt)) {
              _tmpCompletedAt_long = null;
            } else {
              _tmpCompletedAt_long = _cursor.getLong(_cursorIndexOfCompletedAt);
            }
            _tmpCompletedAt = __converters.fromTimestamp(_tmpCompletedAt_long);
            // Each row becomes a new entity. No matching rows gives an empty list, never null.
            _item = new DevicePrintEntity(_tmpPrintId,_tmpDeviceId,_tmpPrintType,_tmpPrintSource,_tmpJobId,_tmpFcmMessageId,_tmpImagePath,_tmpPrintMethod,_tmpPrinterModel,_tmpPageCount,_tmpPrintSettings,_tmpPrintStatus,_tmpErrorCode,_tmpErrorMessage,_tmpMetadata,_tmpSyncStatus,_tmpSyncAttempts,_tmpSyncedAt,_tmpCreatedAt,_tmpPrintedAt,_tmpCompletedAt);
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

  // Binds status, syncedAt and printId to positions 1 to 3, following the order in the UPDATE
  // text. A printId that matches no row changes nothing and raises no error, because the count
  // from executeUpdateDelete is ignored.
  @Override
  public Object updateSyncStatus(final String printId, final String status, final Date syncedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands out the shared statement object. The outer finally returns it even if the
        // update throws, so the next caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSyncStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        // If the converter gives null, synced_at becomes NULL. Such a row, even with status
        // 'synced', is never removed by cleanOldSyncedRecords.
        final Long _tmpArg1 = __converters.dateToTimestamp(syncedAt);
        if (_tmpArg1 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmpArg1);
        }
        _argIndex = 3;
        _stmt.bindString(_argIndex, printId);
        try {
          // The transaction starts only after binding is done. A failure inside it skips
          // setTransactionSuccessful, and the change is rolled back.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSyncStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Binds status, completedAt, errorCode, errorMessage and printId to positions 1 to 5. Example: a
  // row that stored error_code E1 and is later updated with null error fields ends up with NULL in
  // both error columns.
  @Override
  public Object updatePrintStatus(final String printId, final String status, final Date completedAt, final String errorCode, final String errorMessage, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePrintStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        // completed_at sets the sort order in getPendingSyncPrints and getPrintsByType. The Date
        // given here therefore decides where the row appears in those lists.
        final Long _tmpArg1 = __converters.dateToTimestamp(completedAt);
        if (_tmpArg1 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmpArg1);
        }
        _argIndex = 3;
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorCode);
        }
        _argIndex = 4;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 5;
        // printId is bound last because the WHERE placeholder comes after the SET list in the SQL.
        _stmt.bindString(_argIndex, printId);
        try {
          __db.beginTransaction();
          try {
            // The update is rolled back unless setTransactionSuccessful is reached.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdatePrintStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // One PrintStats per print type and print status pair; the aliases are the PrintStats property names.
  @Override
  public Object getPrintStatsByDevice(final String deviceId, final Continuation<? super List<PrintStats>> $completion) {
    // Each group gives one row. Example: a device with 3 rows of type A in status S and 1 row of
    // type A in status F produces two entries, (3, A, S) and (1, A, F). A device with no rows
    // gives an empty list.
    final String _sql = "SELECT COUNT(*) as total, print_type as printType, print_status as printStatus FROM device_print WHERE device_id = ? GROUP BY print_type, print_status";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, deviceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PrintStats>>() {
      @Override
      public List<PrintStats> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // These lookup names must equal the aliases in the SELECT. Renaming an alias on only one
          // side throws here.
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPrintType = CursorUtil.getColumnIndexOrThrow(_cursor, "printType");
          final int _cursorIndexOfPrintStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "printStatus");
          final List<PrintStats> _result = new ArrayList<PrintStats>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PrintStats _item;
            final int _tmpTotal;
            _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
            final String _tmpPrintType;
            _tmpPrintType = _cursor.getString(_cursorIndexOfPrintType);
            final String _tmpPrintStatus;
            _tmpPrintStatus = _cursor.getString(_cursorIndexOfPrintStatus);
            _item = new PrintStats(_tmpTotal,_tmpPrintType,_tmpPrintStatus);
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

  @Override
  public Object getPrintsByType(final String type, final int limit, final Continuation<? super List<DevicePrintEntity>> $completion) {
    // In descending order SQLite puts NULL last. Example: with limit 10, the ten most recently
    // completed rows of the type come first, and rows with no completed_at appear only if fewer
    // than ten rows have a completion time.
    final String _sql = "SELECT * FROM device_print WHERE print_type = ? ORDER BY completed_at DESC LIMIT ?";
    // Two placeholders: type goes to position 1 and limit to position 2, in the order they appear
    // in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, type);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DevicePrintEntity>>() {
      @Override
      public List<DevicePrintEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPrintId = CursorUtil.getColumnIndexOrThrow(_cursor, "print_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfPrintType = CursorUtil.getColumnIndexOrThrow(_cursor, "print_type");
          final int _cursorIndexOfPrintSource = CursorUtil.getColumnIndexOrThrow(_cursor, "print_source");
          final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
          final int _cursorIndexOfFcmMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "fcm_message_id");
          final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
          final int _cursorIndexOfPrintMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "print_method");
          final int _cursorIndexOfPrinterModel = CursorUtil.getColumnIndexOrThrow(_cursor, "printer_model");
          final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "page_count");
          final int _cursorIndexOfPrintSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "print_settings");
          final int _cursorIndexOfPrintStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "print_status");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_status");
          final int _cursorIndexOfSyncAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_attempts");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCompletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_at");
          // Rows are mapped as in the other entity readers, including the throw on a NULL
          // created_at or printed_at.
          final List<DevicePrintEntity> _result = new ArrayList<DevicePrintEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DevicePrintEntity _item;
            final String _tmpPrintId;
            _tmpPrintId = _cursor.getString(_cursorIndexOfPrintId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpPrintType;
            _tmpPrintType = _cursor.getString(_cursorIndexOfPrintType);
            final String _tmpPrintSource;
            _tmpPrintSource = _cursor.getString(_cursorIndexOfPrintSource);
            final String _tmpJobId;
            if (_cursor.isNull(_cursorIndexOfJobId)) {
              _tmpJobId = null;
            } else {
              _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
            }
            final String _tmpFcmMessageId;
            if (_cursor.isNull(_cursorIndexOfFcmMessageId)) {
              _tmpFcmMessageId = null;
            } else {
              _tmpFcmMessageId = _cursor.getString(_cursorIndexOfFcmMessageId);
            }
            final String _tmpImagePath;
            _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
            final String _tmpPrintMethod;
            if (_cursor.isNull(_cursorIndexOfPrintMethod)) {
              _tmpPrintMethod = null;
            } else {
              _tmpPrintMethod = _cursor.getString(_cursorIndexOfPrintMethod);
            }
            final String _tmpPrinterModel;
            if (_cursor.isNull(_cursorIndexOfPrinterModel)) {
              _tmpPrinterModel = null;
            } else {
              _tmpPrinterModel = _cursor.getString(_cursorIndexOfPrinterModel);
            }
            final int _tmpPageCount;
            _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
            final String _tmpPrintSettings;
            if (_cursor.isNull(_cursorIndexOfPrintSettings)) {
              _tmpPrintSettings = null;
            } else {
              _tmpPrintSettings = _cursor.getString(_cursorIndexOfPrintSettings);
            }
            final String _tmpPrintStatus;
            _tmpPrintStatus = _cursor.getString(_cursorIndexOfPrintStatus);
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpMetadata;
            if (_cursor.isNull(_cursorIndexOfMetadata)) {
              _tmpMetadata = null;
            } else {
              _tmpMetadata = _cursor.getString(_cursorIndexOfMetadata);
            }
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final int _tmpSyncAttempts;
            _tmpSyncAttempts = _cursor.getInt(_cursorIndexOfSyncAttempts);
            final Date _tmpSyncedAt;
            final Long _tmpSyncedAt_long;
            if (_cursor.isNull(_cursorIndexOfSyncedAt)) {
              _tmpSyncedAt_long = null;
            } else {
              _tmpSyncedAt_long = _cursor.getLong(_cursorIndexOfSyncedAt);
            }
            _tmpSyncedAt = __converters.fromTimestamp(_tmpSyncedAt_long);
            final Date _tmpCreatedAt;
            final Long _tmpCreatedAt_long;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt_long = null;
            } else {
              _tmpCreatedAt_long = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt_date = __converters.fromTimestamp(_tmpCreatedAt_long);
            if (_tmpCreatedAt_date == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            } else {
              _tmpCreatedAt = _tmpCreatedAt_date;
            }
            final Date _tmpPrintedAt;
            final Long _tmpPrintedAt_long;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt_long = null;
            } else {
              _tmpPrintedAt_long = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            final Date _tmpPrintedAt_date = __converters.fromTimestamp(_tmpPrintedAt_long);
            if (_tmpPrintedAt_date == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            } else {
              _tmpPrintedAt = _tmpPrintedAt_date;
            }
            final Date _tmpCompletedAt;
            final Long _tmpCompletedAt_long;
            if (_cursor.isNull(_cursorIndexOfCompletedAt)) {
              _tmpCompletedAt_long = null;
            } else {
              _tmpCompletedAt_long = _cursor.getLong(_cursorIndexOfCompletedAt);
            }
            _tmpCompletedAt = __converters.fromTimestamp(_tmpCompletedAt_long);
            _item = new DevicePrintEntity(_tmpPrintId,_tmpDeviceId,_tmpPrintType,_tmpPrintSource,_tmpJobId,_tmpFcmMessageId,_tmpImagePath,_tmpPrintMethod,_tmpPrinterModel,_tmpPageCount,_tmpPrintSettings,_tmpPrintStatus,_tmpErrorCode,_tmpErrorMessage,_tmpMetadata,_tmpSyncStatus,_tmpSyncAttempts,_tmpSyncedAt,_tmpCreatedAt,_tmpPrintedAt,_tmpCompletedAt);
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

  @Override
  public Object getPendingCount(final Continuation<? super Integer> $completion) {
    // Counts only 'pending' rows. The 'failed' rows that getPendingSyncPrints also returns are not
    // part of this number.
    final String _sql = "SELECT COUNT(*) FROM device_print WHERE sync_status = 'pending'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the else branch only covers an empty cursor. The
          // value is read at index 0 because the column has no alias.
          if (_cursor.moveToFirst()) {
            final int _tmp;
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

  // Dates go through Converters as epoch milliseconds, so the cutoff compares with synced_at as stored.
  @Override
  public Object cleanOldSyncedRecords(final Date beforeDate, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanOldSyncedRecords.acquire();
        int _argIndex = 1;
        // Example: with cutoff T, a 'synced' row whose synced_at is one millisecond before T is
        // deleted, but a row stamped exactly at T stays, because the test is strictly less than.
        // If the converter gives null, synced_at < NULL is never true and nothing is deleted.
        final Long _tmpArg1 = __converters.dateToTimestamp(beforeDate);
        if (_tmpArg1 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmpArg1);
        }
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows is discarded, so callers cannot tell how many rows were
            // removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the shared statement object even when the delete throws, so later calls can
          // acquire it again.
          __preparedStmtOfCleanOldSyncedRecords.release(_stmt);
        }
      }
    }, $completion);
  }

  // Every converter this DAO uses is built here with a no-argument constructor, so none has
  // to be provided to the database builder.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is returned empty, so no converter instance is requested from outside.
    return Collections.emptyList();
  }
}
