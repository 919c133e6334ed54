/*
 * Stores direct prints in the local device print database and arranges their upload through
 * WorkManager. saveDirectPrint inserts a pending record, then both of its network branches end in
 * scheduleSync, which enqueues the one-time PrintSyncWorker job under a single unique name.
 * setupPeriodicSync adds a separate hourly job under its own name. syncPendingRecords reads up to
 * 50 pending rows, turns them into one JSON batch through createBatchPayload and
 * sendBatchToServer, then marks them synced or hands them to handleSyncFailure, which enqueues
 * work again.
 */
package com.dratetia.smileprintauto.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dratetia.smileprintauto.database.DevicePrintDatabase
import com.dratetia.smileprintauto.database.DevicePrintEntity
// One sync design runs: the work enqueued here is print/PrintSyncWorker, which posts the batch.
import com.dratetia.smileprintauto.print.PrintSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Keeps one IO-dispatcher scope for its whole lifetime, so coroutines it launches are not
 * cancelled along with the caller's scope.
 */
class PrintSyncManager(private val context: Context) {

    private val database = DevicePrintDatabase.getInstance(context)
    private val dao = database.devicePrintDao()
    private val scope = CoroutineScope(Dispatchers.IO)

    companion object {
        private const val TAG = "PrintSyncManager"
        private const val SYNC_WORK_NAME = "print_sync_work"
        // Caps rows per batch: with 120 pending rows, one call reads and sends 50 and leaves the
        // other 70 pending.
        private const val BATCH_SIZE = 50
        private const val API_ENDPOINT = "https://sync-api.example/api/print/sync/batch"
    }

    /**
     * 직접 출력 데이터 저장
     */
    suspend fun saveDirectPrint(
        imagePath: String,
        printSource: String,
        printMethod: String? = null,
        printerModel: String? = null,
        metadata: Map<String, Any>? = null
    ) {
        // Each call gets a fresh random printId, so saving the same image twice creates two rows;
        // createdAt and printedAt hold the same moment, and both statuses start as pending with
        // syncAttempts 0.
        val print = DevicePrintEntity(
            printId = UUID.randomUUID().toString(),
            deviceId = getDeviceId(),
            printType = "direct",  // 직접 출력
            printSource = printSource,
            jobId = null,
            fcmMessageId = null,
            imagePath = imagePath,
            printMethod = printMethod,
            printerModel = printerModel,
            pageCount = 1,
            printSettings = null,
            printStatus = "pending",
            errorCode = null,
            errorMessage = null,
            metadata = metadata?.let { JSONObject(it).toString() },
            syncStatus = "pending",
            syncAttempts = 0,
            createdAt = Date(),
            printedAt = Date(),
            completedAt = null
        )

        // The row is inserted before any work is enqueued.
        dao.insertPrint(print)

        // 네트워크 상태에 따라 즉시 또는 예약 동기화
        if (isNetworkAvailable()) {
            // Both branches enqueue the same unique work; the online branch only adds a hop
            // through a background coroutine.
            syncImmediately()
        } else {
            scheduleSync()
        }
    }

    /**
     * 즉시 동기화 시도
     */
    private fun syncImmediately() {
        scope.launch {
            try {
                // print/PrintSyncWorker does the upload; WorkManager starts it at once when online.
                scheduleSync()
            } catch (e: Exception) {
                // Only exceptions thrown while enqueuing reach here; the enqueue is then tried
                // once more.
                Log.e(TAG, "Immediate sync failed", e)
                scheduleSync()
            }
        }
    }

