/*
 * Talks to a print-queue HTTP server for a printing device: it claims a given job, asks the queue
 * for the next job, and reports a job's status. Each suspend call moves to the IO dispatcher,
 * builds a JSON body containing the device ID, POSTs it through one shared OkHttp client and maps
 * the reply into one of the three response data classes. The base URL is read again from
 * preferences on every call, so a changed setting takes effect on the next request. HTTP errors,
 * empty bodies and caught exceptions all come back as a response with success false and a message,
 * not as a thrown exception.
 */
package com.dratetia.smileprintauto.fcm

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 인쇄 작업 선점 및 상태 업데이트 API 클라이언트
 */
class PrintJobApiClient(private val context: Context) {
    
    companion object {
        private const val TAG = "PrintJobApiClient"
        private const val SERVER_URL = "https://print-queue-api.example/api"
        /**
         * Media type for every request body the three calls send.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
    
    /**
     * Result of claimJob. On any failure path only success, claimed and message are set, and the
     * other fields keep these defaults.
     */
    data class ClaimResponse(
        val success: Boolean,
        val claimed: Boolean,
        val jobId: String? = null,
        val imageUrl: String? = null,
        val imageHash: String? = null,
        val priority: Int = 1,
        val message: String? = null,
        val claimedBy: String? = null
    )
    
    /**
     * Result of claimNextJob. The defaults (density 12, copies 1, priority 3) apply when there is
     * no job or the call failed. They are also the fallbacks used when a job reply omits those
     * fields.
     */
    data class ClaimNextJobResponse(
        val success: Boolean,
        val hasJob: Boolean,
        val message: String? = null,
        val jobId: String? = null,
        val queueId: String? = null,
        val imageUrl: String? = null,
        val imageHash: String? = null,
        val density: Int = 12,
        val copies: Int = 1,
        val priority: Int = 3
    )
    
    /**
     * Result of updateJobStatus. jobId and status stay null only on the failure paths.
     */
    data class StatusUpdateResponse(
        val success: Boolean,
        val message: String? = null,
        val jobId: String? = null,
        val status: String? = null
    )
    
    /**
     * Shared by all calls. A connect, read or write that exceeds 10 seconds throws, and the
     * calling method turns that into a "네트워크 오류" message.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    // AppSettings "print_queue_api_url" points the client at another server; SERVER_URL is the default.
    private val serverUrl: String
        get() = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("print_queue_api_url", SERVER_URL) ?: SERVER_URL
    
    /**
     * 인쇄 작업 선점 요청
     *
     * @param jobId 작업 ID
     * @param deviceId 선점할 디바이스 ID
     * @return Claim 응답
     */
    suspend fun claimJob(
        jobId: String,
        deviceId: String
    ): ClaimResponse = withContext(Dispatchers.IO) {
        // Everything below, including JSONObject parsing a 2xx body that is not JSON, is covered
        // by the catch at the end.
        try {
            Log.d(TAG, "작업 선점 요청 시작 - jobId: $jobId, deviceId: $deviceId")
            
            // jobId is placed into the path as given, with no encoding applied here.
            val baseUrl = "$serverUrl/print/job/$jobId/claim"
            
            val json = JSONObject().apply {
                put("deviceId", deviceId)
            }
            
            val requestBody = json.toString().toRequestBody(JSON)
            
            val request = Request.Builder()
                .url(baseUrl)
                .post(requestBody)
                .build()
            
            // execute() blocks the thread, which the surrounding Dispatchers.IO context allows.
            val response = client.newCall(request).execute()
            // A missing body becomes an empty string, which the check below treats as a failure.
            val responseBody = response.body?.string() ?: ""
            Log.d(TAG, "Claim 응답: code=${response.code}, body=$responseBody")
            
            // Needs both a 2xx code and a non-empty body. For example, a 204 with no body is
            // reported as failure with the message "HTTP 204: ".
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                val jsonResponse = JSONObject(responseBody)
                // Both flags are read from the top level and default to false. A reply that lacks
                // "claimed" therefore counts as not claimed, even when success is true.
                val success = jsonResponse.optBoolean("success", false)
                val claimed = jsonResponse.optBoolean("claimed", false)
                
                // All per-job fields come from the nested "data" object. When it is missing, every
                // field below falls back.
                val data = jsonResponse.optJSONObject("data")
                
                // If data is {"jobId":"","priority":2}, jobId falls back to the argument, imageUrl
                // becomes null, priority is 2 and claimedBy is "". message is "" when the
                // top-level key is absent.
                return@withContext ClaimResponse(
                    success = success,
                    claimed = claimed,
                    jobId = data?.optString("jobId")?.takeIf { it.isNotEmpty() } ?: jobId,
                    imageUrl = data?.optString("imageUrl")?.takeIf { it.isNotEmpty() },
                    imageHash = null, // imageHash는 응답에서 읽지 않음
                    priority = data?.optInt("priority", 1) ?: 1,
                    message = jsonResponse.optString("message"),
                    claimedBy = data?.optString("claimedBy") ?: ""
                )
            } else {
                // The message keeps only the first 100 characters of the body, so a long error
                // page does not fill it.
                Log.e(TAG, "작업 선점 실패 - HTTP ${response.code}: $responseBody")
                return@withContext ClaimResponse(
                    success = false,
                    claimed = false,
                    message = "HTTP ${response.code}: ${responseBody.take(100)}"
                )
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "작업 선점 요청 실패", e)
            // e.message may be null, which gives the text "네트워크 오류: null".
            return@withContext ClaimResponse(
                success = false,
                claimed = false,
                message = "네트워크 오류: ${e.message}"
            )
        }
    }
    
