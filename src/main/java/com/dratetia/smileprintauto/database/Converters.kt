package com.dratetia.smileprintauto.database

import androidx.room.TypeConverter
import java.util.Date

/**
 * Null maps to null in both directions, so nullable Date columns stay null.
 */
class Converters {

    /**
     * Convert timestamp (Long) to Date
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    /**
     * Convert Date to timestamp (Long)
     */
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
