/*
 * Declares the Room database for video info, analyses, extracted frames, analysis history and
 * prompt templates, and hands out one shared instance of it. getInstance builds the database on
 * first use under a lock and caches it. clearInstance closes the cached instance and forgets it,
 * so the next getInstance opens a new one. getInMemoryDatabase builds a separate database that is
 * not cached, and its contents are lost when it is closed.
 */
package com.dratetia.smileprintauto.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.dratetia.smileprintauto.database.dao.ExtractedFrameDao
import com.dratetia.smileprintauto.database.dao.PromptTemplateDao
import com.dratetia.smileprintauto.database.dao.VideoAnalysisDao
import com.dratetia.smileprintauto.database.dao.VideoAnalysisHistoryDao
import com.dratetia.smileprintauto.database.dao.VideoInfoDao
import com.dratetia.smileprintauto.database.entity.ExtractedFrameEntity
import com.dratetia.smileprintauto.database.entity.PromptTemplate
import com.dratetia.smileprintauto.database.entity.VideoAnalysis
import com.dratetia.smileprintauto.database.entity.VideoAnalysisHistory
import com.dratetia.smileprintauto.database.entity.VideoInfo

@Database(
    entities = [VideoInfo::class, VideoAnalysis::class, ExtractedFrameEntity::class, VideoAnalysisHistory::class, PromptTemplate::class],
    version = 2,
    exportSchema = false
)
/**
 * Lets entities keep Date fields, which Converters stores as epoch milliseconds; the enums are
 * stored by name through VideoAnalysisConverters.
 */
@TypeConverters(Converters::class, VideoAnalysisConverters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun videoInfoDao(): VideoInfoDao

    abstract fun videoAnalysisDao(): VideoAnalysisDao

    abstract fun extractedFrameDao(): ExtractedFrameDao

    abstract fun videoAnalysisHistoryDao(): VideoAnalysisHistoryDao

    abstract fun promptTemplateDao(): PromptTemplateDao

    companion object {
        /**
         * Volatile makes a write to INSTANCE by one thread visible to other threads that read it
         * outside the synchronized block in getInstance.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private const val DATABASE_NAME = "smile_print_auto.db"

        /**
         * Get database instance (Singleton)
         */
        fun getInstance(context: Context): AppDatabase {
            // The fast path returns the cached instance without locking, so only the first
            // callers, or callers after clearInstance, take the lock.
            return INSTANCE ?: synchronized(this) {
                // INSTANCE is checked again inside the lock because another thread may have built
                // it while this one waited. applicationContext keeps the database from holding on
                // to a shorter-lived context.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                )
                    // 마이그레이션은 fallbackToDestructiveMigration으로 처리
                    // 스키마 변경 시 데이터가 초기화됨
                    .fallbackToDestructiveMigration()
                    .build()

                INSTANCE = instance
                instance
            }
        }

        /**
         * Get in-memory database
         */
        fun getInMemoryDatabase(context: Context): AppDatabase {
            // Each call returns a new database that is never stored in INSTANCE, and queries on it
            // may run on the main thread.
            return Room.inMemoryDatabaseBuilder(
                context.applicationContext,
                AppDatabase::class.java
            )
                .allowMainThreadQueries()
                .build()
        }

        /**
         * Close and clear the database instance
         */
        fun clearInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
