/*
 * Reads and updates device_print rows: it inserts prints, tracks each print's outcome and sync
 * status, and purges synced rows. Rows whose sync status is pending or failed are fetched in
 * batches, oldest completion first. They are then marked through updateSyncStatus, and
 * cleanOldSyncedRecords deletes them once they were synced before a given cutoff.
 */
package com.dratetia.smileprintauto.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.Date

@Dao
interface DevicePrintDao {
    /**
     * With REPLACE, a row that conflicts with an existing one on a unique key deletes the old row,
     * and the new row is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrint(print: DevicePrintEntity)

    @Query("SELECT * FROM device_print WHERE job_id = :jobId")
    suspend fun getPrintByJobId(jobId: String): DevicePrintEntity?

    @Query("SELECT * FROM device_print WHERE sync_status = 'pending' OR sync_status = 'failed' ORDER BY completed_at ASC LIMIT :limit")
    suspend fun getPendingSyncPrints(limit: Int = 50): List<DevicePrintEntity>

    /**
     * Both update methods always write every column they name, so an argument left at its default
     * null clears that column.
     */
    @Query("UPDATE device_print SET sync_status = :status, synced_at = :syncedAt WHERE print_id = :printId")
    suspend fun updateSyncStatus(printId: String, status: String, syncedAt: Date? = null)

    @Query("UPDATE device_print SET print_status = :status, completed_at = :completedAt, error_code = :errorCode, error_message = :errorMessage WHERE print_id = :printId")
    suspend fun updatePrintStatus(printId: String, status: String, completedAt: Date? = null, errorCode: String? = null, errorMessage: String? = null)

    /**
     * Returns one row per printType and printStatus pair for the given device.
     */
    @Query("SELECT COUNT(*) as total, print_type as printType, print_status as printStatus FROM device_print WHERE device_id = :deviceId GROUP BY print_type, print_status")
    suspend fun getPrintStatsByDevice(deviceId: String): List<PrintStats>

    @Query("SELECT * FROM device_print WHERE print_type = :type ORDER BY completed_at DESC LIMIT :limit")
    suspend fun getPrintsByType(type: String, limit: Int = 100): List<DevicePrintEntity>

    /**
     * Counts only pending rows, although getPendingSyncPrints also returns failed ones.
     */
    @Query("SELECT COUNT(*) FROM device_print WHERE sync_status = 'pending'")
    suspend fun getPendingCount(): Int

    /**
     * Rows whose synced_at is null are never deleted, because comparing null with the cutoff date
     * is not true in SQL.
     */
    @Query("DELETE FROM device_print WHERE sync_status = 'synced' AND synced_at < :beforeDate")
    suspend fun cleanOldSyncedRecords(beforeDate: Date)
}
