/*
 * Room database holding the user_points and point_transactions tables. It is opened once per
 * process through getInstance and shared by every caller of pointsDao.
 */
package com.dratetia.smileprintauto.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        UserPointsEntity::class,
        PointTransactionEntity::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class PointsDatabase : RoomDatabase() {
    abstract fun pointsDao(): PointsDao
    
    companion object {
        /**
         * Volatile lets a thread that skips the lock see an instance fully published by another
         * thread.
         */
        @Volatile
        private var INSTANCE: PointsDatabase? = null
        
        fun getInstance(context: Context): PointsDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two databases. Because of the destructive fallback, a version change
                // without a migration drops all stored points and history.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PointsDatabase::class.java,
                    "points_database"
                )
                .fallbackToDestructiveMigration()  // 버전 업그레이드 시 DB 재생성
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
