/*
 * Room row for the user_points table, one balance per userId primary key. A row built with no
 * arguments gets DEFAULT_USER_ID and DEFAULT_POINTS, with both timestamps set when it is
 * constructed.
 */
package com.dratetia.smileprintauto.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "user_points")
data class UserPointsEntity(
    @PrimaryKey
    val userId: String = DEFAULT_USER_ID,
    val points: Int = DEFAULT_POINTS,
    @ColumnInfo(name = "lastUpdatedAt") val lastUpdatedAt: Date = Date(),
    @ColumnInfo(name = "createdAt") val createdAt: Date = Date()
) {
    companion object {
        const val DEFAULT_USER_ID = "default_user"
        /**
         * Starting balance given to any row created without an explicit points value.
         */
        const val DEFAULT_POINTS = 10000
    }
}
