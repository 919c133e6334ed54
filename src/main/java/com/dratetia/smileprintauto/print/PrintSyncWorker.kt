/*
 * Runs as a WorkManager coroutine job that sends locally stored print records to a server in one
 * JSON batch and writes the outcome back to the local database. doWork drives each run: it loads
 * up to BATCH_SIZE records, hands them to syncBatch, and then marks the sent ids "synced" and
 * purges old synced rows, or asks WorkManager to retry or stop. syncBatch builds the request,
 * POSTs it on the IO dispatcher and turns every outcome, thrown errors included, into a SyncResult
 * with success false rather than letting it escape. getDeviceId supplies the per-install
 * identifier that goes into each batch.
 */
package com.dratetia.smileprintauto.print

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dratetia.smileprintauto.database.DevicePrintDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.UUID

/**
 * 인쇄 이력 동기화 워커
 * WorkManager를 사용하여 백그라운드에서 서버와 동기화
 */
class PrintSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "PrintSyncWorker"
        private const val SYNC_ENDPOINT = "https://api.example/api/print/sync/batch"
        /**
         * Caps one run at 50 records, and records beyond that wait for a later run.
         */
        private const val BATCH_SIZE = 50
        /**
         * Applied to both the connect and the read timeout, so one request can block for up to
         * about 30 seconds on each.
         */
        private const val TIMEOUT_MS = 30000
    }

    /**
     * Resolved when the worker is constructed, so every run uses the same database instance for
     * reads and status updates.
     */
    private val database = DevicePrintDatabase.getInstance(applicationContext)
    private val dao = database.devicePrintDao()

    override suspend fun doWork(): Result {
        Log.d(TAG, "Starting print sync work")

        try {
            // 1. pending 상태인 인쇄 기록 조회
            val pendingPrints = dao.getPendingSyncPrints(BATCH_SIZE)

            // An empty batch ends the run as a success without opening any network connection.
            if (pendingPrints.isEmpty()) {
                Log.d(TAG, "No pending prints to sync")
                return Result.success()
            }

            Log.d(TAG, "Syncing ${pendingPrints.size} prints")

            // 2. 서버에 동기화 요청
            val syncResult = syncBatch(pendingPrints)

            if (syncResult.success) {
                // 3. 성공한 항목 synced로 업데이트
                syncResult.syncedPrintIds.forEach { printId ->
                    dao.updateSyncStatus(printId, "synced", Date())
                }

                // 4. 검증 결과 처리
                syncResult.verifications.forEach { verification ->
                    Log.d(TAG, "Verification for ${verification.printId}: ${verification.status}")
                }

                // 5. 오래된 동기화 완료 기록 정리 (30일 이상)
                val thirtyDaysAgo = Date(System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000))
                dao.cleanOldSyncedRecords(thirtyDaysAgo)

                Log.d(TAG, "Sync completed successfully: ${syncResult.syncedPrintIds.size} records")
                return Result.success()

            } else {
                Log.e(TAG, "Sync failed: ${syncResult.errorMessage}")

                // 연속 실패 횟수 확인 후 필요시 failed 마킹
                if (runAttemptCount >= 3) {
                    // Only records whose own syncAttempts is at least 3 are marked "failed" with a
                    // null time, and the rest keep their current status.
                    pendingPrints.forEach { print ->
                        if (print.syncAttempts >= 3) {
                            dao.updateSyncStatus(print.printId, "failed", null)
                        }
                    }
                    return Result.failure()
                }

                // Earlier failures hand the whole batch back to WorkManager, which reschedules it
                // using its backoff policy.
                return Result.retry()
            }

        } catch (e: Exception) {
            Log.e(TAG, "Sync worker error", e)

            if (runAttemptCount < 3) {
                return Result.retry()
            }

            return Result.failure()
        }
    }

    /**
     * Produces a SyncResult for the given records and never throws, because any exception inside
     * is caught and becomes success false.
     */
    private suspend fun syncBatch(prints: List<com.dratetia.smileprintauto.database.DevicePrintEntity>): SyncResult {
        return withContext(Dispatchers.IO) {
            try {
                // 1. 요청 데이터 생성
                val batchId = UUID.randomUUID().toString()
                val deviceId = getDeviceId()

                val requestData = JSONObject().apply {
                    put("batchId", batchId)
                    put("deviceId", deviceId)
                    put("timestamp", System.currentTimeMillis())

                    val printsArray = JSONArray()
                    prints.forEach { print ->
                        val printObj = JSONObject().apply {
                            put("printId", print.printId)
                            put("printType", print.printType)
                            put("printSource", print.printSource)
                            put("jobId", print.jobId)
                            put("fcmMessageId", print.fcmMessageId)
                            put("imagePath", print.imagePath)
                            put("printMethod", print.printMethod)
                            put("printerModel", print.printerModel)
                            put("pageCount", print.pageCount)
                            // printSettings and metadata are stored as JSON text and are parsed so
                            // that they nest as objects. Text that does not parse throws, and the
                            // catch below then fails the whole batch.
                            put("printSettings", print.printSettings?.let { JSONObject(it) })
                            put("printStatus", print.printStatus)
                            put("errorCode", print.errorCode)
                            put("errorMessage", print.errorMessage)
                            put("metadata", print.metadata?.let { JSONObject(it) })
                            // Times are sent as epoch milliseconds. A null value such as
                            // completedAt removes that key from the object, so the field is left
                            // out.
                            put("printedAt", print.printedAt.time)
                            put("completedAt", print.completedAt?.time)
                        }
                        printsArray.put(printObj)
                    }
                    put("prints", printsArray)
                }

                // 2. HTTP 요청
                // AppSettings print_sync_url points the sync at another server (the whole endpoint URL).
                val endpoint = applicationContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                    .getString("print_sync_url", SYNC_ENDPOINT) ?: SYNC_ENDPOINT
                val url = URL(endpoint)
                // The preference value is passed to URL unchecked, so a malformed value throws
                // here and lands in the catch.
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.doInput = true
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")

                val responseCode: Int
                val responseBody: String
                try {
                    // 3. 데이터 전송
                    conn.outputStream.use { os ->
                        os.write(requestData.toString().toByteArray(Charsets.UTF_8))
                    }

                    // 4. 응답 처리
                    responseCode = conn.responseCode
                    // The body is read from inputStream only for 200. Any other code, including
                    // other 2xx codes, reads errorStream, which may be null and then yields an
                    // empty string.
                    responseBody = if (responseCode == HttpURLConnection.HTTP_OK) {
                        conn.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    }
                } finally {
                    // Disconnect runs in finally, so the connection is released even when writing
                    // or reading throws.
                    conn.disconnect()
                }

                // 5. 응답 파싱
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // A body that is not valid JSON throws here and becomes a failed SyncResult.
                    val jsonResponse = JSONObject(responseBody)
                    if (jsonResponse.optBoolean("success", false)) {
                        val data = jsonResponse.optJSONObject("data")
                        // Every id in the request counts as synced, whatever the response's data
                        // contains.
                        val syncedIds = prints.map { it.printId }

                        // 검증 결과 파싱
                        val verifications = mutableListOf<VerificationResult>()
                        val verificationsArray = data?.optJSONArray("verifications")
                        verificationsArray?.let { array ->
                            for (i in 0 until array.length()) {
                                // getString throws when printId or verification is missing, so one
                                // malformed entry turns the whole result into a failure. optString
                                // returns an empty string for a missing jobId.
                                val verObj = array.getJSONObject(i)
                                verifications.add(
                                    VerificationResult(
                                        printId = verObj.getString("printId"),
                                        jobId = verObj.optString("jobId"),
                                        status = verObj.getString("verification")
                                    )
                                )
                            }
                        }

                        SyncResult(
                            success = true,
                            syncedPrintIds = syncedIds,
                            verifications = verifications
                        )
                    } else {
                        SyncResult(
                            success = false,
                            errorMessage = jsonResponse.optString("errorMessage", "Sync failed")
                        )
                    }
                } else {
                    SyncResult(
                        success = false,
                        errorMessage = "HTTP error $responseCode: $responseBody"
                    )
                }

            } catch (e: Exception) {
                Log.e(TAG, "Sync batch error", e)
                SyncResult(
                    success = false,
                    errorMessage = e.message ?: "Unknown error"
                )
            }
        }
    }

    /**
     * On the first call it generates a random UUID and stores it with apply, which writes
     * asynchronously, and later calls return the stored value.
     */
    private fun getDeviceId(): String {
        val prefs = applicationContext.getSharedPreferences("device_info", Context.MODE_PRIVATE)
        var deviceId = prefs.getString("device_id", null)

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
        }

        return deviceId
    }

    /**
     * Only success is required, and failure results leave the id and verification lists empty.
     */
    data class SyncResult(
        val success: Boolean,
        val syncedPrintIds: List<String> = emptyList(),
        val verifications: List<VerificationResult> = emptyList(),
        val errorMessage: String? = null
    )

    /**
     * Holds one verification entry from the response. doWork only logs these values and does not
     * store them.
     */
    data class VerificationResult(
        val printId: String,
        val jobId: String?,
        val status: String
    )
}
