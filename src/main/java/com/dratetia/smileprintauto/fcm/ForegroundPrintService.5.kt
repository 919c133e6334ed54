package com.dratetia.smileprintauto.fcm

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dratetia.smileprintauto.R
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class ForegroundPrintService : Service() {

    companion object {
    }

    // API 클라이언트
    private var printJobApiClient: PrintJobApiClient? = null

    // 인쇄 작업 상태 추적용 deviceId
    private var currentDeviceId: String? = null

    private var unifiedPrinterManager: UnifiedPrinterManager? = null

    // 코루틴 스코프
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * Any exception inside returns false instead of propagating. A pageWidth or pageHeight of 0
     * means default (A4) size. A non-empty printerIp overrides the saved printer type.
     */
    private suspend fun printImage(bitmap: Bitmap, imagePath: String, density: Int = 0, printerIp: String? = null, pageWidth: Int = 0, pageHeight: Int = 0): Boolean {
        try {
            Log.d("ForegroundPrintService", "📄 printImage() 함수 시작")
            Log.d("ForegroundPrintService", "📄 이미지 경로: $imagePath")
            Log.d("ForegroundPrintService", "📄 농도 설정: $density")
            Log.d("ForegroundPrintService", "📄 프린터 IP (FCM): ${printerIp ?: "없음"}")
            Log.d("ForegroundPrintService", "📄 용지 크기 (FCM): ${if (pageWidth > 0 && pageHeight > 0) "${pageWidth}x${pageHeight} points" else "기본(A4)"}")
            Log.d("ForegroundPrintService", "📄 비트맵 크기: ${bitmap.width}x${bitmap.height}")

            // FCM에서 프린터 IP가 수신된 경우
            if (!printerIp.isNullOrEmpty()) {
                // An IP from the message always wins, even when printer_type is saved as WOOSIM or
                // another type.
                Log.d("ForegroundPrintService", "🖨️ FCM 메시지에서 프린터 IP 수신: $printerIp")
                Log.d("ForegroundPrintService", "🖨️ 시스템 프린터 모드 강제 사용 (기존 설정 무시)")
                // 시스템 프린터 모드로 강제 전환
                return printToSystemPrinter(bitmap, printerIp, pageWidth, pageHeight)
            }

            // 기존 로직 (FCM IP 없는 경우)
            // 프린터 타입 확인
            val sharedPrefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            // A missing key, or a stored null, both fall back to "WOOSIM".
            val printerType = sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"
            Log.d("ForegroundPrintService", "📄 프린터 타입: $printerType")

            // 시스템 프린터 모드인 경우
            if (printerType == "SYSTEM_PRINTER") {
                Log.d("ForegroundPrintService", "🖨️ 시스템 프린터 모드로 인쇄 시작")
                return printToSystemPrinter(bitmap, null, pageWidth, pageHeight)
            } else {
                // UnifiedPrinterManager null 확인
                if (unifiedPrinterManager == null) {
                    Log.e("ForegroundPrintService", "❌ UnifiedPrinterManager가 null입니다")
                    return false
                }
                Log.d("ForegroundPrintService", "✅ UnifiedPrinterManager 확인 완료")

                // 인쇄 설정 읽기
                val overlayPrint = sharedPrefs.getBoolean("overlay_print", false)
                val titleEnabled = sharedPrefs.getBoolean("title_print_enabled", false)
                val dateTime = sharedPrefs.getBoolean("print_datetime", true)
                val serviceNameText = sharedPrefs.getString("service_name", "즐거운 사진 서비스") ?: "즐거운 사진 서비스"

                // 저장된 로고 이미지 로드
                var logoBitmap: Bitmap? = null
                try {
                    val logoBase64 = sharedPrefs.getString("logo_image", null)
                    if (logoBase64 != null) {
                        val logoBytes = Base64.decode(logoBase64, Base64.DEFAULT)
                        // decodeByteArray returns null for undecodable bytes. The copy call then
                        // throws, the catch below clears logoBitmap, and printing goes on without
                        // a logo.
                        val originalLogo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.size)

                        // 원본의 복사본 생성
                        logoBitmap = originalLogo.copy(originalLogo.config ?: Bitmap.Config.ARGB_8888, false)

                        // 원본 재활용
                        originalLogo.recycle()
                    }
                } catch (e: Exception) {
                    Log.e("ForegroundPrintService", "Failed to load logo image", e)
                    logoBitmap = null
                }

                Log.d("ForegroundPrintService", "오버레이 설정: overlay=$overlayPrint, title=$titleEnabled, dateTime=$dateTime, service=$serviceNameText")
                Log.d("ForegroundPrintService", "로고 이미지 로드: ${if (logoBitmap != null) "성공 (복사본 사용)" else "실패 또는 없음"}")
                Log.d("ForegroundPrintService", "푸시로 받은 농도 값: $density")

                // UnifiedPrinterManager 사용
                Log.d("ForegroundPrintService", "📄 UnifiedPrinterManager.print() 호출 시작")
                val printResult = unifiedPrinterManager?.print(
                    bitmap = bitmap,
                    zplRotation = 1,
                    overlayPrint = overlayPrint,
                    titleEnabled = titleEnabled,
                    serviceName = serviceNameText,
                    logoImage = logoBitmap,
                    dateTime = dateTime,
                    density = density
                )

                // The safe call above yields null if unifiedPrinterManager was cleared, for
                // example by onDestroy, after the null check.
                if (printResult == null) {
                    Log.e("ForegroundPrintService", "❌ UnifiedPrinterManager.print()가 null을 반환했습니다")
                    Log.e("ForegroundPrintService", "❌ 프린터 매니저 상태: $unifiedPrinterManager")
                    return false
                }

                Log.d("ForegroundPrintService", "📄 인쇄 결과: success=${printResult.success}, message=${printResult.message}")

                // 로고 복사본 재활용
                logoBitmap?.let { logo ->
                    if (!logo.isRecycled) {
                        // Recycled only after print() has returned, because print() reads the
                        // logo.
                        logo.recycle()
                        Log.d("ForegroundPrintService", "로고 이미지 복사본 메모리 해제 완료")
                    }
                }

                Log.d("ForegroundPrintService", "📄 printImage() 최종 반환값: ${printResult.success}")
                return printResult.success
            }

        } catch (e: Exception) {
            Log.e("ForegroundPrintService", "❌ 이미지 인쇄 실패 - 예외 발생", e)
            Log.e("ForegroundPrintService", "❌ 예외 메시지: ${e.message}")
            Log.e("ForegroundPrintService", "❌ printImage() 반환값: false (예외로 인해)")
            return false
        }
    }

    private fun updateNotification(title: String, message: String) {
        val notification = NotificationCompat.Builder(this, "print_service_channel")
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        // The fixed id 1001 replaces the previous status notification rather than stacking a new
        // one.
        notificationManager.notify(1001, notification)
    }

    private fun showNotification(title: String, message: String, isError: Boolean) {
        val channelId = if (isError) "print_error_channel" else "print_service_channel"
        // Each error gets its own id from the clock, so earlier errors stay visible. toInt()
        // truncates the Long, which can give a negative but still valid id. Non-error notices
        // reuse 1002 and replace each other.
        val notificationId = if (isError) System.currentTimeMillis().toInt() else 1002

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(notificationId, notification)
    }

    override fun onDestroy() {
        Log.d("ForegroundPrintService", "========== ForegroundPrintService onDestroy() ==========")
        Log.d("ForegroundPrintService", "서비스 종료 시작 - 리소스 정리 중...")
        
        // WakeLock 안전하게 해제
        try {
            // wakeLock is lateinit, so reading it before assignment would throw. Releasing a lock
            // that is not held also throws, so both checks are needed.
            if (::wakeLock.isInitialized && wakeLock.isHeld) {
                wakeLock.release()
                Log.d("ForegroundPrintService", "WakeLock 해제 완료")
            }
        } catch (e: Exception) {
            Log.e("ForegroundPrintService", "WakeLock 해제 중 오류", e)
        }
        
        // 싱글톤 패턴이므로 프린터 연결은 해제하지 않음
        Log.d("ForegroundPrintService", "프린터 연결 유지 (싱글톤 관리)")
        // 프린터 매니저 참조 제거
        unifiedPrinterManager = null
        
        // API 클라이언트 정리
        printJobApiClient = null
        Log.d("ForegroundPrintService", "PrintJobApiClient 정리 완료")
        
        // deviceId 정리
        currentDeviceId = null
        
        // 코루틴 스코프 취소
        try {
            // This cancels every coroutine still running in serviceScope. Because of the
            // SupervisorJob, one child's failure never cancels its siblings, so this call is what
            // stops them.
            serviceScope.cancel()
            Log.d("ForegroundPrintService", "서비스 코루틴 스코프 취소 완료")
        } catch (e: Exception) {
            Log.e("ForegroundPrintService", "코루틴 스코프 취소 중 오류", e)
        }

        // Called after cleanup, so the service's own resources are released before the platform
        // finishes teardown.
        super.onDestroy()
        Log.d("ForegroundPrintService", "========== ForegroundPrintService 종료 완료 ==========")
    }
}
