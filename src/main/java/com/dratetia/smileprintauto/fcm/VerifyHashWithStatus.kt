/*
 * Sends a job's image URL and client-computed hash to the print service's verify-hash endpoint on
 * the IO dispatcher and reduces the outcome to a Boolean. The base URL comes from the
 * "print_service_url" entry in the "AppSettings" preferences, with the verify-hash path appended.
 * Only an HTTP 200 response whose JSON has verified=true yields true. Any other status, a false or
 * missing flag, or any exception yields false, so callers cannot tell a hash mismatch from a
 * network failure.
 */
package com.dratetia.smileprintauto.fcm

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val TAG = "ForegroundPrintService"

/**
 * 해시 검증 (상태값 반환을 위한 래퍼)
 */
suspend fun ForegroundPrintService.verifyHashWithStatusBlock(jobId: String, imageUrl: String, clientHash: String): Boolean = withContext(Dispatchers.IO) {
    // Declared outside the try so the catch block can still disconnect a connection that failed
    // partway through the request.
    var openConnection: HttpURLConnection? = null
    try {
        val verifyUrl = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("print_service_url", "https://print-service.example/api") + "/caricature/verify-hash"

        Log.d(TAG, "해시 검증 URL: $verifyUrl")
        Log.d(TAG, "검증 요청 - jobId: $jobId, imageUrl: $imageUrl, imageHash: $clientHash")

        val connection = URL(verifyUrl).openConnection() as HttpURLConnection
        openConnection = connection
        connection.apply {
            requestMethod = "POST"
            doOutput = true
            // Both timeouts are 15 seconds, and a timeout exception ends in the outer catch, which
            // returns false.
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "SmilePrintAuto/1.0 Android")
        }

        // 요청 Body 작성
        val json = JSONObject().apply {
            put("jobId", jobId)
            put("imageUrl", imageUrl)
            put("imageHash", clientHash)
        }

        val requestBody = json.toString()
        Log.d(TAG, "요청 Body: $requestBody")

        // The body must be written before responseCode is read, because reading responseCode sends
        // the request. Kotlin's toByteArray encodes as UTF-8.
        connection.outputStream.use { os ->
            os.write(requestBody.toByteArray())
        }

        val responseCode = connection.responseCode
        Log.d(TAG, "해시 검증 응답 코드: $responseCode")

        if (responseCode == HttpURLConnection.HTTP_OK) {
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            Log.d(TAG, "해시 검증 응답 전체: $response")

            val result = JSONObject(response)

            // 응답의 모든 키 출력
            val keys = result.keys()
            Log.d(TAG, "응답 키 목록: ${keys.asSequence().toList()}")

            // A 200 response without a "verified" key counts as a failure, because optBoolean
            // falls back to false.
            val verified = result.optBoolean("verified", false)

            if (verified) {
                Log.d(TAG, "✅ 해시 검증 성공 (verified=true)")
                true
            } else {
                Log.e(TAG, "❌ 해시 검증 실패 (verified=false)")

                // 실패 사유가 있다면 출력
                val message = result.optString("message", "")
                if (message.isNotEmpty()) {
                    Log.e(TAG, "실패 사유: $message")
                }

                false
            }
        } else {
            Log.e(TAG, "❌ 해시 검증 실패: HTTP $responseCode")

            try {
                // errorStream may be null when the server sent no body, and the safe calls then
                // skip logging. A read failure is caught here, so the method still reaches
                // disconnect and returns false.
                val errorResponse = connection.errorStream?.bufferedReader()?.use { it.readText() }
                if (errorResponse != null) {
                    Log.e(TAG, "오류 응답 내용: $errorResponse")
                }
            } catch (e: Exception) {
                Log.e(TAG, "오류 응답 읽기 실패: ${e.message}")
            }

            connection.disconnect()
            false
        }
    } catch (e: Exception) {
        // This is also reached when a 200 body is not valid JSON, because the JSONObject
        // constructor throws.
        Log.e(TAG, "❌ 해시 검증 오류: ${e.message}", e)
        e.printStackTrace()
        openConnection?.disconnect()
        false
    }
}
