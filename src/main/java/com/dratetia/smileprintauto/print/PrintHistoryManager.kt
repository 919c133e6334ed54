/*
 * Records each print, whether started on the device or by a push message, as a row in the device
 * print database, then moves its status forward and asks PrintSyncScheduler for a sync while the
 * DAO still reports pending rows. Inserts are fire-and-forget coroutines on the manager's own IO
 * scope, while status updates and statistics are suspend functions that run in the caller's
 * coroutine. Every row and every statistics query uses one device id, created once and kept in
 * shared preferences. One process-wide instance is handed out by getInstance.
 */
package com.dratetia.smileprintauto.print

import android.content.Context
import android.util.Log
import com.dratetia.smileprintauto.database.DevicePrintDatabase
import com.dratetia.smileprintauto.database.DevicePrintEntity
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PrintHistoryManager(private val context: Context) {
    private val database = DevicePrintDatabase.getInstance(context)
    private val dao = database.devicePrintDao()
    /**
     * Coroutines launched here are not tied to any caller's lifecycle, so an insert keeps running
     * after the calling screen or service returns; each launched block catches its own exceptions.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * 직접 인쇄 이력 저장
     */
    fun saveDirectPrint(
        imagePath: String,
        printSource: String,
        printMethod: String? = null,
        printerModel: String? = null,
        printSettings: Map<String, Any>? = null,
        metadata: Map<String, Any>? = null,
        onComplete: ((Boolean) -> Unit)? = null
    ): String {
        // Runs on the IO dispatcher, so onComplete is called on a background thread. Callers that
        // touch UI must switch threads themselves. The new row's printId is returned for status updates.
        val printId = UUID.randomUUID().toString()
        scope.launch {
            try {
                val print = DevicePrintEntity(
                    printId = printId,
                    deviceId = getDeviceId(),
                    printType = "direct",
                    printSource = printSource,
                    imagePath = imagePath,
                    printMethod = printMethod,
                    printerModel = printerModel,
                    printSettings = printSettings?.let { JSONObject(it).toString() },
                    printStatus = "pending",
                    printedAt = Date(),
                    metadata = metadata?.let { JSONObject(it).toString() },
                    createdAt = Date()
                )

                dao.insertPrint(print)
                Log.d(TAG, "Direct print saved: ${print.printId}")

                // 동기화 스케줄링 (필요 시)
                scheduleSyncIfNeeded()
                onComplete?.invoke(true)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save direct print", e)
                // False is also reported when the insert succeeded but the pending-count check in
                // scheduleSyncIfNeeded threw, so false does not prove the row is absent.
                onComplete?.invoke(false)
            }
        }
        // The id is returned before the launched insert has run, so a status update for it should
        // wait until onComplete reports true.
        return printId
    }

    /**
     * Push 메시지 기반 인쇄 이력 저장
     */
    fun savePushPrint(
        jobId: String,
        fcmMessageId: String?,
        imagePath: String,
        printMethod: String? = null,
        printerModel: String? = null,
        printSettings: Map<String, Any>? = null,
        metadata: Map<String, Any>? = null,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        scope.launch {
            try {
                // Push rows always carry printSource "fcm" and the jobId, because savePushPrint
                // returns nothing and the job id is the only handle updatePushPrintStatusByJobId
                // can use later.
                val print = DevicePrintEntity(
                    printId = UUID.randomUUID().toString(),
                    deviceId = getDeviceId(),
                    printType = "push",
                    printSource = "fcm",
                    jobId = jobId,
                    fcmMessageId = fcmMessageId,
                    imagePath = imagePath,
                    printMethod = printMethod,
                    printerModel = printerModel,
                    printSettings = printSettings?.let { JSONObject(it).toString() },
                    printStatus = "pending",
                    printedAt = Date(),
                    metadata = metadata?.let { JSONObject(it).toString() },
                    createdAt = Date()
                )

                dao.insertPrint(print)
                Log.d(TAG, "Push print saved: ${print.printId} for job: $jobId")

                // 동기화 스케줄링
                scheduleSyncIfNeeded()
                onComplete?.invoke(true)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save push print", e)
                onComplete?.invoke(false)
            }
        }
    }

    /**
     * 인쇄 상태 업데이트
     */
    suspend fun updatePrintStatus(
        printId: String,
        status: String,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        // Only the terminal statuses "completed" and "failed" get a completion time; any other
        // status, such as "pending", passes null.
        val completedAt = if (status == "completed" || status == "failed") Date() else null

        dao.updatePrintStatus(printId, status, completedAt, errorCode, errorMessage)
        Log.d(TAG, "Print status updated: $printId -> $status")

        // 완료된 경우 동기화 트리거
        if (completedAt != null) {
            // A sync is requested only on a terminal status, not on intermediate changes.
            scheduleSyncIfNeeded()
        }
    }

    /**
     * Job ID로 인쇄 상태 업데이트
     */
    suspend fun updatePushPrintStatusByJobId(
        jobId: String,
        status: String,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        val print = dao.getPrintByJobId(jobId)
        if (print != null) {
            updatePrintStatus(print.printId, status, errorCode, errorMessage)
        } else {
            // An unknown jobId is only logged, with no exception, so the caller cannot tell that
            // nothing was updated.
            Log.w(TAG, "No print found for jobId: $jobId")
        }
    }

    /**
     * 동기화 스케줄링 (필요한 경우)
     */
    private suspend fun scheduleSyncIfNeeded() {
        val pendingCount = dao.getPendingCount()
        // With a count of zero nothing is scheduled, so rows inserted with a non-pending status
        // would not trigger a sync here.
        if (pendingCount > 0) {
            Log.d(TAG, "Scheduling sync for $pendingCount pending prints")
            PrintSyncScheduler.scheduleSync(context)
        }
    }

    /**
     * 디바이스 ID 가져오기
     */
    @Synchronized
    private fun getDeviceId(): String {
        // The method is synchronized so two inserts running at once on IO threads cannot each
        // create a different id; apply updates the in-memory preferences at once, so the next read
        // sees the stored id even before the disk write finishes.
        val sharedPref = context.getSharedPreferences("device_info", Context.MODE_PRIVATE)
        var deviceId = sharedPref.getString("device_id", null)

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            sharedPref.edit().putString("device_id", deviceId).apply()
        }

        return deviceId
    }

    /**
     * 인쇄 통계 가져오기
     */
    suspend fun getPrintStats(): PrintStatistics {
        val deviceId = getDeviceId()
        // Statistics cover only rows saved under this device's id.
        val stats = dao.getPrintStatsByDevice(deviceId)

        var totalDirect = 0
        var totalPush = 0
        var completedDirect = 0
        var completedPush = 0
        var failedDirect = 0
        var failedPush = 0

        // Each stat row is one type and status group with its count: totals add every status of a
        // type, while completed and failed take the matching group's count. Example: direct
        // completed 5, failed 2, pending 1 gives totalDirect 8, completedDirect 5, failedDirect 2.
        // Types other than "direct" and "push" are ignored.
        stats.forEach { stat ->
            when (stat.printType) {
                "direct" -> {
                    totalDirect += stat.total
                    when (stat.printStatus) {
                        "completed" -> completedDirect = stat.total
                        "failed" -> failedDirect = stat.total
                    }
                }
                "push" -> {
                    totalPush += stat.total
                    when (stat.printStatus) {
                        "completed" -> completedPush = stat.total
                        "failed" -> failedPush = stat.total
                    }
                }
            }
        }

        return PrintStatistics(
            totalDirect = totalDirect,
            totalPush = totalPush,
            completedDirect = completedDirect,
            completedPush = completedPush,
            failedDirect = failedDirect,
            failedPush = failedPush
        )
    }

    data class PrintStatistics(
        val totalDirect: Int,
        val totalPush: Int,
        val completedDirect: Int,
        val completedPush: Int,
        val failedDirect: Int,
        val failedPush: Int
    ) {
        val totalPrints: Int get() = totalDirect + totalPush
        val completedPrints: Int get() = completedDirect + completedPush
        val failedPrints: Int get() = failedDirect + failedPush
        /**
         * Example: totalDirect 8 plus totalPush 2 with 7 completed gives 0.7; an empty history
         * gives 0 instead of dividing by zero.
         */
        val successRate: Float get() = if (totalPrints > 0) completedPrints.toFloat() / totalPrints else 0f
    }

    companion object {
        private const val TAG = "PrintHistoryManager"

        @Volatile
        private var INSTANCE: PrintHistoryManager? = null

        /**
         * Double-checked locking on the volatile field builds the manager once; the context from
         * the first call is kept, and contexts passed to later calls are ignored.
         */
        fun getInstance(context: Context): PrintHistoryManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PrintHistoryManager(context).also { INSTANCE = it }
            }
        }
    }
}
