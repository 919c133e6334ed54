package com.dratetia.smileprintauto.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dratetia.smileprintauto.R
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import java.io.File

/**
 * This service claims, downloads, prints and reports server print jobs while running in the
 * foreground under notification ID 1001.
 */
class ForegroundPrintService : Service() {

    private var printJobApiClient: PrintJobApiClient? = null
    private var unifiedPrinterManager: UnifiedPrinterManager? = null
    private lateinit var wakeLock: PowerManager.WakeLock


    // 디바이스 ID (등록 성공 후 설정)
    private var currentDeviceId: String? = null

    // HTTP 상태 코드를 저장
    @Volatile
    var lastHttpStatusCode: Int = 0

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26. Below that, notifications ignore the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            
            // 서비스 실행 채널
            val serviceChannel = NotificationChannel(
                "print_service_channel",
                "인쇄 서비스",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "인쇄 서비스 상태 표시"
                setShowBadge(false)
            }
            
            // 에러 채널
            val errorChannel = NotificationChannel(
                "print_error_channel",
                "인쇄 오류",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "인쇄 오류 표시"
                setShowBadge(true)
            }
            
            // Re-creating an existing channel does not reset the importance the user chose. It
            // only updates the name and description.
            notificationManager.createNotificationChannels(listOf(serviceChannel, errorChannel))
        }
    }

    private fun startForegroundService() {
        val intent = Intent(this, com.dratetia.smileprintauto.MainActivity::class.java)
        // FLAG_IMMUTABLE is mandatory for PendingIntents from API 31. FLAG_UPDATE_CURRENT
        // refreshes extras on an existing intent with request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, "print_service_channel")
            .setContentTitle("인쇄 서비스 실행 중")
            .setContentText("인쇄 작업을 처리하고 있습니다")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 on, startForeground takes a service type. Here it is data sync, and it
            // must match what the manifest declares for this service.
            startForeground(1001, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1001, notification)
        }
    }
    
    // 페이지 크기를 포함한 인쇄 작업 처리
    private suspend fun processPrintJob(jobId: String, imageUrl: String, imageHash: String, 
                                       priority: Int, density: Int, printerIp: String?, pageWidth: Int, pageHeight: Int, printCount: Int): Boolean {
        Log.d("ForegroundPrintService", "========== 푸쉬알림 작업 처리 시작 ==========")
        Log.d("ForegroundPrintService", "JobId: $jobId")
        Log.d("ForegroundPrintService", "ImageUrl: $imageUrl")
        Log.d("ForegroundPrintService", "ImageHash: $imageHash")
        Log.d("ForegroundPrintService", "Priority: $priority")
        Log.d("ForegroundPrintService", "Density: $density (0인 경우 기존 로직 사용)")
        Log.d("ForegroundPrintService", "PrinterIP: ${printerIp ?: "없음 (설정된 프린터 사용)"}")
        
        // 페이지 크기 정보 로깅
        val pageInfo = if (pageWidth > 0 && pageHeight > 0) {
            "${pageWidth}x${pageHeight} points"
        } else {
            "기본(A4: 595x842)"
        }
        // The A4 default text is used only for logging. pageWidth and pageHeight are passed to
        // printImage unchanged, even when they are 0.
        Log.d("ForegroundPrintService", "PageSize: $pageInfo")
        Log.d("ForegroundPrintService", "PrintCount: $printCount (인쇄 매수)")
        
        // WakeLock 획득 및 타임아웃 설정 (3분)
        if (!wakeLock.isHeld) {
            // 3 × 60 × 1000 = 180000 ms. The timeout lets the system release the lock even if the
            // finally block never runs.
            wakeLock.acquire(3 * 60 * 1000L /*3분*/)
            Log.d("ForegroundPrintService", "WakeLock 획득 - 3분 타임아웃 설정")
        }
        
        // 디바이스 ID 가져오기 (등록 성공 후 저장된 값 사용)
        val deviceId = currentDeviceId ?: DeviceRegistrationManager.getDeviceId(this)
        // The ID stored at registration is preferred. Otherwise it falls back to
        // DeviceRegistrationManager.
        Log.d("ForegroundPrintService", "Device ID: $deviceId")

        var success = false
        // 작업 선점 성공 여부 (실패 상태 보고 여부 결정)
        var claimedSuccessfully = false
        var downloadedFilePath: String? = null
        
        try {
            // 1. 프린터 연결 확인
            Log.d("ForegroundPrintService", "===== 1단계: 프린터 연결 상태 확인 =====")
            updateNotification("프린터 확인 중", "프린터 연결 상태를 확인하고 있습니다")
            
            if (!checkPrinterConnection()) {
                Log.e("ForegroundPrintService", "프린터가 연결되지 않음 - 작업 중단")
                throw Exception("프린터가 연결되지 않았습니다")
            }
            Log.d("ForegroundPrintService", "프린터 연결 확인 완료: ${unifiedPrinterManager?.getCurrentPrinterTypeString()}")
            
            // 2. 작업 선점 요청
            Log.d("ForegroundPrintService", "===== 2단계: 작업 선점 요청 =====")
            updateNotification("작업 선점 중", "인쇄 작업을 선점하고 있습니다")
            
            val claimResponse = printJobApiClient?.claimJob(jobId, deviceId)
            Log.d("ForegroundPrintService", "Claim 응답: success=${claimResponse?.success}, claimed=${claimResponse?.claimed}")
            // A null response is treated as a rejected claim. It can come from a null client or
            // from a call that returns null. Both success and claimed must be true to continue.
            if (claimResponse == null || !claimResponse.success || !claimResponse.claimed) {
                val message = claimResponse?.message ?: "작업 선점 실패"
                Log.w("ForegroundPrintService", "작업 선점 실패: $message")
                throw Exception(message)
            }
            // This is set only after the server grants the claim. A failed printer check or a
            // failed claim is never reported to the server as "failed", so another device can
            // still take the job.
            claimedSuccessfully = true
            Log.d("ForegroundPrintService", "인쇄 작업 선점 성공 jobId=$jobId deviceId:$deviceId")
            
            // 3. 이미지 다운로드 및 Hash 검증
            Log.d("ForegroundPrintService", "===== 3단계: 이미지 다운로드 및 Hash 검증 =====")
            updateNotification("이미지 다운로드 중", "서버에서 이미지를 다운로드하고 검증하고 있습니다")
            
            // claimResponse의 URL 사용, 없으면 원본 URL 사용
            val actualImageUrl = claimResponse.imageUrl ?: imageUrl
            // Values from the claim response take precedence. The push-supplied URL and hash are
            // used only when the server returns null for them.
            val actualImageHash = claimResponse.imageHash ?: imageHash
            
            Log.d("ForegroundPrintService", "이미지 URL: $actualImageUrl")
            Log.d("ForegroundPrintService", "서버 Hash: $actualImageHash")
            
            downloadedFilePath = downloadAndVerifyImage(jobId, actualImageUrl, actualImageHash)
            if (downloadedFilePath == null) {
                Log.e("ForegroundPrintService", "❌ 이미지 다운로드 및 검증 실패 - Fallback 없이 작업 중단")
                // HTTP 상태 코드에 따라 에러 코드 결정
                val errorCode = when (lastHttpStatusCode) {
                    // This reads whatever lastHttpStatusCode holds after the download attempt. Any
                    // code other than 403 or 404, including 0, maps to IMAGE_DOWNLOAD_FAILED.
                    403 -> "IMAGE_ACCESS_DENIED"
                    404 -> "IMAGE_NOT_FOUND"
                    else -> "IMAGE_DOWNLOAD_FAILED"
                }
                val errorMessage = "Image download failed: HTTP $lastHttpStatusCode, URL: $actualImageUrl"
                Log.e("ForegroundPrintService", "에러 코드: $errorCode, 메시지: $errorMessage")
                throw ImageDownloadException(errorMessage, errorCode)
            }
            Log.d("ForegroundPrintService", "✅ 이미지 다운로드 및 검증 완료: $downloadedFilePath")
            
            // 4. 🔒 PRINT MUTEX START - 인쇄 작업 전체를 Mutex로 보호
            // 프린터 재연결부터 - 인쇄 - 완료 보고까지 모두 하나의 트랜잭션
            UnifiedPrinterManagerSingleton.getPrintMutex().withLock {
                // The mutex covers reconnecting, every copy and the "completed" report. Any other
                // holder of the same mutex waits until the whole sequence ends or throws.
                Log.d("ForegroundPrintService", "🔒 ===== 인쇄 Mutex 획득 (프린터 재연결~인쇄) =====")
                
                // 4-1. 프린터 재연결 확인
                Log.d("ForegroundPrintService", "===== 4단계: 프린터 재연결 확인 =====")
                updateNotification("프린터 연결 중", "프린터에 연결하고 있습니다")
                val connected = connectToPrinter()
                if (!connected) {
                    Log.e("ForegroundPrintService", "프린터 재연결 실패")
                    throw Exception("프린터 연결 실패")
                }
                Log.d("ForegroundPrintService", "프린터 연결 확인 완료")

                // 4-2. 실제 인쇄 시작
                Log.d("ForegroundPrintService", "===== 5단계: 인쇄 실행 =====")
                updateNotification("인쇄 중", "사진을 인쇄하고 있습니다")

                // 인쇄 중 상태 보고
                printJobApiClient?.updateJobStatus(jobId, deviceId, "processing")
                
                // 다운로드된 이미지 파일을 직접 Bitmap로 로드
                val bitmap = BitmapFactory.decodeFile(downloadedFilePath)
                // A null bitmap throws "이미지 로드 실패". The job is then reported as
                // IMAGE_PROCESSING_FAILED.
                if (bitmap != null) {
                    try {
                        Log.d("ForegroundPrintService", "🖨️ ===== 인쇄 시작 (총 ${printCount}장) =====")
                        var currentPrintSuccess = true
                        
                        // 설정된 매수만큼 인쇄 반복
                        for (i in 1..printCount) {
                            // When printCount is 0 or negative the range is empty. Nothing prints,
                            // currentPrintSuccess stays true, and the job is reported as
                            // completed.
                            if (printCount > 1) {
                                Log.d("ForegroundPrintService", "🖨️ 인쇄 중: $i/${printCount}")
                                updateNotification("인쇄 중 ($i/$printCount)", "사진을 인쇄하고 있습니다")
                            }
                            
                            // downloadedFilePath cannot be null here, because the null case
                            // already threw at the download step. The same bitmap is reused for
                            // every copy.
                            val res = printImage(bitmap, downloadedFilePath!!, density, printerIp, pageWidth, pageHeight)
                            Log.d("ForegroundPrintService", "🖨️ printImage 반환 값 ($i/${printCount}): $res")
                            if (!res) {
                                currentPrintSuccess = false
                                Log.e("ForegroundPrintService", "❌ $i/${printCount} 번째 인쇄 실패")
                                break
                            }
                            
                            // 연속 인쇄 사이 짧은 대기
                            if (i < printCount) {
                                // The 500 ms pause runs only between copies, never after the last
                                // one. For 3 copies that adds 2 × 500 = 1000 ms.
                                delay(500)
                            }
                        }
                        
                        if (!currentPrintSuccess) {
                            throw Exception("인쇄 실행 실패")
                        }
                    } finally {
                        // Recycling happens in finally, so the bitmap is freed even when a copy
                        // fails. The recycle completes before the failure is reported.
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                    }
                    
                    Log.d("ForegroundPrintService", "✅ ===== 인쇄 성공 =====")
                    
                    // 🔒 인쇄 성공 - 중복 처리 방지를 위해 시간 기록
                    val now = System.currentTimeMillis()
                    // The time is written only after every copy has printed. All failure paths
                    // leave the stored value unchanged.
                    val successPrefs = getSharedPreferences("PrintServicePrefs", Context.MODE_PRIVATE)
                    successPrefs.edit()
                        .putLong("last_print_start_time", now)
                        .apply()
                    Log.d("ForegroundPrintService", "🔒 인쇄 성공 - 시작 시간 기록: $now (다음 3초간 중복 방지)")
                } else {
                    throw Exception("이미지 로드 실패")
                }
                
                // 4-3. 작업 완료 보고
                Log.d("ForegroundPrintService", "📤 작업 완료 상태 보고 시작...")
                Log.d("ForegroundPrintService", "📤 JobId: $jobId")
                Log.d("ForegroundPrintService", "📤 DeviceId: $deviceId")
                Log.d("ForegroundPrintService", "📤 Status: completed")
                
                val statusResponse = printJobApiClient?.updateJobStatus(
                    jobId, 
                    deviceId, 
                    "completed"
                )
                
                // A failed "completed" report is only logged. The job still counts as a success
                // and the "completed" notification is still shown.
                if (statusResponse?.success == true) {
                    Log.d("ForegroundPrintService", "✅ 작업 완료 보고 성공")
                    Log.d("ForegroundPrintService", "✅ 서버 응답: ${statusResponse.message}")
                } else {
                    Log.w("ForegroundPrintService", "❌ 작업 완료 보고 실패")
                    Log.w("ForegroundPrintService", "❌ 서버 응답: ${statusResponse?.message}")
                    Log.w("ForegroundPrintService", "❌ 서버 성공 여부: ${statusResponse?.success}")
                }
                
                showNotification("인쇄 완료", "사진이 성공적으로 인쇄되었습니다", false)
                Log.d("ForegroundPrintService", "✅ ===== 인쇄 Mutex 해제 =====")
            }
            
            success = true
            
        } catch (e: Exception) {
            Log.e("ForegroundPrintService", "===== 인쇄 작업 실패 =====", e)
            Log.e("ForegroundPrintService", "오류 메시지: ${e.message}")
            Log.d("ForegroundPrintService", "🔓 인쇄 실패 - 시작 시간 미기록 (즉시 재시도 가능)")

            // 작업을 선점한 경우에만 실패 상태 보고
            if (claimedSuccessfully) {
                Log.d("ForegroundPrintService", "작업 실패 상태 보고 중...")
                // The first match wins, so order matters. "프린터 연결 실패" contains "연결" and maps to
                // BLUETOOTH_DISCONNECTED before the "프린터" check is reached. "이미지 로드 실패" maps to
                // IMAGE_PROCESSING_FAILED.
                val errorCode = if (e is ImageDownloadException) {
                    e.errorCode
                } else {
                    val message = e.message
                    when {
                        message?.contains("다운로드") == true || message?.contains("Hash") == true -> "IMAGE_DOWNLOAD_FAILED"
                        message?.contains("이미지") == true -> "IMAGE_PROCESSING_FAILED"
                        message?.contains("연결") == true -> "BLUETOOTH_DISCONNECTED"
                        message?.contains("프린터") == true -> "PRINT_COMMAND_FAILED"
                        message?.contains("네트워크") == true || message?.contains("타임아웃") == true -> "TIMEOUT"
                        else -> "UNKNOWN_ERROR"
                    }
                }
                val statusResponse = printJobApiClient?.updateJobStatus(
                    jobId,
                    deviceId,
                    "failed",
                    errorCode,
                    e.message
                )
                if (statusResponse?.success == true) {
                    Log.d("ForegroundPrintService", "작업 실패 보고 성공")
                } else {
                    Log.w("ForegroundPrintService", "작업 실패 보고 실패: ${statusResponse?.message}")
                }
            }

            // The error notification is shown for every failure, including those before the claim
            // that were never reported to the server.
            showNotification("인쇄 실패", e.message ?: "알 수 없는 오류", true)

            // 프린터 관련 실패만 false 반환, 그 외에는 처리 완료로 true 반환
            val message = e.message
            // Returns false only when the message mentions the printer ("프린터") or is "인쇄 실행 실패".
            // Every other failure returns true as handled, including a rejected claim and a failed
            // download. For example, "프린터 연결 실패" gives false, while "이미지 로드 실패" gives true.
            success = !(message != null && (message.contains("프린터") || message.contains("인쇄 실행 실패")))
        } finally {
            // 리소스 정리
            Log.d("ForegroundPrintService", "===== 정리 작업 =====")
            // The lock is released on every exit path, success or failure.
            if (wakeLock.isHeld) {
                wakeLock.release()
                Log.d("ForegroundPrintService", "WakeLock 해제 완료")
            }
            
            // 🔧 임시 파일 삭제
            downloadedFilePath?.let { tempFilePath ->
                try {
                    // The result of delete() is ignored, so a file that cannot be removed is still
                    // logged as deleted.
                    File(tempFilePath).delete()
                    Log.d("ForegroundPrintService", "임시 파일 삭제 완료: $tempFilePath")
                } catch (e: Exception) {
                    Log.w("ForegroundPrintService", "임시 파일 삭제 실패: $tempFilePath", e)
                }
            }
            
            // 프린터 연결 유지 - 다음 인쇄를 위해 연결을 끊지 않음
            Log.d("ForegroundPrintService", "프린터 연결 유지 (다음 인쇄를 위해)")
            
            Log.d("ForegroundPrintService", "========== 인쇄 작업 처리 종료 ==========")
        }
        
        return success
    }

}
