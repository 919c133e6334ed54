/*
 * Opens and checks the SQLite file that holds the single device_print table, and hands out the DAO
 * that works on it. createOpenHelper wraps a delegate in RoomOpenHelper. The delegate creates the
 * table and the master row on a fresh file, drops the table on a destructive migration, and checks
 * on open that the live columns match the expected set. On open it also stores the handle and
 * starts invalidation tracking. createInvalidationTracker names device_print as the only observed
 * table, so flows over it re-run after writes, and devicePrintDao builds its DAO on the first call
 * and then shares it.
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
 * Room database for device_print_database, written by hand in the form Room 2.6 generates (no Room
 * compiler runs in this build), on the table and columns that DevicePrintEntity declares.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DevicePrintDatabase_Impl extends DevicePrintDatabase {
  // Set once by devicePrintDao and reused after that; volatile, so a thread that reads it as
  // non-null also sees a fully constructed DAO.
  private volatile DevicePrintDao _devicePrintDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 goes to the delegate, and RoomOpenHelper compares it with the file's stored
    // version to choose between create, migrate or destructive reset. RoomOpenHelper also checks
    // the stored identity hash against the first hash passed below, and accepts the second one as
    // a legacy match.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Nullability here must agree with onValidateSchema below: each column that is NOT NULL
        // here is marked notNull true there, and print_id is primary-key position 1 in both. If
        // the two disagree, the file created here fails validation the next time it opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_print` (`print_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `print_type` TEXT NOT NULL, `print_source` TEXT NOT NULL, `job_id` TEXT, `fcm_message_id` TEXT, `image_path` TEXT NOT NULL, `print_method` TEXT, `printer_model` TEXT, `page_count` INTEGER NOT NULL, `print_settings` TEXT, `print_status` TEXT NOT NULL, `error_code` TEXT, `error_message` TEXT, `metadata` TEXT, `sync_status` TEXT NOT NULL, `sync_attempts` INTEGER NOT NULL, `synced_at` INTEGER, `created_at` INTEGER NOT NULL, `printed_at` INTEGER NOT NULL, `completed_at` INTEGER, PRIMARY KEY(`print_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the same identity hash that is handed to RoomOpenHelper; if this string and that
        // argument ever differ, the next open rejects the file as having a changed schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e758724a38d62b0182f66cc70d72548b')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Reached only when a destructive migration is allowed; each registered callback's
        // onDestructiveMigration then runs with the same handle.
        db.execSQL("DROP TABLE IF EXISTS `device_print`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The handle is stored and invalidation tracking is started before user callbacks run, so
        // a callback that queries through the database finds it open and tracked.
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
        // Drops Room's FTS content-sync triggers before a migration runs; when no such triggers
        // exist, this step changes nothing.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected shape of device_print: 21 columns, print_id at primary-key position 1 and all
        // others at 0, no default values, and empty foreign-key and index sets.
        final HashMap<String, TableInfo.Column> _columnsDevicePrint = new HashMap<String, TableInfo.Column>(21);
        _columnsDevicePrint.put("print_id", new TableInfo.Column("print_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("print_type", new TableInfo.Column("print_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("print_source", new TableInfo.Column("print_source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("job_id", new TableInfo.Column("job_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("fcm_message_id", new TableInfo.Column("fcm_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("image_path", new TableInfo.Column("image_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("print_method", new TableInfo.Column("print_method", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("printer_model", new TableInfo.Column("printer_model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("page_count", new TableInfo.Column("page_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("print_settings", new TableInfo.Column("print_settings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("print_status", new TableInfo.Column("print_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("error_code", new TableInfo.Column("error_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("error_message", new TableInfo.Column("error_message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("metadata", new TableInfo.Column("metadata", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("sync_status", new TableInfo.Column("sync_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("sync_attempts", new TableInfo.Column("sync_attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("synced_at", new TableInfo.Column("synced_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("printed_at", new TableInfo.Column("printed_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevicePrint.put("completed_at", new TableInfo.Column("completed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevicePrint = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevicePrint = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevicePrint = new TableInfo("device_print", _columnsDevicePrint, _foreignKeysDevicePrint, _indicesDevicePrint);
        // TableInfo.read inspects the live table, and equals compares columns, foreign keys and
        // indices. A missing column, a changed type or a flipped NOT NULL therefore yields a
        // failed result that carries both descriptions.
        final TableInfo _existingDevicePrint = TableInfo.read(db, "device_print");
        if (!_infoDevicePrint.equals(_existingDevicePrint)) {
          return new RoomOpenHelper.ValidationResult(false, "device_print(com.dratetia.smileprintauto.database.DevicePrintEntity).\n"
                  + " Expected:\n" + _infoDevicePrint + "\n"
                  + " Found:\n" + _existingDevicePrint);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e758724a38d62b0182f66cc70d72548b", "d17ef7f62714537e1114bf7ca56e1cfc");
    // File name and open factory come from the builder's configuration; a null name gives an
    // in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only device_print is tracked; there are no shadow tables or views to map to it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_print");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `device_print`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint moves it into the main file, and VACUUM
      // then shrinks the file. VACUUM is skipped while an outer transaction is still open, because
      // SQLite refuses to VACUUM inside a transaction.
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
    // Required converters are gathered per DAO class; the device print DAO reports its own list.
    _typeConvertersMap.put(DevicePrintDao.class, DevicePrintDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The version-1 schema has no auto-migration specs, and getAutoMigrations below returns an
    // empty list to match.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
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
  public DevicePrintDao devicePrintDao() {
    // Double-checked locking: the unlocked read serves later calls cheaply, and the second check
    // under the lock stops two racing first calls from building two DAOs.
    if (_devicePrintDao != null) {
      return _devicePrintDao;
    } else {
      synchronized(this) {
        if(_devicePrintDao == null) {
          _devicePrintDao = new DevicePrintDao_Impl(this);
        }
        return _devicePrintDao;
      }
    }
  }
}
