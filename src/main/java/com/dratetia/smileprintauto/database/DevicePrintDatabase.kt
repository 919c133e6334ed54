/*
 * Defines a separate Room database that holds only device_print rows and stores Date values
 * through Converters. It caches one instance per process, built under a lock. When the schema
 * version changes, its tables are dropped and recreated rather than migrated.
 */
package com.dratetia.smileprintauto.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [DevicePrintEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class DevicePrintDatabase : RoomDatabase() {
    abstract fun devicePrintDao(): DevicePrintDao

    companion object {
        @Volatile
        private var INSTANCE: DevicePrintDatabase? = null

        fun getInstance(context: Context): DevicePrintDatabase {
            return INSTANCE ?: synchronized(this) {
                // INSTANCE is checked again inside the lock, and the built instance is stored
                // before it is returned.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    DevicePrintDatabase::class.java,
                    "device_print_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
            }
        }
    }
}
