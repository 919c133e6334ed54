/*
 * Defines and checks a five-table SQLite schema for Room and hands out one data-access object per
 * table group. createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and
 * validates the tables; the helper decides which of these hooks run based on the on-disk state and
 * the schema version 2. Every connection opened through onOpen turns on foreign-key enforcement,
 * which the cascade and set-null rules in the table definitions depend on. The DAO accessors share
 * this database instance and create each DAO lazily under double-checked locking. clearAllTables
 * empties every table in one transaction and then compacts the file.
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

import com.dratetia.smileprintauto.database.dao.ExtractedFrameDao;
import com.dratetia.smileprintauto.database.dao.ExtractedFrameDao_Impl;
import com.dratetia.smileprintauto.database.dao.PromptTemplateDao;
import com.dratetia.smileprintauto.database.dao.PromptTemplateDao_Impl;
import com.dratetia.smileprintauto.database.dao.VideoAnalysisDao;
import com.dratetia.smileprintauto.database.dao.VideoAnalysisDao_Impl;
import com.dratetia.smileprintauto.database.dao.VideoAnalysisHistoryDao;
import com.dratetia.smileprintauto.database.dao.VideoAnalysisHistoryDao_Impl;
import com.dratetia.smileprintauto.database.dao.VideoInfoDao;
import com.dratetia.smileprintauto.database.dao.VideoInfoDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The five DAO fields below are volatile so that a DAO fully built inside the synchronized block
 * is visible to threads that read the field without taking the lock.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Lazily created by videoInfoDao(); null until the first call, then the same instance for the
  // life of this database.
  private volatile VideoInfoDao _videoInfoDao;

  // Lazily created by promptTemplateDao(); stays null until first requested.
  private volatile PromptTemplateDao _promptTemplateDao;

  // Lazily created by videoAnalysisDao(); stays null until first requested.
  private volatile VideoAnalysisDao _videoAnalysisDao;

  // Lazily created by videoAnalysisHistoryDao(); stays null until first requested.
  private volatile VideoAnalysisHistoryDao _videoAnalysisHistoryDao;

  // Lazily created by extractedFrameDao(); stays null until first requested.
  private volatile ExtractedFrameDao _extractedFrameDao;

  // Room calls this once while initialising the database. The returned helper opens the file
  // lazily, and on first open the RoomOpenHelper callback runs the delegate hooks defined here.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 2 passed to the delegate is the schema version. The first string after the delegate is
    // this schema's identity hash, which RoomOpenHelper compares with the value stored in
    // room_master_table. The second is a legacy hash it also accepts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      // Runs when the helper finds no existing database, or after dropAllTables during a
      // destructive migration. IF NOT EXISTS lets a partial earlier run be repeated without
      // errors.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // video_info is the parent for video_analysis and extracted_frames. AUTOINCREMENT keeps
        // SQLite from reusing a deleted video_id, so child rows never point at a recycled id.
        // Boolean-like flags such as is_deleted are stored as NOT NULL INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `video_info` (`video_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT NOT NULL, `file_path` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_hash` TEXT, `file_size` INTEGER, `duration_ms` INTEGER, `width` INTEGER, `height` INTEGER, `fps` REAL, `tags` TEXT, `description` TEXT, `thumbnail_path` TEXT, `is_deleted` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_video_device` ON `video_info` (`device_id`, `created_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_video_hash` ON `video_info` (`file_hash`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_video_tags` ON `video_info` (`tags`)");
        // Unique on file_path, so a second row with the same path fails the insert unless the
        // DAO's conflict strategy says otherwise.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_video_path` ON `video_info` (`file_path`)");
        // prompt_template is referenced by the coaching_prompt_id columns of video_analysis and
        // video_analysis_history.
        db.execSQL("CREATE TABLE IF NOT EXISTS `prompt_template` (`prompt_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT NOT NULL, `prompt_type` TEXT NOT NULL, `prompt_name` TEXT NOT NULL, `version` TEXT NOT NULL, `content` TEXT NOT NULL, `is_active` INTEGER NOT NULL, `usage_count` INTEGER NOT NULL, `success_count` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_prompt_type` ON `prompt_template` (`prompt_type`, `is_active`, `version`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_prompt_device` ON `prompt_template` (`device_id`, `prompt_type`)");
        // At most one template may exist per (prompt_type, version) pair. Inserting type T at
        // version V twice violates this index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_prompt_type_version` ON `prompt_template` (`prompt_type`, `version`)");
        // Deleting a video_info row cascades here and removes its analyses. Deleting a
        // prompt_template row leaves analyses in place but nulls their coaching_prompt_id, which
        // is why that column is nullable. Neither rule fires unless foreign_keys is on, which
        // onOpen arranges.
        db.execSQL("CREATE TABLE IF NOT EXISTS `video_analysis` (`analysis_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `video_id` INTEGER NOT NULL, `playback_position_ms` INTEGER NOT NULL, `frame_number` INTEGER NOT NULL, `frame_hash` TEXT, `extraction_mode` TEXT NOT NULL, `movenet_result` TEXT, `movenet_confidence` REAL, `movenet_model_version` TEXT, `coaching_content` TEXT, `coaching_prompt_id` INTEGER, `guide_image_path` TEXT, `guide_drawing_data` TEXT, `is_manually_edited` INTEGER NOT NULL, `analysis_duration_ms` INTEGER, `current_version` INTEGER NOT NULL, `status` TEXT NOT NULL, `error_message` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, FOREIGN KEY(`video_id`) REFERENCES `video_info`(`video_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`coaching_prompt_id`) REFERENCES `prompt_template`(`prompt_id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_analysis_video` ON `video_analysis` (`video_id`, `playback_position_ms`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_analysis_frame` ON `video_analysis` (`video_id`, `frame_number`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_analysis_hash` ON `video_analysis` (`frame_hash`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_analysis_status` ON `video_analysis` (`status`, `created_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_analysis_prompt` ON `video_analysis` (`coaching_prompt_id`)");
        // History rows cascade from video_analysis. Deleting a video therefore removes its
        // analyses and, through them, every history row as well: a two-level cascade.
        db.execSQL("CREATE TABLE IF NOT EXISTS `video_analysis_history` (`history_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `analysis_id` INTEGER NOT NULL, `version_number` INTEGER NOT NULL, `movenet_result` TEXT, `coaching_content` TEXT, `guide_image_path` TEXT, `guide_drawing_data` TEXT, `is_manually_edited` INTEGER NOT NULL, `change_reason` TEXT, `changed_by` TEXT, `coaching_prompt_id` INTEGER, `created_at` INTEGER NOT NULL, FOREIGN KEY(`analysis_id`) REFERENCES `video_analysis`(`analysis_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`coaching_prompt_id`) REFERENCES `prompt_template`(`prompt_id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // Unique on (analysis_id, version_number): each analysis can record a given version number
        // only once.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_history_analysis` ON `video_analysis_history` (`analysis_id`, `version_number`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_history_created` ON `video_analysis_history` (`created_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_history_prompt` ON `video_analysis_history` (`coaching_prompt_id`)");
        // Frames also cascade from video_info, so removing a video removes its frames. Unlike
        // video_analysis, this table has no link to prompt_template.
        db.execSQL("CREATE TABLE IF NOT EXISTS `extracted_frames` (`frame_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `video_id` INTEGER NOT NULL, `frame_path` TEXT NOT NULL, `timestamp_ms` INTEGER NOT NULL, `frame_number` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `movenet_result` TEXT, `movenet_confidence` REAL, `gemini_coaching` TEXT, `guide_image_path` TEXT, `is_analyzed` INTEGER NOT NULL, `has_coaching` INTEGER NOT NULL, `has_guide` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, FOREIGN KEY(`video_id`) REFERENCES `video_info`(`video_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_frame_video` ON `extracted_frames` (`video_id`, `frame_number`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_frame_timestamp` ON `extracted_frames` (`video_id`, `timestamp_ms`)");
        // Room's bookkeeping table holds the identity hash for the open-time check. It is created
        // here but never dropped by dropAllTables.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the single row on re-creation instead of failing on a
        // duplicate key.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2135decd8ad04b6d38bde847e9794ed4')");
      }

      // Called during a destructive migration, just before createAllTables rebuilds the schema.
      // All user data in these five tables is lost.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Tables are dropped parent-first in declaration order. IF EXISTS keeps a missing table
        // from aborting the sequence.
        db.execSQL("DROP TABLE IF EXISTS `video_info`");
        db.execSQL("DROP TABLE IF EXISTS `prompt_template`");
        db.execSQL("DROP TABLE IF EXISTS `video_analysis`");
        db.execSQL("DROP TABLE IF EXISTS `video_analysis_history`");
        db.execSQL("DROP TABLE IF EXISTS `extracted_frames`");
        // After the drop, each registered callback gets onDestructiveMigration. The list is read
        // once into a local so a concurrent reassignment cannot change it mid-loop.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs only after the tables are first created, not on later opens. It forwards to user
      // callbacks and does no SQL of its own.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after any creation or migration and after validation has passed.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the opened connection on the base class so its transaction and query methods have
        // a database to work on.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the change-tracking state on this connection before user callbacks run, so
        // queries made in onOpen callbacks are already observed.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before migrations. It removes Room's FTS content-sync triggers so that migration
      // steps do not fire them.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is needed after a migration because this schema declares no FTS tables whose
      // triggers would need restoring.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected description of each table, reads the actual one from the database and
      // compares them, one table at a time. It returns a failing result on the first mismatch, so
      // a broken video_info hides any problems in later tables. Only when all five tables match
      // does it report success.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each Column takes name, affinity, NOT NULL flag, primary-key position (1 for the key, 0
        // otherwise), default value and origin. For example, video_id is INTEGER, NOT NULL and key
        // position 1.
        final HashMap<String, TableInfo.Column> _columnsVideoInfo = new HashMap<String, TableInfo.Column>(16);
        _columnsVideoInfo.put("video_id", new TableInfo.Column("video_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // file_hash has the NOT NULL flag false, matching its nullable declaration in
        // createAllTables. Changing either side alone makes validation fail.
        _columnsVideoInfo.put("file_hash", new TableInfo.Column("file_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("file_size", new TableInfo.Column("file_size", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("width", new TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("height", new TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("fps", new TableInfo.Column("fps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("thumbnail_path", new TableInfo.Column("thumbnail_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoInfo.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // video_info references no other table, so its foreign-key set stays empty. Validation
        // then requires the on-disk table to have no foreign keys at all.
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoInfo = new HashSet<TableInfo.Index>(4);
        // Each Index takes name, unique flag, column list and per-column sort order. The columns
        // must appear in the same order as in the CREATE INDEX statement.
        _indicesVideoInfo.add(new TableInfo.Index("idx_video_device", false, Arrays.asList("device_id", "created_at"), Arrays.asList("ASC", "ASC")));
        _indicesVideoInfo.add(new TableInfo.Index("idx_video_hash", false, Arrays.asList("file_hash"), Arrays.asList("ASC")));
        _indicesVideoInfo.add(new TableInfo.Index("idx_video_tags", false, Arrays.asList("tags"), Arrays.asList("ASC")));
        // The only unique index on video_info; the true flag must match CREATE UNIQUE INDEX on
        // disk.
        _indicesVideoInfo.add(new TableInfo.Index("idx_video_path", true, Arrays.asList("file_path"), Arrays.asList("ASC")));
        final TableInfo _infoVideoInfo = new TableInfo("video_info", _columnsVideoInfo, _foreignKeysVideoInfo, _indicesVideoInfo);
        final TableInfo _existingVideoInfo = TableInfo.read(db, "video_info");
        if (!_infoVideoInfo.equals(_existingVideoInfo)) {
          // The message names the table and the entity class and prints both descriptions, so the
          // mismatching column or index can be found by diffing Expected against Found.
          return new RoomOpenHelper.ValidationResult(false, "video_info(com.dratetia.smileprintauto.database.entity.VideoInfo).\n"
                  + " Expected:\n" + _infoVideoInfo + "\n"
                  + " Found:\n" + _existingVideoInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsPromptTemplate = new HashMap<String, TableInfo.Column>(11);
        _columnsPromptTemplate.put("prompt_id", new TableInfo.Column("prompt_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("prompt_type", new TableInfo.Column("prompt_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("prompt_name", new TableInfo.Column("prompt_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("usage_count", new TableInfo.Column("usage_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("success_count", new TableInfo.Column("success_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromptTemplate.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // prompt_template is referenced by other tables but declares no foreign keys of its own.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPromptTemplate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPromptTemplate = new HashSet<TableInfo.Index>(3);
        _indicesPromptTemplate.add(new TableInfo.Index("idx_prompt_type", false, Arrays.asList("prompt_type", "is_active", "version"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPromptTemplate.add(new TableInfo.Index("idx_prompt_device", false, Arrays.asList("device_id", "prompt_type"), Arrays.asList("ASC", "ASC")));
        // The unique flag true mirrors idx_prompt_type_version in createAllTables.
        _indicesPromptTemplate.add(new TableInfo.Index("idx_prompt_type_version", true, Arrays.asList("prompt_type", "version"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPromptTemplate = new TableInfo("prompt_template", _columnsPromptTemplate, _foreignKeysPromptTemplate, _indicesPromptTemplate);
        final TableInfo _existingPromptTemplate = TableInfo.read(db, "prompt_template");
        if (!_infoPromptTemplate.equals(_existingPromptTemplate)) {
          return new RoomOpenHelper.ValidationResult(false, "prompt_template(com.dratetia.smileprintauto.database.entity.PromptTemplate).\n"
                  + " Expected:\n" + _infoPromptTemplate + "\n"
                  + " Found:\n" + _existingPromptTemplate);
        }
        final HashMap<String, TableInfo.Column> _columnsVideoAnalysis = new HashMap<String, TableInfo.Column>(20);
        _columnsVideoAnalysis.put("analysis_id", new TableInfo.Column("analysis_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("video_id", new TableInfo.Column("video_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("playback_position_ms", new TableInfo.Column("playback_position_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("frame_number", new TableInfo.Column("frame_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("frame_hash", new TableInfo.Column("frame_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("extraction_mode", new TableInfo.Column("extraction_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("movenet_result", new TableInfo.Column("movenet_result", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("movenet_confidence", new TableInfo.Column("movenet_confidence", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("movenet_model_version", new TableInfo.Column("movenet_model_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("coaching_content", new TableInfo.Column("coaching_content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("coaching_prompt_id", new TableInfo.Column("coaching_prompt_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("guide_image_path", new TableInfo.Column("guide_image_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("guide_drawing_data", new TableInfo.Column("guide_drawing_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("is_manually_edited", new TableInfo.Column("is_manually_edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("analysis_duration_ms", new TableInfo.Column("analysis_duration_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("current_version", new TableInfo.Column("current_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("error_message", new TableInfo.Column("error_message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysis.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // ForeignKey takes the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns.
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoAnalysis = new HashSet<TableInfo.ForeignKey>(2);
        // Must say CASCADE to match the video_id clause in the CREATE TABLE statement; a SET NULL
        // here would fail validation.
        _foreignKeysVideoAnalysis.add(new TableInfo.ForeignKey("video_info", "CASCADE", "NO ACTION", Arrays.asList("video_id"), Arrays.asList("video_id")));
        // Deleting a prompt template clears the link here instead of removing the analysis.
        _foreignKeysVideoAnalysis.add(new TableInfo.ForeignKey("prompt_template", "SET NULL", "NO ACTION", Arrays.asList("coaching_prompt_id"), Arrays.asList("prompt_id")));
        final HashSet<TableInfo.Index> _indicesVideoAnalysis = new HashSet<TableInfo.Index>(5);
        _indicesVideoAnalysis.add(new TableInfo.Index("idx_analysis_video", false, Arrays.asList("video_id", "playback_position_ms"), Arrays.asList("ASC", "ASC")));
        _indicesVideoAnalysis.add(new TableInfo.Index("idx_analysis_frame", false, Arrays.asList("video_id", "frame_number"), Arrays.asList("ASC", "ASC")));
        _indicesVideoAnalysis.add(new TableInfo.Index("idx_analysis_hash", false, Arrays.asList("frame_hash"), Arrays.asList("ASC")));
        _indicesVideoAnalysis.add(new TableInfo.Index("idx_analysis_status", false, Arrays.asList("status", "created_at"), Arrays.asList("ASC", "ASC")));
        _indicesVideoAnalysis.add(new TableInfo.Index("idx_analysis_prompt", false, Arrays.asList("coaching_prompt_id"), Arrays.asList("ASC")));
        final TableInfo _infoVideoAnalysis = new TableInfo("video_analysis", _columnsVideoAnalysis, _foreignKeysVideoAnalysis, _indicesVideoAnalysis);
        final TableInfo _existingVideoAnalysis = TableInfo.read(db, "video_analysis");
        if (!_infoVideoAnalysis.equals(_existingVideoAnalysis)) {
          return new RoomOpenHelper.ValidationResult(false, "video_analysis(com.dratetia.smileprintauto.database.entity.VideoAnalysis).\n"
                  + " Expected:\n" + _infoVideoAnalysis + "\n"
                  + " Found:\n" + _existingVideoAnalysis);
        }
        final HashMap<String, TableInfo.Column> _columnsVideoAnalysisHistory = new HashMap<String, TableInfo.Column>(12);
        _columnsVideoAnalysisHistory.put("history_id", new TableInfo.Column("history_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("analysis_id", new TableInfo.Column("analysis_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("version_number", new TableInfo.Column("version_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("movenet_result", new TableInfo.Column("movenet_result", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("coaching_content", new TableInfo.Column("coaching_content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("guide_image_path", new TableInfo.Column("guide_image_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("guide_drawing_data", new TableInfo.Column("guide_drawing_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("is_manually_edited", new TableInfo.Column("is_manually_edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("change_reason", new TableInfo.Column("change_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("changed_by", new TableInfo.Column("changed_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("coaching_prompt_id", new TableInfo.Column("coaching_prompt_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoAnalysisHistory.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Two references, as with video_analysis: a cascade to the parent analysis and a set-null
        // link to the prompt template.
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoAnalysisHistory = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysVideoAnalysisHistory.add(new TableInfo.ForeignKey("video_analysis", "CASCADE", "NO ACTION", Arrays.asList("analysis_id"), Arrays.asList("analysis_id")));
        _foreignKeysVideoAnalysisHistory.add(new TableInfo.ForeignKey("prompt_template", "SET NULL", "NO ACTION", Arrays.asList("coaching_prompt_id"), Arrays.asList("prompt_id")));
        final HashSet<TableInfo.Index> _indicesVideoAnalysisHistory = new HashSet<TableInfo.Index>(3);
        // The unique (analysis_id, version_number) pair is what prevents duplicate version numbers
        // for one analysis.
        _indicesVideoAnalysisHistory.add(new TableInfo.Index("idx_history_analysis", true, Arrays.asList("analysis_id", "version_number"), Arrays.asList("ASC", "ASC")));
        _indicesVideoAnalysisHistory.add(new TableInfo.Index("idx_history_created", false, Arrays.asList("created_at"), Arrays.asList("ASC")));
        _indicesVideoAnalysisHistory.add(new TableInfo.Index("idx_history_prompt", false, Arrays.asList("coaching_prompt_id"), Arrays.asList("ASC")));
        final TableInfo _infoVideoAnalysisHistory = new TableInfo("video_analysis_history", _columnsVideoAnalysisHistory, _foreignKeysVideoAnalysisHistory, _indicesVideoAnalysisHistory);
        final TableInfo _existingVideoAnalysisHistory = TableInfo.read(db, "video_analysis_history");
        if (!_infoVideoAnalysisHistory.equals(_existingVideoAnalysisHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "video_analysis_history(com.dratetia.smileprintauto.database.entity.VideoAnalysisHistory).\n"
                  + " Expected:\n" + _infoVideoAnalysisHistory + "\n"
                  + " Found:\n" + _existingVideoAnalysisHistory);
        }
        // extracted_frames has 16 columns, and the map is sized to match.
        final HashMap<String, TableInfo.Column> _columnsExtractedFrames = new HashMap<String, TableInfo.Column>(16);
        _columnsExtractedFrames.put("frame_id", new TableInfo.Column("frame_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("video_id", new TableInfo.Column("video_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("frame_path", new TableInfo.Column("frame_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("timestamp_ms", new TableInfo.Column("timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("frame_number", new TableInfo.Column("frame_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("movenet_result", new TableInfo.Column("movenet_result", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("movenet_confidence", new TableInfo.Column("movenet_confidence", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("gemini_coaching", new TableInfo.Column("gemini_coaching", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("guide_image_path", new TableInfo.Column("guide_image_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("is_analyzed", new TableInfo.Column("is_analyzed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("has_coaching", new TableInfo.Column("has_coaching", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("has_guide", new TableInfo.Column("has_guide", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedFrames.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // One foreign key, the cascade from video_info.
        final HashSet<TableInfo.ForeignKey> _foreignKeysExtractedFrames = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysExtractedFrames.add(new TableInfo.ForeignKey("video_info", "CASCADE", "NO ACTION", Arrays.asList("video_id"), Arrays.asList("video_id")));
        final HashSet<TableInfo.Index> _indicesExtractedFrames = new HashSet<TableInfo.Index>(2);
        _indicesExtractedFrames.add(new TableInfo.Index("idx_frame_video", false, Arrays.asList("video_id", "frame_number"), Arrays.asList("ASC", "ASC")));
        _indicesExtractedFrames.add(new TableInfo.Index("idx_frame_timestamp", false, Arrays.asList("video_id", "timestamp_ms"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoExtractedFrames = new TableInfo("extracted_frames", _columnsExtractedFrames, _foreignKeysExtractedFrames, _indicesExtractedFrames);
        final TableInfo _existingExtractedFrames = TableInfo.read(db, "extracted_frames");
        if (!_infoExtractedFrames.equals(_existingExtractedFrames)) {
          return new RoomOpenHelper.ValidationResult(false, "extracted_frames(com.dratetia.smileprintauto.database.entity.ExtractedFrameEntity).\n"
                  + " Expected:\n" + _infoExtractedFrames + "\n"
                  + " Found:\n" + _existingExtractedFrames);
        }
        // All five tables matched, so the open continues to onOpen.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2135decd8ad04b6d38bde847e9794ed4", "2f49474a757a66a2ad70e969ee13414c");
    // The file name comes from the Room configuration, and the RoomOpenHelper callback above
    // drives creation, migration and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration builds the concrete helper, so the same delegate works with
    // whichever SQLite driver the builder was given.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker watches the five listed tables so that observers are told when writes touch them.
  // The two maps are empty because the schema has no FTS shadow tables and no views.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "video_info","prompt_template","video_analysis","video_analysis_history","extracted_frames");
  }

  // Deletes every row from all five tables in one transaction while keeping the schema. It throws
  // if called on the main thread, unless main-thread queries were allowed.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Always true, so the defer_foreign_keys branch below is the one taken and the foreign_keys
    // toggling around it never runs.
    final boolean _supportsDeferForeignKeys = true;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Foreign-key checks move to commit time, so a constraint that is briefly broken midway
        // through the deletes does not abort the sequence. By commit every table is empty and no
        // reference can dangle.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // video_info goes first, and its cascades already remove analyses, history and frames. The
      // later DELETEs then clear any rows left in the other tables, including prompt_template.
      _db.execSQL("DELETE FROM `video_info`");
      _db.execSQL("DELETE FROM `prompt_template`");
      _db.execSQL("DELETE FROM `video_analysis`");
      _db.execSQL("DELETE FROM `video_analysis_history`");
      _db.execSQL("DELETE FROM `extracted_frames`");
      // Without this call, endTransaction rolls back and no rows are removed.
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a DELETE throws, so the transaction is always closed; when success was not
      // marked, it is rolled back.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Forces a full write-ahead-log checkpoint so the deletions reach the main database file
      // before it is compacted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If a caller is still holding an outer one,
      // compaction is skipped instead of failing.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation declares it needs. Room
  // checks this against the converters supplied to the builder.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(VideoInfoDao.class, VideoInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PromptTemplateDao.class, PromptTemplateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VideoAnalysisDao.class, VideoAnalysisDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VideoAnalysisHistoryDao.class, VideoAnalysisHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ExtractedFrameDao.class, ExtractedFrameDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set: this schema needs no auto-migration specs, so none must be supplied.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Always returns an empty list, whatever specs are passed in, so any upgrade path must come from
  // migrations given to the builder or from destructive fallback.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // The unlocked read serves every call after the first. Only the first callers enter the lock,
  // and the second null check inside it keeps two racing threads from building two DAOs.
  @Override
  public VideoInfoDao videoInfoDao() {
    if (_videoInfoDao != null) {
      return _videoInfoDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock because another thread may have created the DAO between the
        // outer check and acquiring the monitor.
        if(_videoInfoDao == null) {
          _videoInfoDao = new VideoInfoDao_Impl(this);
        }
        return _videoInfoDao;
      }
    }
  }

  // Same double-checked pattern as videoInfoDao, guarding _promptTemplateDao with the same
  // monitor.
  @Override
  public PromptTemplateDao promptTemplateDao() {
    if (_promptTemplateDao != null) {
      return _promptTemplateDao;
    } else {
      synchronized(this) {
        if(_promptTemplateDao == null) {
          _promptTemplateDao = new PromptTemplateDao_Impl(this);
        }
        return _promptTemplateDao;
      }
    }
  }

  // Same double-checked pattern, for the analysis DAO.
  @Override
  public VideoAnalysisDao videoAnalysisDao() {
    if (_videoAnalysisDao != null) {
      return _videoAnalysisDao;
    } else {
      synchronized(this) {
        if(_videoAnalysisDao == null) {
          _videoAnalysisDao = new VideoAnalysisDao_Impl(this);
        }
        return _videoAnalysisDao;
      }
    }
  }

  // Same double-checked pattern, for the history DAO.
  @Override
  public VideoAnalysisHistoryDao videoAnalysisHistoryDao() {
    if (_videoAnalysisHistoryDao != null) {
      return _videoAnalysisHistoryDao;
    } else {
      synchronized(this) {
        if(_videoAnalysisHistoryDao == null) {
          _videoAnalysisHistoryDao = new VideoAnalysisHistoryDao_Impl(this);
        }
        return _videoAnalysisHistoryDao;
      }
    }
  }

  // Same double-checked pattern, for the frame DAO. All five accessors lock on this instance, so
  // creating one DAO briefly blocks a thread creating another.
  @Override
  public ExtractedFrameDao extractedFrameDao() {
    if (_extractedFrameDao != null) {
      return _extractedFrameDao;
    } else {
      synchronized(this) {
        if(_extractedFrameDao == null) {
          _extractedFrameDao = new ExtractedFrameDao_Impl(this);
        }
        return _extractedFrameDao;
      }
    }
  }
}
