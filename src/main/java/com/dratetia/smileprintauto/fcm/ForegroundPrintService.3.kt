package com.dratetia.smileprintauto.fcm

import android.app.Service
import android.util.Log
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton

class ForegroundPrintService : Service() {

    companion object {
        private const val TAG = "ForegroundPrintService"
    }

    private var printJobApiClient: PrintJobApiClient? = null
    private var unifiedPrinterManager: UnifiedPrinterManager? = null

    /**
     * 다음 할당된 작업이 있는지 🛰️ 서버에 요청
     *
     *
     * 서버로부터 다음 작업을 할당받아 처리하며,
     * 큐가 비어 있거나 프린터 관련 실패가 발생하면 중단합니다.
     *
     */
    private suspend fun requestNextJobIfAvailable(deviceId: String) {
        // Any exception thrown inside the loop ends polling for this call. Jobs still queued wait
        // for the next call.
        try {
            // No iteration cap. The loop ends only through a break or an exception, so an endless
            // run of claimable jobs keeps it going.
            while (true) {
                Log.d(TAG, "🔄 다음 작업 요청 시작...")

                // 디바이스 위치 정보 가져오기 (서버 요청에 필요)
                val deviceLocation = com.dratetia.smileprintauto.fcm.DeviceRegistrationManager.getDeviceLocation(this)

                // The location is read again on every pass. If it goes missing or empty between
                // jobs, polling stops before the next claim.
                if (deviceLocation.isNullOrEmpty()) {
                    Log.w(TAG, "🔄 ⚠️ Device location이 없음 - 중단")
                    break
                }

                Log.d(TAG, "🔄 Device ID: $deviceId")
                Log.d(TAG, "🔄 Location: $deviceLocation")

                // PrintJobApiClient를 사용하여 다음 작업 요청
                val nextJobResponse = printJobApiClient?.claimNextJob(deviceId, deviceLocation)

                // A null client also yields a null response here, which is treated the same as an
                // empty queue.
                if (nextJobResponse != null && nextJobResponse.hasJob && nextJobResponse.jobId != null) {
                    // 다음 작업이 할당됨
                    Log.d(TAG, "🔄 ✅ 다음 작업 발견!")
                    Log.d(TAG, "🔄 JobId: ${nextJobResponse.jobId}")
                    Log.d(TAG, "🔄 ImageUrl: ${nextJobResponse.imageUrl}")
                    Log.d(TAG, "🔄 Priority: ${nextJobResponse.priority}")
                    Log.d(TAG, "🔄 Density: ${nextJobResponse.density}")

                    // 기본값 제공 (서버가 null을 반환할 경우 대비)
                    val imageUrl = nextJobResponse.imageUrl ?: ""
                    // Missing URL and hash are passed on as empty strings. processPrintJob
                    // receives them instead of null.
                    val imageHash = nextJobResponse.imageHash ?: ""
                    val priority = nextJobResponse.priority
                    val density = nextJobResponse.density

                    // 이미지 다운로드 및 인쇄
                    val printerStillConnected = processPrintJob(
                        jobId = nextJobResponse.jobId,
                        imageUrl = imageUrl,
                        imageHash = imageHash,
                        priority = priority,
                        density = density
                    )

                    // Only a false result stops polling. A true result loops back to claim the
                    // next job.
                    if (!printerStillConnected) {
                        Log.w(TAG, "🔄 프린터 관련 실패 - 큐 폴링 중단")
                        break  // ← while 루프 중단
                    }

                    // 프린터 정상 → while 루프 계속 (다음 job 요청)

                } else {
                    // 큐에 대기 중인 작업 없음
                    Log.d(TAG, "🔄 📭 큐에 대기 중인 작업 없음")
                    break  // while 루프 종료
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "🔄 ❌ 다음 작업 요청 중 오류 발생", e)
        }
    }

    /**
     * 프린터 연결 상태 확인
     *
     *
     * 프린터 연결 상태를 확인하고, 끊어져 있으면 재연결을 시도합니다.
     * 시스템 프린터 모드에서는 설정된 IP가 있을 때 네트워크 연결만 테스트합니다.
     *
     *
     * @return 프린터 연결 성공 시 true, 실패 시 false
     */
    private suspend fun checkPrinterConnection(): Boolean {
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Log.d(TAG, "📡 프린터 연결 상태 확인 시작 (푸시용)")
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        // 현재 설정된 프린터 타입 로그 출력
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        // The elvis keeps the type non-null if a null was stored. Any value other than
        // SYSTEM_PRINTER falls through to the manager-based check below.
        val typeStr = prefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"
        Log.d(TAG, "📋 저장된 프린터 타입: $typeStr")

        // SYSTEM_PRINTER 모드: Android Print Framework 사용, IP가 있으면 연결 테스트만 수행
        if ("SYSTEM_PRINTER" == typeStr) {
            Log.d(TAG, "🖨️ 시스템 프린터 모드 - Android Print Framework 사용")

            // 시스템 프린터 정보 확인
            val systemPrinterName = prefs.getString("system_printer_name", null)
            val systemPrinterIp = prefs.getString("system_printer_ip", null)

            Log.d(TAG, "  ├─ 프린터 이름: " + (systemPrinterName ?: "미설정"))
            Log.d(TAG, "  └─ 프린터 IP: " + (systemPrinterIp ?: "미설정"))

            // IP가 설정되어 있으면 연결 테스트
            if (!systemPrinterIp.isNullOrEmpty()) {
                Log.d(TAG, "🔍 IP 연결 테스트 시작: $systemPrinterIp")

                val testResult = testNetworkConnection(systemPrinterIp)

                if (testResult) {
                    Log.d(TAG, "✅ 시스템 프린터 연결 가능 (IP: $systemPrinterIp)")
                    Log.d(TAG, "✅ 이미지 다운로드 진행 가능")
                    Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    return true
                } else {
                    Log.e(TAG, "❌ 시스템 프린터에 연결할 수 없음 (IP: $systemPrinterIp)")
                    Log.e(TAG, "❌ 이미지 다운로드 중단 (연결 필수)")
                    Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    return false
                }
            } else {
                Log.w(TAG, "⚠️ 시스템 프린터 IP가 설정되지 않음 - 연결 테스트 생략")
                Log.d(TAG, "✅ 시스템 프린터 사용 (IP 테스트 없이 진행)")
                Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                return true
            }
        }

        // 빠른 상태 확인
        var isConnected = UnifiedPrinterManagerSingleton.isConnectedQuick(this)
        // A null manager affects only these log values. The connection decision comes from the
        // singleton.
        val currentPrinterType = unifiedPrinterManager?.currentPrinterTypeString ?: "Unknown"
        val currentStatus = unifiedPrinterManager?.status ?: "unknown"

        Log.d(TAG, "📋 프린터 정보:")
        Log.d(TAG, "  ├─ 타입: $currentPrinterType")
        Log.d(TAG, "  ├─ 상태: $currentStatus")
        Log.d(TAG, "  └─ 연결 여부: $isConnected")

        if (isConnected) {
            Log.d(TAG, "✅ 프린터가 이미 연결되어 있음")
            Log.d(TAG, "✅ 이미지 다운로드 진행 가능")
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            return true
        }

        // 연결 안 되어있으면 스마트 연결 시도
        Log.w(TAG, "⚠️ 프린터가 연결되어 있지 않음")
        Log.d(TAG, "🔄 스마트 연결 시도 중... (최대 10회 재시도)")
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        // 푸시 작업용 스마트 연결
        val connectionResult = UnifiedPrinterManagerSingleton.ensureConnectedForPush(this)

        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        if (connectionResult) {
            Log.d(TAG, "✅ 프린터 연결 성공!")
            Log.d(TAG, "✅ 이미지 다운로드 진행 가능")
        } else {
            Log.e(TAG, "❌ 프린터 연결 최종 실패")
            Log.e(TAG, "❌ 이미지 다운로드 중단 (연결 필수)")
        }
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        return connectionResult
    }

}
