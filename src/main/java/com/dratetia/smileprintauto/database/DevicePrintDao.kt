package com.dratetia.smileprintauto.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.Date

@Dao
interface DevicePrintDao {
    /**
     * A print whose primary key already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrint(print: DevicePrintEntity)

    @Query("SELECT * FROM device_prints WHERE jobId = :jobId")
    suspend fun getPrintByJobId(jobId: String): DevicePrintEntity?

    @Query("SELECT * FROM device_prints WHERE syncStatus = 'PENDING' OR syncStatus = 'FAILED' ORDER BY completedAt ASC LIMIT :limit")
    suspend fun getPendingSyncPrints(limit: Int = 50): List<DevicePrintEntity>

    /**
     * syncedAt defaults to null, so omitting it clears any earlier sync time.
     */
    @Query("UPDATE device_prints SET syncStatus = :status, syncedAt = :syncedAt WHERE printId = :printId")
    suspend fun updateSyncStatus(printId: String, status: String, syncedAt: Date? = null)

    /**
     * Optional arguments left out are written as NULL, clearing completedAt and the error fields.
     */
    @Query("UPDATE device_prints SET status = :status, completedAt = :completedAt, errorCode = :errorCode, errorMessage = :errorMessage WHERE printId = :printId")
    suspend fun updatePrintStatus(printId: String, status: String, completedAt: Date? = null, errorCode: String? = null, errorMessage: String? = null)

    /**
     * Returns one row per printType for the given device.
     */
    @Query("SELECT deviceId, printType, COUNT(*) as count FROM device_prints WHERE deviceId = :deviceId GROUP BY deviceId, printType")
    suspend fun getPrintStatsByDevice(deviceId: String): List<PrintStats>

    @Query("SELECT * FROM device_prints WHERE printType = :type ORDER BY completedAt DESC LIMIT :limit")
    suspend fun getPrintsByType(type: String, limit: Int = 100): List<DevicePrintEntity>

    /**
     * Counts only PENDING rows, although getPendingSyncPrints also returns FAILED ones.
     */
    @Query("SELECT COUNT(*) FROM device_prints WHERE syncStatus = 'PENDING'")
    suspend fun getPendingCount(): Int

    /**
     * Rows with a null syncedAt fail the comparison and are kept.
     */
    @Query("DELETE FROM device_prints WHERE syncStatus = 'SYNCED' AND syncedAt < :beforeDate")
    suspend fun cleanOldSyncedRecords(beforeDate: Date)
}
