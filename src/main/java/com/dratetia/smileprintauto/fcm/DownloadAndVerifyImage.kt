/*
 * Downloads a print job's image into the service's cache directory on an IO thread, computing a
 * SHA-256 digest while the bytes stream to disk. The file is kept only if that digest matches the
 * caller's hash or, when that hash is empty, passes verifyHashWithStatusBlock. Each failure
 * (non-200 status, hash mismatch, empty file or exception) deletes that attempt's file where one
 * was created and retries after a growing pause. After three attempts it gives up and returns
 * null; on success it returns the absolute path of the kept file.
 */
package com.dratetia.smileprintauto.fcm

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val TAG = "ForegroundPrintService"

/**
 * 이미지 다운로드 및 Hash 검증 (SHA-256)
 * @param jobId 작업 ID
 * @param imageUrl 다운로드할 image_url
 * @param serverHash 서버 해시 (빈 문자열일 수 있음 - POST API로 검증)
 * @return 저장된 파일 경로 또는 null (실패 시)
 */
internal suspend fun ForegroundPrintService.downloadAndVerifyImageBlock(
    jobId: String,
    imageUrl: String,
    serverHash: String
) : String? = withContext(Dispatchers.IO) {
    // Attempts are counted from zero, and a failure on index 2 returns null instead of pausing.
    // The pauses are therefore 1000 ms after the first failure and 2000 ms after the second.
    val maxRetries = 3
    var retryCount = 0

    while (retryCount < maxRetries) {
        // Reset on each attempt so the catch block deletes only the failing attempt's file, or
        // nothing if the exception came before a file was chosen.
        var partialFile: java.io.File? = null
        try {
            Log.d(TAG, "=== 이미지 다운로드 및 Hash 검증 시도 ${retryCount+1}/$maxRetries ===")
            Log.d(TAG, "JobId: $jobId")
            Log.d(TAG, "ImageUrl: $imageUrl")

            // 1. HTTP 연결 및 파일 다운로드 (스트리밍)
            Log.d(TAG, "1. 이미지 스트리밍 다운로드 중...")

            val url = java.net.URL(imageUrl)
            val connection = url.openConnection() as java.net.HttpURLConnection

            // 캐시 디렉토리의 임시 파일 (FCM용)
            val fileName = "fcm_print_${jobId}_${System.currentTimeMillis()}.jpg"
            // The millisecond timestamp gives each attempt its own file name, so a retry never
            // writes over an earlier attempt's file for the same job.
            val imageFile = java.io.File(cacheDir, fileName)
            partialFile = imageFile

            val localHash = try {
                connection.connectTimeout = 30000  // 30초
                connection.readTimeout = 30000      // 30초
                connection.setRequestProperty("User-Agent", "SmilePrintAuto/1.0 Android")
                connection.connect()

                val responseCode = connection.responseCode
                // Set on every attempt that gets a response, so after the last failure it holds
                // the latest status.
                lastHttpStatusCode = responseCode  // 마지막 HTTP 상태 코드 저장
                Log.d(TAG, "HTTP 응답 코드: $responseCode")

                // On a non-200 status nothing has been written yet, so there is no file to delete.
                // The continue and return here still pass through the finally block, which
                // disconnects.
                if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "❌ HTTP 오류 응답: $responseCode - ${connection.responseMessage}")
                    if (retryCount < maxRetries - 1) {
                        Log.w(TAG, "재시도 대기 중... (${retryCount + 1}/$maxRetries)")
                        delay(1000L * (retryCount + 1)) // 1초 * 재시도 횟수
                        retryCount++
                        continue
                    }
                    return@withContext null
                }

                // 스트리밍: 입력 스트림을 읽으며 파일 쓰기와 해시 계산을 동시에 수행
                val digest = java.security.MessageDigest.getInstance("SHA-256")
                var totalBytes = 0L

                connection.inputStream.use { input ->
                    imageFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int

                        // The digest is fed exactly the bytes written, so the hash describes the
                        // saved file without reading it back.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            // 파일에 쓰기
                            output.write(buffer, 0, bytesRead)
                            // Hash 계산
                            digest.update(buffer, 0, bytesRead)
                            totalBytes += bytesRead
                        }
                    }
                }

                Log.d(TAG, "✅ 다운로드 완료: $totalBytes bytes")

                // Hash 계산 완료
                val messageDigest = digest.digest()
                // HashByteFormatter turns each digest byte into text, and the pieces are joined
                // with no separator. Because the check below is case-sensitive string equality,
                // serverHash must be in the same form.
                val hash = messageDigest.joinToString("", transform = HashByteFormatter)
                Log.d(TAG, "로컬 해시: $hash")
                hash
            } finally {
                connection.disconnect()
            }

            // 2. Hash 검증
            Log.d(TAG, "2. 서버 해시 검증 중...")
            // An empty serverHash selects the server-side check. Any non-empty value is compared
            // locally and is never passed to verifyHashWithStatusBlock.
            if (serverHash.isNotEmpty()) {
                Log.d(TAG, "서버 해시 (FCM): $serverHash")
                // FCM에서 받은 경우 바로 해시 비교
                if (serverHash != localHash) {
                    Log.e(TAG, "❌ 해시 검증 실패 - 해시 불일치 (시도 ${retryCount+1}/$maxRetries)")
                    Log.e(TAG, "서버 해시: $serverHash")
                    Log.e(TAG, "로컬 해시: $localHash")
                    imageFile.delete()

                    if (retryCount < maxRetries - 1) {
                        Log.w(TAG, "재시도 대기 중... (${retryCount + 1}/$maxRetries)")
                        delay(1000L * (retryCount + 1)) // 1초 * 재시도 횟수
                        retryCount++
                        continue
                    }
                    return@withContext null
                }
                Log.d(TAG, "✅ 해시 검증 성공 - 원본 이미지 확인됨 (FCM 해시 비교)")
            } else {
                Log.w(TAG, "\u26a0\ufe0f 서버 해시가 없습니다 - POST API로 검증합니다")
                // 해시가 없으면 POST API로 검증
                val isHashVerified = verifyHashWithStatusBlock(jobId, imageUrl, localHash)
                if (!isHashVerified) {
                    Log.e(TAG, "❌ 해시 검증 실패 (시도 ${retryCount+1}/$maxRetries)")
                    imageFile.delete()

                    if (retryCount < maxRetries - 1) {
                        Log.w(TAG, "재시도 대기 중... (${retryCount + 1}/$maxRetries)")
                        delay(1000L * (retryCount + 1)) // 1초 * 재시도 횟수
                        retryCount++
                        continue
                    }
                    return@withContext null
                }
                Log.d(TAG, "✅ 해시 검증 성공 - 원본 이미지 확인됨 (POST API 검증)")
            }

            // 파일 존재 및 크기 확인
            if (imageFile.exists() && imageFile.length() > 0) {
                Log.d(TAG, "✅ 최종 검증 성공 - 원본 이미지입니다")
                Log.d(TAG, "이미지 저장: ${imageFile.absolutePath}")
                return@withContext imageFile.absolutePath
            } else {
                Log.e(TAG, "❌ 파일 저장 실패")
                if (retryCount < maxRetries - 1) {
                    Log.w(TAG, "재시도 대기 중... (${retryCount + 1}/$maxRetries)")
                    delay(1000L * (retryCount + 1)) // 1초 * 재시도 횟수
                    retryCount++
                    continue
                }
                return@withContext null
            }

        } catch (e: Exception) {
            // Exceptions from connecting, streaming, hashing or the server check all land here and
            // follow the same retry schedule as the other failures.
            Log.e(TAG, "❌ 이미지 다운로드 및 검증 오류 (시도 ${retryCount+1}/$maxRetries): ${e.javaClass.simpleName}", e)
            Log.e(TAG, "오류 메시지: ${e.message}")
            e.printStackTrace()
            partialFile?.delete()
            if (retryCount < maxRetries - 1) {
                Log.w(TAG, "재시도 대기 중... (${retryCount + 1}/$maxRetries)")
                delay(1000L * (retryCount + 1)) // 1초 * 재시도 횟수
                retryCount++
                continue
            }
            return@withContext null
        }
    }

    Log.e(TAG, "❌ 이미지 다운로드 및 검증 최종 실패 - $maxRetries 회 모두 실패")
    null
}