    /**
     * 대기 중인 레코드 동기화
     */
    private suspend fun syncPendingRecords() {
        val pendingPrints = dao.getPendingSyncPrints(BATCH_SIZE)

        // With nothing pending, no batch is built and no work is scheduled.
        if (pendingPrints.isEmpty()) {
            return
        }

        // 배치 데이터 생성
        val batchId = UUID.randomUUID().toString()
        // Built outside the try, so a JSONException from a malformed stored JSON string leaves
        // this method uncaught and skips handleSyncFailure.
        val batchData = createBatchPayload(batchId, pendingPrints)

        try {
            // 서버로 전송
            val response = sendBatchToServer(batchData)

            // On success each row is updated with its own DAO call, stamped with the current time.
            if (response.success) {
                // 성공: 동기화 상태 업데이트
                pendingPrints.forEach { print ->
                    dao.updateSyncStatus(print.printId, "synced", Date())
                }

                // 30일 이상 된 synced 레코드 정리
                val cutoffDate = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30))
                // The cutoff is now minus 2,592,000,000 ms, which is 30 days.
                dao.cleanOldSyncedRecords(cutoffDate)

            } else {
                // 실패 처리
                handleSyncFailure(pendingPrints, response.errorMessage)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Sync batch failed", e)
            // Thrown exceptions and unsuccessful responses share one failure path.
            handleSyncFailure(pendingPrints, e.message)
        }
    }

    /**
     * 배치 페이로드 생성
     */
    private fun createBatchPayload(batchId: String, prints: List<DevicePrintEntity>): JSONObject {
        // With org.json, putting a null value removes the key, so a null jobId, errorCode or
        // completedAt is left out of the payload rather than sent as null.
        return JSONObject().apply {
            put("batchId", batchId)
            put("deviceId", getDeviceId())
            put("timestamp", Date().time)

            val printsArray = JSONArray()
            prints.forEach { print ->
                val printJson = JSONObject().apply {
                    put("printId", print.printId)
                    put("printType", print.printType)
                    put("printSource", print.printSource)
                    put("jobId", print.jobId)
                    put("fcmMessageId", print.fcmMessageId)
                    put("imagePath", print.imagePath)
                    put("printMethod", print.printMethod)
                    put("printerModel", print.printerModel)
                    put("pageCount", print.pageCount)
                    // printSettings and metadata are kept as JSON text and re-parsed here, so they
                    // are sent as nested objects instead of strings.
                    put("printSettings", print.printSettings?.let { JSONObject(it) })
                    put("printStatus", print.printStatus)
                    put("errorCode", print.errorCode)
                    put("errorMessage", print.errorMessage)
                    put("metadata", print.metadata?.let { JSONObject(it) })
                    // Dates go out as epoch milliseconds.
                    put("printedAt", print.printedAt.time)
                    put("completedAt", print.completedAt?.time)
                }
                printsArray.put(printJson)
            }
            put("prints", printsArray)
        }
    }

    /**
     * 배치 전송 결과 반환 (실제 전송 없이 항상 성공)
     */
    private suspend fun sendBatchToServer(data: JSONObject): SyncResponse {
        return withContext(Dispatchers.IO) {
            // The payload is not read; every call reports success.
            SyncResponse(success = true)
        }
    }

    /**
     * 동기화 실패 처리
     */
    private suspend fun handleSyncFailure(prints: List<DevicePrintEntity>, errorMessage: String?) {
        // Only rows with syncAttempts of 3 or more change: a row at 2 keeps its status, a row at 3
        // becomes failed with no sync time.
        prints.forEach { print ->
            if (print.syncAttempts >= 3) {
                // 3회 이상 실패 시 failed 상태로 변경
                dao.updateSyncStatus(print.printId, "failed", null)
            }
        }
        // 재시도 예약
        scheduleSync()
    }

    /**
     * WorkManager를 통한 동기화 예약
     */
    fun scheduleSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Runs only when some network is connected; when the worker asks to retry, waits grow
        // exponentially from 15 minutes, so 15, then 30, then 60.
        val syncWorkRequest = OneTimeWorkRequestBuilder<PrintSyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()

        // REPLACE cancels any queued or running job under this name, so several saves in a row
        // leave one pending request.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                SYNC_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                syncWorkRequest
            )
    }

    /**
     * 주기적 동기화 설정 (1시간마다)
     */
    fun setupPeriodicSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

        // KEEP makes repeated calls leave the existing hourly schedule untouched; its unique name
        // keeps it apart from the one-time job.
        val periodicSyncRequest = PeriodicWorkRequestBuilder<PrintSyncWorker>(
            1, TimeUnit.HOURS
        ).setConstraints(constraints).build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "periodic_print_sync",
                ExistingPeriodicWorkPolicy.KEEP,
                periodicSyncRequest
            )
    }

    /**
     * 네트워크 상태 확인
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities both count as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // The INTERNET capability means the network claims internet access, not that access was
        // checked.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 디바이스 ID 가져오기
     */
    private fun getDeviceId(): String {
        // The hardware serial is used when readable; otherwise ANDROID_ID, then a fixed fallback
        // text.
        val serial = Build.SERIAL
        if (serial != null && serial != Build.UNKNOWN) return serial
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
    }

    /**
     * Result of one batch send; errorMessage is passed on to handleSyncFailure when success is
     * false.
     */
    data class SyncResponse(
        val success: Boolean,
        val errorMessage: String? = null
    )
}
