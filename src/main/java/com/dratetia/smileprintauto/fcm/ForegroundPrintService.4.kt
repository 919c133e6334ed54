package com.dratetia.smileprintauto.fcm

import android.app.Service
import android.graphics.Bitmap
import android.util.Log
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ForegroundPrintService : Service() {

    companion object {
        private const val TAG = "ForegroundPrintService"
    }

    /**
     * Every use is a safe call, so null is treated the same as not connected.
     */
    private var unifiedPrinterManager: UnifiedPrinterManager? = null

    /**
     * 네트워크 연결 테스트
     */
    private suspend fun testNetworkConnection(ipAddress: String): Boolean {
        // The blocking check runs on the IO dispatcher so the calling coroutine's thread is not
        // blocked.
        return withContext(Dispatchers.IO) {
            testNetworkConnectionBlock(ipAddress)
        }
    }

    /**
     * SHA-256 해시 계산
     */
    private fun calculateHash(data: ByteArray): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(data)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest always gives a
        // 64-character string; a byte of 0x0a becomes "0a", and a negative byte such as -1 becomes
        // "ff".
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * 상태 추적이 가능한 해시 검증
     */
    private suspend fun verifyHashWithStatus(
        jobId: String,
        imageUrl: String,
        clientHash: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            verifyHashWithStatusBlock(jobId, imageUrl, clientHash)
        }
    }

    /**
     * HTTP 다운로드 + 해시 검증 (인쇄 준비)
     */
    private suspend fun downloadAndVerifyImage(jobId: String, imageUrl: String, serverHash: String): String? {
        return withContext(Dispatchers.IO) {
            downloadAndVerifyImageBlock(jobId, imageUrl, this@ForegroundPrintService, serverHash)
        }
    }

    /**
     * 이미지 다운로드
     */
    private suspend fun downloadImage(imageUrl: String): String? {
        return withContext(Dispatchers.IO) {
            downloadImageBlock(imageUrl, this@ForegroundPrintService)
        }
    }

    /**
     * UnifiedPrinterManager를 사용한 프린터 연결 - 프린터 타입에 따라 다르게 처리
     * 
     * 처리 방식:
     * 1. 시스템 프린터(SYSTEM_PRINTER): 저장된 IP로 연결 확인
     * 2. 하드웨어 프린터: 이미 연결되어 있으면 스킵, 연결 안되어 있으면 초기화
     * 
     * @return true: 프린터 준비 완료, false: 연결 실패
     */
    private suspend fun connectToPrinter(): Boolean {
        try {
            Log.d(TAG, "프린터 연결 시도 시작...")
            
            // 저장된 설정에서 프린터 타입 확인
            val sharedPrefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
            // "WOOSIM" is used when no printer type has been saved.
            val savedPrinterType = sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"
            Log.d(TAG, "저장된 프린터 타입: $savedPrinterType")
            
            // 시스템 프린터인 경우 저장된 IP로 연결 확인
            if (savedPrinterType == "SYSTEM_PRINTER") {
                val systemIP = sharedPrefs.getString("system_printer_ip", null)
                Log.d(TAG, "🖨️ 시스템 프린터 모드 - IP 연결 확인: $systemIP")
                
                // A missing or empty IP fails here, before any network work.
                if (systemIP.isNullOrEmpty()) {
                    Log.e(TAG, "❌ 시스템 프린터 IP가 설정되지 않음")
                    return false
                }
                
                // 네트워크 연결 테스트 만 수행 (IP 직접 사용)
                return withContext(Dispatchers.IO) {
                    connectToPrinterBlock(systemIP)
                }
            }
            
            // 하드웨어 프린터인 경우: UnifiedPrinterManager 사용
            Log.d(TAG, "📱 하드웨어 프린터 모드 - UnifiedPrinterManager 사용")
            
            // 이미 연결되어 있으면 스킵
            val wasAlreadyConnected = unifiedPrinterManager?.isConnected() == true
            Log.d(TAG, "현재 프린터 타입: ${unifiedPrinterManager?.getCurrentPrinterTypeString() ?: "None"}")
            Log.d(TAG, "현재 연결 상태: $wasAlreadyConnected")
            
            // When the manager is null, the safe calls skip initialisation and the result below
            // reads as not connected, so the method returns false after the wait.
            if (!wasAlreadyConnected) {
                Log.d(TAG, "프린터가 연결되지 않음 - 재초기화 시도")
                unifiedPrinterManager?.initializePrinter()
                Log.d(TAG, "프린터 초기화 완료 - 2초 대기 중...")
                // The wait is a fixed 2000 ms with no polling, and the connection state is read
                // only once afterwards.
                delay(2000) // 프린터 초기화 대기
            } else {
                Log.d(TAG, "프린터가 이미 연결되어 있음")
                // 프린터 연결 상태 로깅
                val connected = unifiedPrinterManager?.isConnected() == true
                val printerType = unifiedPrinterManager?.getCurrentPrinterTypeString() ?: "Unknown"
                val status = unifiedPrinterManager?.getStatus() ?: "unknown"
                
                Log.d(TAG, "===== 프린터 연결 결과 =====")
                Log.d(TAG, "연결 성공: $connected")
                Log.d(TAG, "프린터 타입: $printerType")
                Log.d(TAG, "프린터 상태: $status")
                
                // An existing connection is returned as is, without being initialised again.
                return connected
            }
            
            // 연결 상태 재확인
            val finalConnected = unifiedPrinterManager?.isConnected() == true
            val finalPrinterType = unifiedPrinterManager?.getCurrentPrinterTypeString() ?: "Unknown"
            val finalStatus = unifiedPrinterManager?.getStatus() ?: "unknown"
            
            Log.d(TAG, "===== 프린터 연결 결과 =====")
            Log.d(TAG, "연결 성공: $finalConnected")
            Log.d(TAG, "프린터 타입: $finalPrinterType")
            Log.d(TAG, "프린터 상태: $finalStatus")
            
            return finalConnected
        } catch (e: Exception) {
            Log.e(TAG, "프린터 연결 중 예외 발생", e)
            Log.e(TAG, "예외 메시지: ${e.message}")
            return false
        }
    }
    

    /**
     * 시스템 프린터로 Bitmap 인쇄
     * @param bitmap 인쇄할 비트맵
     * @param dynamicIp 사용할 IP 주소
     * @param customPageWidth 페이지 폭
     * @param customPageHeight 페이지 높이
     */
    private suspend fun printToSystemPrinter(bitmap: Bitmap, dynamicIp: String? = null, customPageWidth: Int = 0, customPageHeight: Int = 0): Boolean {
        return withContext(Dispatchers.IO) {
            printToSystemPrinterBlock(dynamicIp, this@ForegroundPrintService, bitmap, customPageWidth, customPageHeight)
        }
    }
}
