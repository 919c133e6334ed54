/*
 * Saves a print image into the service's cache directory and returns the file's absolute path, or
 * null when any step fails. The work runs on the IO dispatcher. A data URL is Base64-decoded
 * straight to a file. Any other string is fetched over HTTP, and a 3xx Location header is followed
 * by calling this function again. Every saved file gets a .jpg name built from the current
 * millisecond time, whatever the real format is, and an empty result is deleted before null is
 * returned.
 */
package com.dratetia.smileprintauto.fcm

import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

// 이미지 다운로드 (URL 지원)
internal suspend fun ForegroundPrintService.downloadImageBlock(imageUrl: String): String? = withContext(Dispatchers.IO) {
    // The outer catch turns any exception into a null result, including an invalid URL or the
    // rethrow from the streaming block.
    try {
        Log.d("ForegroundPrintService", "이미지 다운로드 시작: $imageUrl")

        // Base64 이미지 처리 (data:image로 시작하는 경우)
        if (imageUrl.startsWith("data:image")) {
            Log.d("ForegroundPrintService", "Base64 데이터 URL 감지 - 직접 디코딩 시작")

            // Base64 데이터 추출 (data:image/jpeg;base64,XXXXX 형태에서 XXXXX 부분만 추출)
            val base64Data = imageUrl.substringAfter("base64,")
            try {
                val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
                Log.d("ForegroundPrintService", "Base64 디코딩 성공 - 바이트 크기: ${imageBytes.size}")

                val imageFile = File(cacheDir, "fcm_print_${System.currentTimeMillis()}.jpg")
                FileOutputStream(imageFile).use { outputStream ->
                    outputStream.write(imageBytes)
                }

                Log.d("ForegroundPrintService", "Base64 이미지 파일 저장 완료: ${imageFile.absolutePath}")
                Log.d("ForegroundPrintService", "파일 크기: ${imageFile.length()} bytes")

                // An empty payload, such as nothing after "base64,", decodes to zero bytes, so the
                // file is deleted and null is returned.
                if (imageFile.exists() && imageFile.length() > 0) {
                    return@withContext imageFile.absolutePath
                } else {
                    Log.e("ForegroundPrintService", "Base64 이미지 파일이 비어있거나 존재하지 않음")
                    imageFile.delete()
                    return@withContext null
                }
            } catch (e: Exception) {
                Log.e("ForegroundPrintService", "Base64 디코딩 실패", e)
                return@withContext null
            }
        }

        // A non-HTTP scheme makes this cast throw, and the outer catch then returns null.
        val connection = URL(imageUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000  // 30초
        connection.readTimeout = 30000     // 30초
        connection.setRequestProperty("User-Agent", "SmilePrintAuto/1.0 Android")
        connection.connect()

        val responseCode = connection.responseCode
        Log.d("ForegroundPrintService", "HTTP 응답 코드: $responseCode")
        Log.d("ForegroundPrintService", "HTTP 응답 메시지: ${connection.responseMessage}")

        // 리다이렉션 처리
        if (responseCode in 301..399) {
            // Only statuses 301 to 399 are treated as redirects. The recursive call opens a fresh
            // connection, so the new address goes through the Base64 check and the whole download
            // again.
            val newUrl = connection.getHeaderField("Location")
            Log.d("ForegroundPrintService", "리다이렉션 감지: $newUrl")
            if (newUrl != null) {
                connection.disconnect()
                Log.d("ForegroundPrintService", "리다이렉션된 URL로 재시도: $newUrl")
                return@withContext downloadImageBlock(newUrl)
            } else {
                Log.e("ForegroundPrintService", "리다이렉션 URL이 비어있음")
                return@withContext null
            }
        }

        // Status 300 and every status outside 200..299 end here with null.
        if (responseCode !in 200..299) {
            Log.e("ForegroundPrintService", "HTTP 오류 응답: $responseCode - ${connection.responseMessage}")

            // 응답 본문 읽기 (디버깅용)
            try {
                // The error body is read only for the log. errorStream can be null when there is
                // no body, and a failure while reading it is swallowed so the method still returns
                // null.
                val errorStream = connection.errorStream
                if (errorStream != null) {
                    val errorBody = errorStream.bufferedReader().use { it.readText() }
                    Log.e("ForegroundPrintService", "오류 응답 내용: $errorBody")
                    errorStream.close()
                }
            } catch (e: Exception) {
                Log.e("ForegroundPrintService", "오류 스트림 읽기 실패", e)
            }
            connection.disconnect()
            return@withContext null
        }

        // 응답 헤더 확인
        val contentType = connection.getHeaderField("Content-Type")
        Log.d("ForegroundPrintService", "Content-Type: $contentType")
        // contentLength is -1 when the length is unknown. Only exactly 0 triggers the warning, and
        // the download proceeds in every case.
        val contentLength = connection.contentLength
        Log.d("ForegroundPrintService", "Content-Length: $contentLength bytes")

        if (contentLength == 0) {
            Log.w("ForegroundPrintService", "경고: 다운로드할 컨텐츠 길이가 0입니다")
        }

        val inputStream = connection.inputStream
        if (inputStream == null) {
            Log.e("ForegroundPrintService", "입력 스트림이 null입니다")
            connection.disconnect()
            return@withContext null
        }

        val imageFile = File(cacheDir, "fcm_print_${System.currentTimeMillis()}.jpg")

        var totalBytesRead = 0L
        try {
            FileOutputStream(imageFile).use { outputStream ->
                val buffer = ByteArray(8192)
                var bytesRead: Int

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead

                    // 진행 상황 로그 (10MB마다)
                    if (totalBytesRead % (10 * 1024 * 1024) == 0L) {
                        // This log fires only when the running total lands exactly on a multiple
                        // of 10,485,760 bytes after a chunk. A read can return fewer than 8192
                        // bytes, so some boundaries are skipped.
                        Log.d("ForegroundPrintService", "다운로드 진행: ${totalBytesRead / (1024 * 1024)} MB")
                    }
                }
            }
        } catch (e: Exception) {
            // A partial file is removed, and the exception goes on to the outer catch.
            imageFile.delete()
            throw e
        } finally {
            // The nested finally makes disconnect run even if close throws.
            try {
                inputStream.close()
            } finally {
                connection.disconnect()
            }
        }

        Log.d("ForegroundPrintService", "이미지 다운로드 완료: ${imageFile.absolutePath}")
        Log.d("ForegroundPrintService", "다운로드된 파일 크기: $totalBytesRead bytes")

        // 파일 존재 및 크기 확인
        if (totalBytesRead == 0L || !imageFile.exists() || imageFile.length() == 0L) {
            // A zero-byte body, for example a 200 response with Content-Length 0, ends here with
            // the file deleted.
            Log.e("ForegroundPrintService", "다운로드된 파일이 비어있거나 존재하지 않음")
            imageFile.delete()
            return@withContext null
        }

        // The caller receives only the path, and this function never deletes a successfully saved
        // file.
        imageFile.absolutePath
    } catch (e: Exception) {
        Log.e("ForegroundPrintService", "이미지 다운로드 실패: ${e.javaClass.simpleName}", e)
        Log.e("ForegroundPrintService", "오류 메시지: ${e.message}")
        e.printStackTrace()
        null
    }
}
