package com.dratetia.smileprintauto.fcm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class ForegroundPrintService : Service() {

    companion object {
        private const val TAG = "ForegroundPrintService"

        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "print_service_channel"
        private const val CHANNEL_NAME = "인쇄 서비스"
        private const val ERROR_CHANNEL_ID = "print_error_channel"
        private const val ERROR_CHANNEL_NAME = "인쇄 오류"
        private const val PREFS_NAME = "PrintServicePrefs"
        private const val KEY_LAST_PRINT_START_TIME = "last_print_start_time"
    }

    private var unifiedPrinterManager: UnifiedPrinterManager? = null

    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * SupervisorJob keeps one failed job from cancelling the other jobs in this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private lateinit var printJobApiClient: PrintJobApiClient

    private var currentDeviceId: String? = null

    @Volatile
    private var lastHttpStatusCode: Int = 0

    // 동시 작업 처리를 위한 Semaphore (2개 작업만 동시 실행)
    private val jobSemaphore = Semaphore(2)

    // 활성 작업 수 추적 (stopSelf 호출 시점 제어용)
    private val jobCountLock = Any()
    @Volatile
    private var activeJobCount = 0

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "========== ForegroundPrintService onCreate() ==========")

        createNotificationChannels()
        startForegroundService()

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock is only created here, not acquired.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "SmilePrint:PrintWakeLock"
        )
        Log.d(TAG, "WakeLock 초기화 완료")

        // PrintJobApiClient 초기화
        printJobApiClient = PrintJobApiClient(this)
        Log.d(TAG, "PrintJobApiClient 초기화 완료")

        unifiedPrinterManager = UnifiedPrinterManagerSingleton.getInstance(this)

        val printerTypeStr = unifiedPrinterManager?.getCurrentPrinterTypeString()
        val isConnected = unifiedPrinterManager?.isConnected() ?: false
        Log.d(TAG, "프린터 매니저 가져옴 - 타입: $printerTypeStr, 연결 상태: $isConnected")

        serviceScope.launch {
            currentDeviceId = DeviceRegistrationManager.getDeviceId(this@ForegroundPrintService)
            Log.d(TAG, "Device ID 획득: $currentDeviceId")

            // isConnected was captured before launch, so this acts on the state at onCreate time.
            if (!isConnected) {
                Log.d(TAG, "프린터가 연결되어 있지 않음 - 자동 연결 시도")
                val connectResult = UnifiedPrinterManagerSingleton.ensureConnectedForPush(this@ForegroundPrintService)
                Log.d(TAG, "자동 연결 시도 결과: $connectResult")
            } else {
                Log.d(TAG, "프린터가 이미 연결되어 있음 - 재연결 불필요")
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val jobId = intent?.getStringExtra("jobId")
        val imageUrl = intent?.getStringExtra("imageUrl") ?: ""
        val imageHash = intent?.getStringExtra("imageHash") ?: ""
        val priority = intent?.getIntExtra("priority", 1) ?: 1
        val density = intent?.getIntExtra("density", 0) ?: 0
        val printerIp = intent?.getStringExtra("printer_ip")
        val pageWidth = intent?.getIntExtra("page_width", 0) ?: 0
        val pageHeight = intent?.getIntExtra("page_height", 0) ?: 0
        val printCount = intent?.getIntExtra("print_count", 1) ?: 1

        if (jobId != null) {
            val printerIpLog = printerIp ?: "없음"
            // A width of 0 (the default) means the default page size; the height is not checked.
            val pageSizeLog = if (pageWidth > 0) "${pageWidth}x${pageHeight}" else "기본(A4)"
            Log.d(
                TAG, "인쇄 푸쉬알림수신 - jobId: $jobId, imageUrl: $imageUrl, " +
                "imageHash: $imageHash, priority: $priority, density: $density, " +
                "printerIp: $printerIpLog, pageSize: $pageSizeLog, printCount: $printCount, startId: $startId"
            )

            // 활성 작업 수 증가
            synchronized(jobCountLock) {
                // The count is raised before launching, not inside the coroutine, so a job
                // finishing meanwhile cannot see zero and stop the service while this one waits
                // for a permit.
                activeJobCount++
                Log.d(TAG, "📊 활성 작업 수 증가: $activeJobCount (startId: $startId)")
            }

            // 코루틴으로 작업 비동기 처리 (Semaphore로 동시 실행 제한)
            serviceScope.launch {
                // The outer finally decrements the count even if acquire() is cancelled or
                // processPrintJob throws, keeping it paired with the increment.
                try {
                    // Semaphore 획득 (2개 작업만 동시 실행)
                    jobSemaphore.acquire()
                    // Release only follows a successful acquire, so a cancelled wait never frees a
                    // permit it did not take.
                    try {
                        // 인쇄 작업 실제 처리
                        val shouldPoll = processPrintJob(jobId, imageUrl, imageHash, priority, density, printerIp, pageWidth, pageHeight, printCount)

                        // 인쇄 완료 후 다음 작업 확인
                        if (shouldPoll) {
                            // currentDeviceId is filled by the coroutine started in onCreate and
                            // may still be null when an early job finishes, so it is fetched
                            // again.
                            val pollingDeviceId = currentDeviceId ?: DeviceRegistrationManager.getDeviceId(this@ForegroundPrintService)
                            requestNextJobIfAvailable(pollingDeviceId)
                        }
                    } finally {
                        // Semaphore 반환
                        jobSemaphore.release()
                    }
                } finally {
                    // 활성 작업 수 감소
                    val remainingCount = synchronized(jobCountLock) {
                        activeJobCount--
                        Log.d(TAG, "📊 활성 작업 수 감소: $activeJobCount (startId: $startId)")
                        activeJobCount
                    }

                    // 모든 작업이 완료되었을 때만 서비스 종료
                    if (remainingCount <= 0) {
                        Log.d(TAG, "✅ 모든 작업 완료 - 서비스 종료 (startId: $startId)")
                        // stopSelf(startId) stops the service only if startId is the latest start
                        // request, so an older job finishing after a newer start leaves the
                        // service running.
                        stopSelf(startId)
                    } else {
                        Log.d(TAG, "⏳ 남은 작업: $remainingCount - 서비스 유지 (startId: $startId)")
                    }
                }
            }
        } else {
            Log.w(TAG, "푸쉬알림 작업 데이터 (jobId) 누락 - 서비스 종료")
            // A start without jobId queues no work and only requests a stop for its own startId.
            stopSelf(startId)
        }

        // START_NOT_STICKY: 서비스가 종료되면 자동 재시작하지 않음
        return START_NOT_STICKY
    }

}