    /**
     * 작업 상태 업데이트
     * 
     * @param jobId 작업 ID
     * @param deviceId 디바이스 ID
     * @param status 작업 상태 ("processing", "completed", "failed", "claimed")
     * @param errorCode 에러 코드 (실패 시)
     * @param errorMessage 에러 메시지 (실패 시)
     * @return 상태 업데이트 응답
     */
    suspend fun updateJobStatus(
        jobId: String,
        deviceId: String,
        status: String,
        errorCode: String? = null,
        errorMessage: String? = null
    ): StatusUpdateResponse = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "📡 ===== 작업 상태 업데이트 시작 =====")
            Log.d(TAG, "📡 JobId: $jobId")
            Log.d(TAG, "📡 DeviceId: $deviceId")
            Log.d(TAG, "📡 Status: $status")
            Log.d(TAG, "📡 ErrorCode: ${errorCode ?: "없음"}")
            Log.d(TAG, "📡 ErrorMessage: ${errorMessage ?: "없음"}")
            
            // Same path pattern as claimJob, ending in /status instead of /claim.
            val baseUrl = "$serverUrl/print/job/$jobId/status"
            Log.d(TAG, "📡 요청 URL: $baseUrl")
            
            // errorCode and errorMessage are added only when non-null. A failure update could send
            // {"deviceId":"d1","status":"failed","errorCode":"TIMEOUT"}, while a plain progress
            // update sends only deviceId and status.
            val json = JSONObject().apply {
                put("deviceId", deviceId)
                put("status", status)
                if (errorCode != null) {
                    put("errorCode", errorCode)
                }
                if (errorMessage != null) {
                    put("errorMessage", errorMessage)
                }
            }
            
            Log.d(TAG, "📡 요청 Body: $json")
            
            val requestBody = json.toString().toRequestBody(JSON)
            
            val request = Request.Builder()
                .url(baseUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            Log.d(TAG, "📡 응답 코드: ${response.code}")
            Log.d(TAG, "📡 응답 Body: $responseBody")
            
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                val jsonResponse = JSONObject(responseBody)
                val data = jsonResponse.optJSONObject("data")
                
                // Unlike claimJob, success defaults to true here. A 2xx JSON body with no
                // "success" key is therefore reported as a successful update.
                val updateSuccess = jsonResponse.optBoolean("success", true)
                val updateMessage = jsonResponse.optString("message")
                
                Log.d(TAG, "📡 ✅ 상태 업데이트 성공")
                Log.d(TAG, "📡 ✅ Success: $updateSuccess")
                Log.d(TAG, "📡 ✅ Message: $updateMessage")
                Log.d(TAG, "📡 ===== 작업 상태 업데이트 완료 =====")
                
                // jobId and status echo the server's data object when present and non-empty;
                // otherwise they echo the arguments that were sent.
                return@withContext StatusUpdateResponse(
                    success = updateSuccess,
                    message = updateMessage,
                    jobId = data?.optString("jobId")?.takeIf { it.isNotEmpty() } ?: jobId,
                    status = data?.optString("status")?.takeIf { it.isNotEmpty() } ?: status
                )
            } else {
                Log.e(TAG, "📡 ❌ 상태 업데이트 실패")
                Log.e(TAG, "📡 ❌ HTTP Code: ${response.code}")
                Log.e(TAG, "📡 ❌ Response: $responseBody")
                Log.e(TAG, "📡 ===== 작업 상태 업데이트 실패 =====")
                // jobId and status are left null here, so callers can only rely on success and
                // message after a failure.
                return@withContext StatusUpdateResponse(
                    success = false,
                    message = "HTTP ${response.code}: ${responseBody.take(100)}"
                )
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "📡 ❌ 작업 상태 업데이트 예외 발생", e)
            Log.e(TAG, "📡 ❌ 예외 메시지: ${e.message}")
            Log.e(TAG, "📡 ===== 작업 상태 업데이트 실패 (예외) =====")
            return@withContext StatusUpdateResponse(
                success = false,
                message = "네트워크 오류: ${e.message}"
            )
        }
    }
    
    /**
     * 다음 작업 요청 (Queue 기반)
     * 큐에서 다음 작업을 가져옴
     * 
     * @param deviceId 디바이스 ID
     * @param location 디바이스 위치
     * @return 다음 작업 응답
     */
    suspend fun claimNextJob(
        deviceId: String,
        location: String
    ): ClaimNextJobResponse = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "🔄 다음 작업 요청 시작 - deviceId: $deviceId, location: $location")
            
            // The call is not tied to any job ID. The server chooses the job from deviceId and
            // location.
            val baseUrl = "$serverUrl/queue/claim-next"
            
            val json = JSONObject().apply {
                put("deviceId", deviceId)
                put("location", location)
            }
            
            val requestBody = json.toString().toRequestBody(JSON)
            
            val request = Request.Builder()
                .url(baseUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            Log.d(TAG, "🔄 다음 작업 응답: code=${response.code}, body=$responseBody")
            
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                val jsonResponse = JSONObject(responseBody)
                val success = jsonResponse.optBoolean("success", false)
                // A reply without "hasJob" is treated as an empty queue.
                val hasJob = jsonResponse.optBoolean("hasJob", false)
                val message = jsonResponse.optString("message", "")
                
                // Job fields are read from the top level here, not from a "data" object as in
                // claimJob.
                if (hasJob) {
                    // Missing string fields become "" rather than null, so callers must test for
                    // emptiness. For example, {"success":true,"hasJob":true,"jobId":"j1"} yields
                    // queueId "", imageUrl "", imageHash "", density 12, copies 1 and priority 3.
                    val jobId = jsonResponse.optString("jobId", "")
                    Log.d(TAG, "🔄 ✅ 다음 작업 있음: $jobId")
                    
                    return@withContext ClaimNextJobResponse(
                        success = success,
                        hasJob = true,
                        message = message,
                        jobId = jobId,
                        queueId = jsonResponse.optString("queueId", ""),
                        imageUrl = jsonResponse.optString("imageUrl", ""),
                        imageHash = jsonResponse.optString("imageHash", ""),
                        density = jsonResponse.optInt("density", 12),
                        copies = jsonResponse.optInt("copies", 1),
                        priority = jsonResponse.optInt("priority", 3)
                    )
                } else {
                    Log.d(TAG, "🔄 📭 다음 작업 없음")
                    // success is passed through as the server sent it, so "no job" can come with
                    // success true or false.
                    return@withContext ClaimNextJobResponse(
                        success = success,
                        hasJob = false,
                        message = message
                    )
                }
            } else {
                Log.e(TAG, "🔄 ❌ 다음 작업 요청 실패 - HTTP ${response.code}: $responseBody")
                return@withContext ClaimNextJobResponse(
                    success = false,
                    hasJob = false,
                    message = "HTTP ${response.code}: ${responseBody.take(100)}"
                )
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "🔄 ❌ 다음 작업 요청 예외", e)
            return@withContext ClaimNextJobResponse(
                success = false,
                hasJob = false,
                message = "네트워크 오류: ${e.message}"
            )
        }
    }
    
    /**
     * 작업 상태 상수
     */
    object JobStatus {
        /**
         * Values for updateJobStatus's status parameter. They are sent as plain strings and are
         * not checked by this client.
         */
        const val CLAIMED = "claimed"
        const val PROCESSING = "processing"
        const val COMPLETED = "completed"
        const val FAILED = "failed"
    }
    
    /**
     * 에러 코드 상수
     */
    object ErrorCodes {
        /**
         * Values for updateJobStatus's errorCode parameter. The client forwards them verbatim and
         * does not restrict errorCode to this set.
         */
        const val IMAGE_ACCESS_DENIED = "IMAGE_ACCESS_DENIED"
        const val IMAGE_DOWNLOAD_FAILED = "IMAGE_DOWNLOAD_FAILED"
        const val IMAGE_NOT_FOUND = "IMAGE_NOT_FOUND"
        const val IMAGE_PROCESSING_FAILED = "IMAGE_PROCESSING_FAILED"
        const val IMAGE_URL_INVALID = "IMAGE_URL_INVALID"
        const val PRINT_COMMAND_FAILED = "PRINT_COMMAND_FAILED"
        const val BLUETOOTH_DISCONNECTED = "BLUETOOTH_DISCONNECTED"
        const val PRINTER_OUT_OF_PAPER = "PRINTER_OUT_OF_PAPER"
        const val PRINTER_PAPER_JAM = "PRINTER_PAPER_JAM"
        const val PRINTER_OVERHEATING = "PRINTER_OVERHEATING"
        const val PRINTER_LOW_BATTERY = "PRINTER_LOW_BATTERY"
        const val TIMEOUT = "TIMEOUT"
        const val DEVICE_PERMISSION_DENIED = "DEVICE_PERMISSION_DENIED"
        const val UNKNOWN_ERROR = "UNKNOWN_ERROR"
    }
}
