/*
 * Builds and opens the SQLite file behind PointsDatabase. It creates the user_points and
 * point_transactions tables on first open and checks that an existing file still has the expected
 * columns. createOpenHelper wires a RoomOpenHelper delegate into the configured SQLite helper
 * factory, and Room then calls back into createAllTables, onCreate, onValidateSchema and onOpen as
 * the file is created, migrated or opened. onOpen stores the live connection and starts the
 * invalidation tracker, which watches the two table names given in createInvalidationTracker so
 * observers re-query after writes. pointsDao lazily hands out one PointsDao_Impl bound to this
 * database.
 */
package com.dratetia.smileprintauto.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for points_database, written by hand in the form Room 2.6 generates (no Room
 * compiler runs in this build), on the tables and columns that UserPointsEntity and
 * PointTransactionEntity declare.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PointsDatabase_Impl extends PointsDatabase {
  // Written once under the lock in pointsDao and read without it; volatile makes a fully built
  // instance visible to other threads.
  private volatile PointsDao _pointsDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) declares schema version 1. On open, RoomOpenHelper compares the hash stored in
    // room_master_table with the first hash string passed to it below, so that string and the one
    // inserted in createAllTables must stay identical.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and NOT NULL flags here must match the TableInfo built in onValidateSchema,
        // or validation fails right after creation; IF NOT EXISTS lets the statement run against a
        // file that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_points` (`userId` TEXT NOT NULL, `points` INTEGER NOT NULL, `lastUpdatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `point_transactions` (`transactionId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT NOT NULL, `amount` INTEGER NOT NULL, `transactionType` TEXT NOT NULL, `description` TEXT NOT NULL, `relatedId` TEXT, `beforeBalance` INTEGER NOT NULL, `afterBalance` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema hash that RoomOpenHelper reads back on later opens; INSERT OR REPLACE
        // keeps a single row under the same id instead of adding one per call.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8b0ccfea8e352ca40a397a3a8961d725')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used when Room rebuilds the file destructively; RoomOpenHelper runs createAllTables
        // afterwards, and each registered callback is told through onDestructiveMigration once
        // both tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `user_points`");
        db.execSQL("DROP TABLE IF EXISTS `point_transactions`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Called only when the file has just been created, after createAllTables, and forwarded to
        // each registered callback.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored and the invalidation tracker set up on it before any user
        // onOpen callback runs, so the tracker is ready before a callback touches the tables.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Drops Room's FTS sync triggers before a migration; neither table created here is an FTS
        // table, so with this schema there is nothing for it to drop.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Builds the expected TableInfo for each table and compares it with what TableInfo.read
        // finds in the file; the first mismatch returns false with both descriptions, which
        // RoomOpenHelper reports as an error when opening.
        final HashMap<String, TableInfo.Column> _columnsUserPoints = new HashMap<String, TableInfo.Column>(4);
        // Column arguments are name, type, notNull, primary-key position and default; userId has
        // position 1 as the single key column and every other column has 0.
        _columnsUserPoints.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPoints.put("points", new TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPoints.put("lastUpdatedAt", new TableInfo.Column("lastUpdatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPoints.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserPoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserPoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserPoints = new TableInfo("user_points", _columnsUserPoints, _foreignKeysUserPoints, _indicesUserPoints);
        final TableInfo _existingUserPoints = TableInfo.read(db, "user_points");
        // TableInfo equality covers columns, foreign keys and indices, so changing nullability or
        // adding an index without updating these maps fails validation.
        if (!_infoUserPoints.equals(_existingUserPoints)) {
          return new RoomOpenHelper.ValidationResult(false, "user_points(com.dratetia.smileprintauto.database.UserPointsEntity).\n"
                  + " Expected:\n" + _infoUserPoints + "\n"
                  + " Found:\n" + _existingUserPoints);
        }
        final HashMap<String, TableInfo.Column> _columnsPointTransaction = new HashMap<String, TableInfo.Column>(9);
        _columnsPointTransaction.put("transactionId", new TableInfo.Column("transactionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointTransaction.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointTransaction.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointTransaction.put("transactionType", new TableInfo.Column("transactionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointTransaction.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // relatedId is the only nullable column here, matching the column created without NOT NULL
        // in createAllTables.
        _columnsPointTransaction.put("relatedId", new TableInfo.Column("relatedId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointTransaction.put("beforeBalance", new TableInfo.Column("beforeBalance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointTransaction.put("afterBalance", new TableInfo.Column("afterBalance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointTransaction.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPointTransaction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPointTransaction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPointTransaction = new TableInfo("point_transactions", _columnsPointTransaction, _foreignKeysPointTransaction, _indicesPointTransaction);
        final TableInfo _existingPointTransaction = TableInfo.read(db, "point_transactions");
        if (!_infoPointTransaction.equals(_existingPointTransaction)) {
          return new RoomOpenHelper.ValidationResult(false, "point_transactions(com.dratetia.smileprintauto.database.PointTransactionEntity).\n"
                  + " Expected:\n" + _infoPointTransaction + "\n"
                  + " Found:\n" + _existingPointTransaction);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8b0ccfea8e352ca40a397a3a8961d725", "dd87f533b96ef3609d48ebc6b5f09026");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory builds the helper from the builder's configuration; the callback above fires
    // only once the helper's database is first requested.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views; observing
    // queries must list these exact table names to be re-run.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_points","point_transactions");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes share one transaction, so if either throws, endTransaction rolls back and
      // neither table is cleared.
      _db.execSQL("DELETE FROM `user_points`");
      _db.execSQL("DELETE FROM `point_transactions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends; VACUUM cannot run inside a
      // transaction, so it is skipped when this call was nested in an outer transaction that is
      // still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room checks this map against the converters supplied to the builder; the DAO's own list
    // comes from PointsDao_Impl.
    _typeConvertersMap.put(PointsDao.class, PointsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // No auto migrations are declared, so both this set and the list returned by getAutoMigrations
    // are empty.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PointsDao pointsDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second null test
    // under the lock stops two threads from each building a DAO.
    if (_pointsDao != null) {
      return _pointsDao;
    } else {
      synchronized(this) {
        if(_pointsDao == null) {
          _pointsDao = new PointsDao_Impl(this);
        }
        return _pointsDao;
      }
    }
  }
}
