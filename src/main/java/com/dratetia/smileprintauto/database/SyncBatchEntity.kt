/*
 * Room row for the sync_batches table, keyed by batchId, tracking how many of totalRecords have
 * been synced for a device. A new row starts with zero synced records, status "pending", createdAt
 * set to the time of construction, and no completion time or error.
 */
package com.dratetia.smileprintauto.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "sync_batches")
data class SyncBatchEntity(
    @PrimaryKey
    val batchId: String,
    val deviceId: String,
    val totalRecords: Int,
    val syncedRecords: Int = 0,
    val status: String = "pending",
    @ColumnInfo(name = "createdAt") val createdAt: Date = Date(),
    @ColumnInfo(name = "completedAt") val completedAt: Date? = null,
    @ColumnInfo(name = "errorMessage") val errorMessage: String? = null
)
