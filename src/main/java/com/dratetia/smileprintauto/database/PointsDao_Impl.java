/*
 * Reads and writes a per-user points balance in user_points and a log of point transactions in
 * point_transactions. The constructor builds reusable insert, update and delete statements on the
 * shared RoomDatabase. Suspend methods hand a Callable to CoroutinesRoom.execute, and the Flow
 * methods use CoroutinesRoom.createFlow, which re-runs the query whenever Room reports a write to
 * the named table. Every Date passes through the Converters field as a Long, and a read whose
 * stored date converts back to null throws. Each write method runs in its own transaction, and no
 * single method writes both tables.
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
 * Room DAO for the user_points and point_transactions tables, written by hand in the form Room 2.6
 * generates (no Room compiler runs in this build). Dates are stored through Converters as epoch
 * milliseconds.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PointsDao_Impl implements PointsDao {
  // The shared database: every statement and query below runs against it, and each write begins
  // and ends its transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UserPointsEntity> __insertionAdapterOfUserPointsEntity;

  private final EntityDeletionOrUpdateAdapter<UserPointsEntity> __updateAdapterOfUserPointsEntity;

  private final EntityInsertionAdapter<PointTransactionEntity> __insertionAdapterOfPointTransactionEntity;

  // One instance serves every Date bound or read in this class, in both directions.
  private final Converters __converters = new Converters();

  // A shared statement is compiled once and lent out through acquire and release; while one caller
  // holds it, another caller gets a freshly compiled copy.
  private final SharedSQLiteStatement __preparedStmtOfClearTransactions;

  private final SharedSQLiteStatement __preparedStmtOfClearUserPoints;

  public PointsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserPointsEntity = new EntityInsertionAdapter<UserPointsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholders follow the column list here, so bind below must fill indices 1 to 4 in the
        // same order: userId, points, lastUpdatedAt, createdAt.
        return "INSERT OR ABORT INTO `user_points` (`userId`,`points`,`lastUpdatedAt`,`createdAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final UserPointsEntity entity) {
        // bindString and bindLong take values that must not be null; only the two dates have a
        // NULL branch.
        statement.bindString(1, entity.getUserId());
        statement.bindLong(2, entity.getPoints());
        // If the converter returns null, NULL is bound; the read methods throw when a stored date
        // converts back to null, so such a row cannot be loaded.
        final Long _tmp_3 = __converters.dateToTimestamp(entity.getLastUpdatedAt());
        if (_tmp_3 == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp_3);
        }
        final Long _tmp_4 = __converters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_4 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_4);
        }
      }
    };
    this.__updateAdapterOfUserPointsEntity = new EntityDeletionOrUpdateAdapter<UserPointsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Parameter 5 repeats userId for the WHERE clause, so the row is found by the entity's own
        // userId and that value is written back unchanged. An entity whose userId has no row
        // matches nothing and changes nothing.
        return "UPDATE OR ABORT `user_points` SET `userId` = ?,`points` = ?,`lastUpdatedAt` = ?,`createdAt` = ? WHERE `userId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final UserPointsEntity entity) {
        statement.bindString(1, entity.getUserId());
        statement.bindLong(2, entity.getPoints());
        final Long _tmp_3 = __converters.dateToTimestamp(entity.getLastUpdatedAt());
        if (_tmp_3 == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp_3);
        }
        final Long _tmp_4 = __converters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_4 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_4);
        }
        statement.bindString(5, entity.getUserId());
      }
    };
    this.__insertionAdapterOfPointTransactionEntity = new EntityInsertionAdapter<PointTransactionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a transactionId of 0 into NULL, so SQLite supplies the new id; any
        // other id is inserted as given. For example, an entity built with id 0 is stored under a
        // new id, while one with id 5 is stored as 5, and under OR ABORT that fails if 5 is
        // already used.
        return "INSERT OR ABORT INTO `point_transactions` (`transactionId`,`userId`,`amount`,`transactionType`,`description`,`relatedId`,`beforeBalance`,`afterBalance`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PointTransactionEntity entity) {
        // Parameter 1 is the raw id; the SQL above decides whether 0 becomes a generated id.
        statement.bindLong(1, entity.getTransactionId());
        statement.bindString(2, entity.getUserId());
        statement.bindLong(3, entity.getAmount());
        statement.bindString(4, entity.getTransactionType());
        statement.bindString(5, entity.getDescription());
        // relatedId is the only text field here with a NULL branch; userId, transactionType and
        // description go through bindString and must be non-null.
        if (entity.getRelatedId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRelatedId());
        }
        statement.bindLong(7, entity.getBeforeBalance());
        statement.bindLong(8, entity.getAfterBalance());
        // Same date rule as for user_points: a date that converts to null binds NULL, and the
        // readers below throw on it.
        final Long _tmp_9 = __converters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_9 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_9);
        }
      }
    };
    this.__preparedStmtOfClearTransactions = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM point_transactions";
        return _query;
      }
    };
    this.__preparedStmtOfClearUserPoints = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM user_points";
        return _query;
      }
    };
  }

  @Override
  public Object getUserPoints(final String userId, final Continuation<? super UserPointsEntity> $completion) {
    final String _sql = "SELECT * FROM user_points WHERE userId = ?";
    // acquire takes a pooled query sized for one argument. It must be released exactly once, which
    // the finally block inside call does after the single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    // Lets a cancelled coroutine interrupt the SQLite query while it is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: the read runs without a surrounding transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<UserPointsEntity>() {
      @Override
      @Nullable
      public UserPointsEntity call() throws Exception {
        // The cursor's column indices are looked up by name once, before any row is read, so the
        // query's column order does not matter.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
          final int _cursorIndexOfLastUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdatedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final UserPointsEntity _result;
          // No row gives null rather than an exception, so callers must handle a user who has no
          // balance row yet.
          if (_cursor.moveToFirst()) {
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final int _tmpPoints;
            // getInt reads points; a stored value outside int range would be truncated.
            _tmpPoints = _cursor.getInt(_cursorIndexOfPoints);
            final Date _tmpLastUpdatedAt;
            final Long _tmpLastUpdatedAt_long;
            if (_cursor.isNull(_cursorIndexOfLastUpdatedAt)) {
              _tmpLastUpdatedAt_long = null;
            } else {
              _tmpLastUpdatedAt_long = _cursor.getLong(_cursorIndexOfLastUpdatedAt);
            }
            final Date _tmpLastUpdatedAt_date = __converters.fromTimestamp(_tmpLastUpdatedAt_long);
            if (_tmpLastUpdatedAt_date == null) {
              // A stored date that converts to null makes the whole read fail instead of returning
              // a partly filled entity.
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            } else {
              _tmpLastUpdatedAt = _tmpLastUpdatedAt_date;
            }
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
            _result = new UserPointsEntity(_tmpUserId,_tmpPoints,_tmpLastUpdatedAt,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This one-shot query never runs again, so it goes back to the pool here, after the
          // cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits null while the user has no row.
  @Override
  public Flow<UserPointsEntity> getUserPointsFlow(final String userId) {
    final String _sql = "SELECT * FROM user_points WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    // The flow runs this Callable again after each write to user_points. The bound statement is
    // therefore reused across runs and released only in finalize, not at the end of each run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"user_points"}, new Callable<UserPointsEntity>() {
      @Override
      @Nullable
      public UserPointsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
          final int _cursorIndexOfLastUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdatedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final UserPointsEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final int _tmpPoints;
            _tmpPoints = _cursor.getInt(_cursorIndexOfPoints);
            final Date _tmpLastUpdatedAt;
            final Long _tmpLastUpdatedAt_long;
            if (_cursor.isNull(_cursorIndexOfLastUpdatedAt)) {
              _tmpLastUpdatedAt_long = null;
            } else {
              _tmpLastUpdatedAt_long = _cursor.getLong(_cursorIndexOfLastUpdatedAt);
            }
            final Date _tmpLastUpdatedAt_date = __converters.fromTimestamp(_tmpLastUpdatedAt_long);
            if (_tmpLastUpdatedAt_date == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            } else {
              _tmpLastUpdatedAt = _tmpLastUpdatedAt_date;
            }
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
            _result = new UserPointsEntity(_tmpUserId,_tmpPoints,_tmpLastUpdatedAt,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays bound for the next emission.
          _cursor.close();
        }
      }
      
      @Override
      protected void finalize() {
        // Runs when the Callable is garbage-collected after the flow is gone, and returns the
        // shared statement to the pool.
        _statement.release();
      }
    });
  }

  // A plain insert: a second row for the same userId fails instead of replacing the balance.
  @Override
  public Object insertUserPoints(final UserPointsEntity userPoints, final Continuation<? super Unit> $completion) {
    // true makes CoroutinesRoom run the work on the database's transaction executor, so writes do
    // not run side by side with each other.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // insert back and the exception reaches the awaiting coroutine.
        __db.beginTransaction();
        try {
          __insertionAdapterOfUserPointsEntity.insert(userPoints);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateUserPoints(final UserPointsEntity userPoints, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of changed rows, but that count is dropped, so an update for
          // a userId with no row finishes without error.
          __updateAdapterOfUserPointsEntity.handle(userPoints);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTransaction(final PointTransactionEntity transaction, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the rowid of the new row, which is the generated id when the entity's id was
          // 0; a failed insert throws instead of returning -1.
          final Long _result = __insertionAdapterOfPointTransactionEntity.insertAndReturnId(transaction);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getTransactions(final String userId, final int limit, final Continuation<? super List<PointTransactionEntity>> $completion) {
    // Newest first by the stored createdAt number, then cut to limit rows. A limit of 0 gives an
    // empty list, and a negative limit places no upper bound on the count in SQLite.
    final String _sql = "SELECT * FROM point_transactions WHERE userId = ? ORDER BY createdAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    _argIndex = 2;
    // limit is widened to a long for binding; any int value is passed through unchanged.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PointTransactionEntity>>() {
      @Override
      public List<PointTransactionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionType");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRelatedId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedId");
          final int _cursorIndexOfBeforeBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "beforeBalance");
          final int _cursorIndexOfAfterBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "afterBalance");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // getCount sizes the list up front; this is the number of rows the query returned, so
          // the list never has to grow.
          final List<PointTransactionEntity> _result = new ArrayList<PointTransactionEntity>(_cursor.getCount());
          // One entity per row, kept in query order, newest first.
          while (_cursor.moveToNext()) {
            final PointTransactionEntity _item;
            final long _tmpTransactionId;
            _tmpTransactionId = _cursor.getLong(_cursorIndexOfTransactionId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            final String _tmpTransactionType;
            _tmpTransactionType = _cursor.getString(_cursorIndexOfTransactionType);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpRelatedId;
            // relatedId is read through isNull, so a NULL stays null. The other non-date columns
            // are read directly, and in an Android SQLite cursor NULL reads as 0 from getInt or
            // getLong and as null from getString.
            if (_cursor.isNull(_cursorIndexOfRelatedId)) {
              _tmpRelatedId = null;
            } else {
              _tmpRelatedId = _cursor.getString(_cursorIndexOfRelatedId);
            }
            final int _tmpBeforeBalance;
            _tmpBeforeBalance = _cursor.getInt(_cursorIndexOfBeforeBalance);
            final int _tmpAfterBalance;
            _tmpAfterBalance = _cursor.getInt(_cursorIndexOfAfterBalance);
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
            // Argument order must match the PointTransactionEntity constructor: id, user, amount,
            // type, description, relatedId, before and after balance, then the date.
            _item = new PointTransactionEntity(_tmpTransactionId,_tmpUserId,_tmpAmount,_tmpTransactionType,_tmpDescription,_tmpRelatedId,_tmpBeforeBalance,_tmpAfterBalance,_tmpCreatedAt);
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
  public Flow<List<PointTransactionEntity>> getTransactionsFlow(final String userId, final int limit) {
    final String _sql = "SELECT * FROM point_transactions WHERE userId = ? ORDER BY createdAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // Watches only point_transactions, so inserts or clears there re-run the query and emit a
    // fresh list; writes to user_points do not trigger it.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"point_transactions"}, new Callable<List<PointTransactionEntity>>() {
      @Override
      public List<PointTransactionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionType");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRelatedId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedId");
          final int _cursorIndexOfBeforeBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "beforeBalance");
          final int _cursorIndexOfAfterBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "afterBalance");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<PointTransactionEntity> _result = new ArrayList<PointTransactionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PointTransactionEntity _item;
            final long _tmpTransactionId;
            _tmpTransactionId = _cursor.getLong(_cursorIndexOfTransactionId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            final String _tmpTransactionType;
            _tmpTransactionType = _cursor.getString(_cursorIndexOfTransactionType);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpRelatedId;
            if (_cursor.isNull(_cursorIndexOfRelatedId)) {
              _tmpRelatedId = null;
            } else {
              _tmpRelatedId = _cursor.getString(_cursorIndexOfRelatedId);
            }
            final int _tmpBeforeBalance;
            _tmpBeforeBalance = _cursor.getInt(_cursorIndexOfBeforeBalance);
            final int _tmpAfterBalance;
            _tmpAfterBalance = _cursor.getInt(_cursorIndexOfAfterBalance);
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
            _item = new PointTransactionEntity(_tmpTransactionId,_tmpUserId,_tmpAmount,_tmpTransactionType,_tmpDescription,_tmpRelatedId,_tmpBeforeBalance,_tmpAfterBalance,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As with getUserPointsFlow, only the cursor closes per run; the statement lives until
          // finalize below.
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
  public Object getTransactionsByDateRange(final String userId, final Date startDate, final Date endDate, final Continuation<? super List<PointTransactionEntity>> $completion) {
    // BETWEEN includes both ends: with a start of 1000 and an end of 2000, rows stored at exactly
    // 1000 and at 2000 are both returned. A start later than the end matches nothing.
    final String _sql = "SELECT * FROM point_transactions WHERE userId = ? AND createdAt BETWEEN ? AND ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    _argIndex = 2;
    // Both bounds go through the same converter as stored dates, so they compare in the same
    // units. A bound that converts to null makes the comparison NULL, and no row is returned.
    final Long _tmpArg1 = __converters.dateToTimestamp(startDate);
    if (_tmpArg1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmpArg1);
    }
    _argIndex = 3;
    final Long _tmpArg2 = __converters.dateToTimestamp(endDate);
    if (_tmpArg2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmpArg2);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PointTransactionEntity>>() {
      @Override
      public List<PointTransactionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionType");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRelatedId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedId");
          final int _cursorIndexOfBeforeBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "beforeBalance");
          final int _cursorIndexOfAfterBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "afterBalance");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<PointTransactionEntity> _result = new ArrayList<PointTransactionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PointTransactionEntity _item;
            final long _tmpTransactionId;
            _tmpTransactionId = _cursor.getLong(_cursorIndexOfTransactionId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            final String _tmpTransactionType;
            _tmpTransactionType = _cursor.getString(_cursorIndexOfTransactionType);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpRelatedId;
            if (_cursor.isNull(_cursorIndexOfRelatedId)) {
              _tmpRelatedId = null;
            } else {
              _tmpRelatedId = _cursor.getString(_cursorIndexOfRelatedId);
            }
            final int _tmpBeforeBalance;
            _tmpBeforeBalance = _cursor.getInt(_cursorIndexOfBeforeBalance);
            final int _tmpAfterBalance;
            _tmpAfterBalance = _cursor.getInt(_cursorIndexOfAfterBalance);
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
            _item = new PointTransactionEntity(_tmpTransactionId,_tmpUserId,_tmpAmount,_tmpTransactionType,_tmpDescription,_tmpRelatedId,_tmpBeforeBalance,_tmpAfterBalance,_tmpCreatedAt);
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

  // SUM over no rows is NULL, which comes back as null rather than 0.
  @Override
  public Object getTotalByType(final String userId, final String type, final Continuation<? super Integer> $completion) {
    // Amounts are summed as stored, so negative amounts of the same type lower the total; getInt
    // then truncates a sum that falls outside int range.
    final String _sql = "SELECT SUM(amount) FROM point_transactions WHERE userId = ? AND transactionType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    _argIndex = 2;
    _statement.bindString(_argIndex, type);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // A SUM with no GROUP BY always yields one row, so the else branch covers only an empty
          // cursor.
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

  @Override
  public Object getTransactionByRelatedId(final String userId, final String relatedId, final Continuation<? super PointTransactionEntity> $completion) {
    // LIMIT 1 has no ORDER BY, so when several rows share this relatedId, SQLite decides which one
    // comes back. Rows whose relatedId is NULL never match the equality test.
    final String _sql = "SELECT * FROM point_transactions WHERE userId = ? AND relatedId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    _argIndex = 2;
    // relatedId is bound with bindString, so it must be non-null here, even though the column
    // itself may hold NULL.
    _statement.bindString(_argIndex, relatedId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PointTransactionEntity>() {
      @Override
      @Nullable
      public PointTransactionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionType");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRelatedId = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedId");
          final int _cursorIndexOfBeforeBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "beforeBalance");
          final int _cursorIndexOfAfterBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "afterBalance");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final PointTransactionEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpTransactionId;
            _tmpTransactionId = _cursor.getLong(_cursorIndexOfTransactionId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final int _tmpAmount;
            _tmpAmount = _cursor.getInt(_cursorIndexOfAmount);
            final String _tmpTransactionType;
            _tmpTransactionType = _cursor.getString(_cursorIndexOfTransactionType);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpRelatedId;
            if (_cursor.isNull(_cursorIndexOfRelatedId)) {
              _tmpRelatedId = null;
            } else {
              _tmpRelatedId = _cursor.getString(_cursorIndexOfRelatedId);
            }
            final int _tmpBeforeBalance;
            _tmpBeforeBalance = _cursor.getInt(_cursorIndexOfBeforeBalance);
            final int _tmpAfterBalance;
            _tmpAfterBalance = _cursor.getInt(_cursorIndexOfAfterBalance);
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
            _result = new PointTransactionEntity(_tmpTransactionId,_tmpUserId,_tmpAmount,_tmpTransactionType,_tmpDescription,_tmpRelatedId,_tmpBeforeBalance,_tmpAfterBalance,_tmpCreatedAt);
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
  public Object clearTransactions(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired outside the transaction and released in the outer finally, so
        // it goes back to the pool even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearTransactions.acquire();
        try {
          __db.beginTransaction();
          try {
            // Deletes every transaction for all users, not just one user's history.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearTransactions.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearUserPoints(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Empties user_points for every user and leaves point_transactions as it is; a full reset
        // also needs clearTransactions.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearUserPoints.acquire();
        try {
          __db.beginTransaction();
          try {
            // Same acquire, transaction and release order as clearTransactions; the count of
            // deleted rows is not returned.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearUserPoints.release(_stmt);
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
