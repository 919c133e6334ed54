/*
 * Runs as a foreground service that turns each start request carrying a jobId into one print job.
 * For each job it checks the printer, claims the job from the server, then downloads and verifies
 * the image. It then prints the requested number of copies while holding the shared print mutex,
 * and reports a completed or failed status. Jobs run as coroutines on an IO scope, and a
 * two-permit semaphore limits how many are inside processPrintJob at once. After a job that
 * returns true, requestNextJobIfAvailable keeps claiming queued jobs until the queue is empty or a
 * printer failure stops it. A lock-guarded count of active jobs, plus the latest start ID, decides
 * when stopSelf runs.
 */
package com.dratetia.smileprintauto.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dratetia.smileprintauto.R
import com.dratetia.smileprintauto.print.PrintHistoryManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManager
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

/**
 * onCreate fills the wake lock, the API client and the printer manager that every job relies on,
 * and Android runs onCreate before the first onStartCommand of a started service.
 */
class ForegroundPrintService : Service() {

    /**
     * NOTIFICATION_ID is shared by the foreground notification and updateNotification, so each
     * progress update replaces the ongoing service notification instead of adding another one.
     */
    companion object {
        private const val TAG = "ForegroundPrintService"

        private const val NOTIFICATION_ID = 1001
        /**
         * The service channel is created with low importance and the error channel with high
         * importance; showNotification picks between them by its isError flag.
         */
        private const val CHANNEL_ID = "print_service_channel"
        private const val CHANNEL_NAME = "인쇄 서비스"
        private const val ERROR_CHANNEL_ID = "print_error_channel"
        private const val ERROR_CHANNEL_NAME = "인쇄 오류"
        /**
         * These keys name the preferences file and entry where the time of the last successful
         * print run is written with System.currentTimeMillis().
         */
        private const val PREFS_NAME = "PrintServicePrefs"
        private const val KEY_LAST_PRINT_START_TIME = "last_print_start_time"
    }

    /**
     * Taken from UnifiedPrinterManagerSingleton in onCreate and set to null in onDestroy; every
     * use goes through a safe call, so a call after onDestroy yields null or false instead of
     * throwing.
     */
    private var unifiedPrinterManager: UnifiedPrinterManager? = null

    /**
     * Created in onCreate but not acquired there; processPrintJob acquires it with a timeout for
     * each job, and onDestroy checks isInitialized before touching it.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * SupervisorJob keeps one failing job coroutine from cancelling its siblings, and the IO
     * dispatcher suits the network and file work the jobs do; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // API 클라이언트
    private var printJobApiClient: PrintJobApiClient? = null

    // 디바이스 ID (등록 성공 후 설정)
    private var currentDeviceId: String? = null

    // HTTP 상태 코드를 저장
    @Volatile
    var lastHttpStatusCode: Int = 0

    // 동시 작업 처리를 위한 Semaphore (2개 작업만 동시 실행)
    private val jobSemaphore = Semaphore(2)

    // 활성 작업 수 추적 (stopSelf 호출 시점 제어용)
    private val jobCountLock = Any()
    /**
     * Counts jobs that are accepted but not yet finished, including jobs still waiting on the
     * semaphore. For example, three quick pushes make it 3 while only two jobs run. It is changed
     * only while jobCountLock is held.
     */
    @Volatile
    private var activeJobCount = 0
    /**
     * The most recent startId delivered to onStartCommand, written and read only while
     * jobCountLock is held, whether or not the start carried a jobId.
     */
    private var latestStartId = 0

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "========== ForegroundPrintService onCreate() ==========")

        // Channels must exist before startForegroundService posts its notification on CHANNEL_ID
        // on API 26 and later.
        createNotificationChannels()
        startForegroundService()

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may stay off; the lock is only
        // prepared here.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "SmilePrint:PrintWakeLock"
        )
        Log.d(TAG, "WakeLock 초기화 완료")

        // PrintJobApiClient 초기화
        printJobApiClient = PrintJobApiClient(this)
        Log.d(TAG, "PrintJobApiClient 초기화 완료")

        // The manager is a process-wide singleton that this service does not own, which is why
        // onDestroy drops the reference without disconnecting the printer.
        unifiedPrinterManager = UnifiedPrinterManagerSingleton.getInstance(this)

        // isConnected is a snapshot taken now and captured by the coroutine below, so the
        // auto-connect decision uses this value even if the state changes before the coroutine
        // runs.
        val printerTypeStr = unifiedPrinterManager?.getCurrentPrinterTypeString()
        val isConnected = unifiedPrinterManager?.isConnected() ?: false
        Log.d(TAG, "프린터 매니저 가져옴 - 타입: $printerTypeStr, 연결 상태: $isConnected")

        // The device ID arrives asynchronously, so a job may start before currentDeviceId is set;
        // processPrintJob and the polling path both fall back to
        // DeviceRegistrationManager.getDeviceId when it is still null.
        serviceScope.launch {
            currentDeviceId = DeviceRegistrationManager.getDeviceId(this@ForegroundPrintService)
            Log.d(TAG, "Device ID 획득: $currentDeviceId")

            if (!isConnected) {
                Log.d(TAG, "프린터가 연결되어 있지 않음 - 자동 연결 시도")
                // The connection result is only logged here; each job checks the printer again in
                // its own first step.
                val connectResult = UnifiedPrinterManagerSingleton.ensureConnectedForPush(this@ForegroundPrintService)
                Log.d(TAG, "자동 연결 시도 결과: $connectResult")
            } else {
                Log.d(TAG, "프린터가 이미 연결되어 있음 - 재연결 불필요")
            }
        }
    }

    /**
     * Returning null means clients can only start the service and cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Missing extras fall back to priority 1, density 0, page width and height 0 (meaning the
     * default size) and print count 1. A null intent leaves jobId null, so it takes the no-job
     * branch below.
     */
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

        // jobId alone decides the branch; a start without one still gets its startId recorded so
        // the stop logic stays correct.
        if (jobId != null) {
            val printerIpLog = printerIp ?: "없음"
            val pageSizeLog = if (pageWidth > 0) "${pageWidth}x${pageHeight}" else "기본(A4)"
            Log.d(
                TAG, "인쇄 푸쉬알림수신 - jobId: $jobId, imageUrl: $imageUrl, " +
                "imageHash: $imageHash, priority: $priority, density: $density, " +
                "printerIp: $printerIpLog, pageSize: $pageSizeLog, printCount: $printCount, startId: $startId"
            )

            // 활성 작업 수 증가
            synchronized(jobCountLock) {
                // The count rises before the coroutine launches, so an earlier job that finishes
                // in between cannot see zero and stop the service while this job is pending.
                activeJobCount++
                latestStartId = startId
                Log.d(TAG, "📊 활성 작업 수 증가: $activeJobCount (startId: $startId)")
            }

            // 코루틴으로 작업 비동기 처리 (Semaphore로 동시 실행 제한)
            serviceScope.launch {
                // The outer finally runs even if processing throws or the scope is cancelled, so
                // the count is always lowered and the stop check always happens.
                try {
                    // Semaphore 획득 (2개 작업만 동시 실행)
                    jobSemaphore.acquire()
                    // The permit is held across the job and any follow-up polling. If two jobs are
                    // each polling a long queue, both permits stay taken and a third push waits
                    // until one polling loop ends.
                    try {
                        // 인쇄 작업 실제 처리
                        val shouldPoll = processPrintJob(jobId, imageUrl, imageHash, priority, density, printerIp, pageWidth, pageHeight, printCount)

                        // 인쇄 완료 후 다음 작업 확인
                        if (shouldPoll) {
                            // Polling starts only when processPrintJob returned true, that is, on
                            // success or on a failure unrelated to the printer.
                            val pollingDeviceId = currentDeviceId ?: DeviceRegistrationManager.getDeviceId(this@ForegroundPrintService)
                            requestNextJobIfAvailable(pollingDeviceId)
                        }
                    } finally {
                        // Semaphore 반환
                        jobSemaphore.release()
                    }
                } finally {
                    // 활성 작업 수 감소
                    var stopId = startId
                    // The decrement and the read of the remaining count happen under one lock, so
                    // two jobs finishing at once cannot both read the same value. stopId is also
                    // captured under that lock.
                    val remainingCount = synchronized(jobCountLock) {
                        activeJobCount--
                        stopId = latestStartId
                        Log.d(TAG, "📊 활성 작업 수 감소: $activeJobCount (startId: $startId)")
                        activeJobCount
                    }

                    // 모든 작업이 완료되었을 때만 서비스 종료
                    if (remainingCount <= 0) {
                        // With two jobs, the first to finish sees 1 and keeps the service running;
                        // the second sees 0 and calls stopSelf.
                        Log.d(TAG, "✅ 모든 작업 완료 - 서비스 종료 (startId: $startId)")
                        // stopSelf(stopId) uses the latest start ID seen when the count reached
                        // zero, so only a start request arriving after that leaves the service
                        // running.
                        stopSelf(stopId)
                    } else {
                        Log.d(TAG, "⏳ 남은 작업: $remainingCount - 서비스 유지 (startId: $startId)")
                    }
                }
            }
        } else {
            Log.w(TAG, "푸쉬알림 작업 데이터 (jobId) 누락 - 서비스 종료")
            // A start without jobId queues no work. It requests a stop only when no job is active;
            // otherwise the last job to finish stops the service.
            val idle = synchronized(jobCountLock) {
                // Recording startId here means a job that finishes later passes this newer ID to
                // stopSelf.
                latestStartId = startId
                activeJobCount <= 0
            }
            if (idle) {
                // stopSelf(startId) stops the service only if no later start request has been
                // delivered since this one.
                stopSelf(startId)
            }
        }

        // START_NOT_STICKY: 서비스가 종료되면 자동 재시작하지 않음
        return START_NOT_STICKY
    }

    /**
     * Runs on every onCreate. Creating a channel whose ID already exists does not change the
     * importance the user may have set, so repeating it does no harm.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            
            // 서비스 실행 채널
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "인쇄 서비스 상태 표시"
                setShowBadge(false)
            }
            
            // 에러 채널
            val errorChannel = NotificationChannel(
                ERROR_CHANNEL_ID,
                ERROR_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "인쇄 오류 표시"
                setShowBadge(true)
            }
            
            notificationManager.createNotificationChannels(listOf(serviceChannel, errorChannel))
        }
    }

    /**
     * Android expects startForeground soon after a service is started as a foreground service,
     * which is why onCreate calls this directly after creating the channels.
     */
    private fun startForegroundService() {
        val intent = Intent(this, com.dratetia.smileprintauto.MainActivity::class.java)
        // FLAG_IMMUTABLE is required when targeting Android 12 and later; FLAG_UPDATE_CURRENT
        // refreshes any existing intent with request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("인쇄 서비스 실행 중")
            .setContentText("인쇄 작업을 처리하고 있습니다")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()

        // The three-argument startForeground that takes a service type exists only from API 29, so
        // older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
    
    // 페이지 크기를 포함한 인쇄 작업 처리
    private suspend fun processPrintJob(jobId: String, imageUrl: String, imageHash: String, 
                                       priority: Int, density: Int, printerIp: String? = null, pageWidth: Int = 0, pageHeight: Int = 0, printCount: Int): Boolean {
        // Runs one job and returns whether polling may continue. It returns true on success or on
        // failures unrelated to the printer, and false when the exception message contains "프린터"
        // or "인쇄 실행 실패". The server is told "failed" only if the claim succeeded, because
        // claimedSuccessfully gates that report.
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
        // The two checks differ: a push with width 400 and height 0 is logged as 400x0 in
        // onStartCommand but as the default size here.
        Log.d("ForegroundPrintService", "PageSize: $pageInfo")
        Log.d("ForegroundPrintService", "PrintCount: $printCount (인쇄 매수)")
        
        // WakeLock 획득 및 타임아웃 설정 (3분)
        // The lock is reference counted, so each job takes and releases its own count.
        // 3 × 60 × 1000 = 180000 ms. The timeout lets the system release the lock even if the
        // finally block never runs.
        wakeLock.acquire(3 * 60 * 1000L /*3분*/)
        Log.d("ForegroundPrintService", "WakeLock 획득 - 3분 타임아웃 설정")
        
        // 디바이스 ID 가져오기 (등록 성공 후 저장된 값 사용)
        val deviceId = currentDeviceId ?: DeviceRegistrationManager.getDeviceId(this)
        // This value is used for the claim and for every status report of this job.
        Log.d("ForegroundPrintService", "Device ID: $deviceId")

        // Stays false unless the whole mutex block completes; otherwise the catch block sets it
        // from the exception message.
        var success = false
        // 작업 선점 성공 여부 (실패 상태 보고 여부 결정)
        var claimedSuccessfully = false
        // Null until the download succeeds. The finally block deletes the file only when this is
        // set, and the failure record falls back to imageUrl when it is null.
        var downloadedFilePath: String? = null
        
        try {
            // 1. 프린터 연결 확인
            Log.d("ForegroundPrintService", "===== 1단계: 프린터 연결 상태 확인 =====")
            updateNotification("프린터 확인 중", "프린터 연결 상태를 확인하고 있습니다")
            
            // A pushed IP is checked directly on IO. Without one, checkPrinterConnection applies
            // the saved printer type: it tests the saved system printer IP, or lets a system
            // printer with no IP pass, or uses the quick check and then ensureConnectedForPush.
            val printerReady = if (!printerIp.isNullOrEmpty()) withContext(Dispatchers.IO) { connectToPrinterBlock(printerIp) } else checkPrinterConnection()
            if (!printerReady) {
                Log.e("ForegroundPrintService", "프린터가 연결되지 않음 - 작업 중단")
                // This message contains "프린터", so the catch returns false and polling stops. The
                // job is not reported as failed because it was never claimed.
                throw Exception("프린터가 연결되지 않았습니다")
            }
            Log.d("ForegroundPrintService", "프린터 연결 확인 완료: ${unifiedPrinterManager?.getCurrentPrinterTypeString()}")
            
            // 2. 작업 선점 요청
            Log.d("ForegroundPrintService", "===== 2단계: 작업 선점 요청 =====")
            updateNotification("작업 선점 중", "인쇄 작업을 선점하고 있습니다")
            
            // A null client, as after onDestroy, gives a null response and counts as a failed
            // claim.
            val claimResponse = printJobApiClient?.claimJob(jobId, deviceId)
            Log.d("ForegroundPrintService", "Claim 응답: success=${claimResponse?.success}, claimed=${claimResponse?.claimed}")
            // The claim must be non-null, successful and actually claimed. Any one of these
            // missing throws the server's message, or "작업 선점 실패" when it has none.
            if (claimResponse == null || !claimResponse.success || !claimResponse.claimed) {
                val message = claimResponse?.message ?: "작업 선점 실패"
                Log.w("ForegroundPrintService", "작업 선점 실패: $message")
                // A claim failure message usually lacks "프린터", so the catch returns true and
                // polling moves on. For example, a job already claimed elsewhere does not stop the
                // queue.
                throw Exception(message)
            }
            // From here on any failure is reported to the server with an error code.
            claimedSuccessfully = true
            Log.d("ForegroundPrintService", "인쇄 작업 선점 성공 jobId=$jobId deviceId:$deviceId")
            
            // 3. 이미지 다운로드 및 Hash 검증
            Log.d("ForegroundPrintService", "===== 3단계: 이미지 다운로드 및 Hash 검증 =====")
            updateNotification("이미지 다운로드 중", "서버에서 이미지를 다운로드하고 검증하고 있습니다")
            
            // claimResponse의 URL 사용, 없으면 원본 URL 사용
            val actualImageUrl = claimResponse.imageUrl ?: imageUrl
            val actualImageHash = claimResponse.imageHash ?: imageHash
            
            Log.d("ForegroundPrintService", "이미지 URL: $actualImageUrl")
            Log.d("ForegroundPrintService", "서버 Hash: $actualImageHash")
            
            // Runs on IO and yields the local file path, or null on any download or verification
            // failure.
            downloadedFilePath = downloadAndVerifyImage(jobId, actualImageUrl, actualImageHash)
            if (downloadedFilePath == null) {
                Log.e("ForegroundPrintService", "❌ 이미지 다운로드 및 검증 실패 - Fallback 없이 작업 중단")
                // HTTP 상태 코드에 따라 에러 코드 결정
                val errorCode = when (lastHttpStatusCode) {
                    403 -> "IMAGE_ACCESS_DENIED"
                    404 -> "IMAGE_NOT_FOUND"
                    else -> "IMAGE_DOWNLOAD_FAILED"
                }
                val errorMessage = "Image download failed: HTTP $lastHttpStatusCode, URL: $actualImageUrl"
                Log.e("ForegroundPrintService", "에러 코드: $errorCode, 메시지: $errorMessage")
                // The exception carries its own code, which the catch uses directly instead of
                // matching the message. Its message contains no "프린터", so polling continues.
                throw ImageDownloadException(errorMessage, errorCode)
            }
            Log.d("ForegroundPrintService", "✅ 이미지 다운로드 및 검증 완료: $downloadedFilePath")
            
            // 4. 🔒 PRINT MUTEX START - 인쇄 작업 전체를 Mutex로 보호
            // 프린터 재연결부터 - 인쇄 - 완료 보고까지 모두 하나의 트랜잭션
            UnifiedPrinterManagerSingleton.printMutex.withLock {
                // printMutex belongs to the singleton, so any other code that locks it waits until
                // this job has reconnected, printed and reported. Two jobs inside the semaphore
                // can claim and download in parallel, but they print one after the other.
                Log.d("ForegroundPrintService", "🔒 ===== 인쇄 Mutex 획득 (프린터 재연결~인쇄) =====")
                
                // 4-1. 프린터 재연결 확인
                Log.d("ForegroundPrintService", "===== 4단계: 프린터 재연결 확인 =====")
                updateNotification("프린터 연결 중", "프린터에 연결하고 있습니다")
                // A pushed printer IP is printed to directly, so only that address is checked.
                val connected = if (!printerIp.isNullOrEmpty()) {
                    withContext(Dispatchers.IO) { connectToPrinterBlock(printerIp) }
                } else {
                    // Without a pushed IP, connectToPrinter decides by the saved printer type.
                    connectToPrinter()
                }
                if (!connected) {
                    Log.e("ForegroundPrintService", "프린터 재연결 실패")
                    // This message contains both "연결" and "프린터". The error code becomes
                    // BLUETOOTH_DISCONNECTED because "연결" is matched first, and success becomes
                    // false, which stops polling.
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
                // decodeFile returns null for an unreadable file. That leads to "이미지 로드 실패", which
                // maps to IMAGE_PROCESSING_FAILED and still lets polling continue.
                if (bitmap != null) {
                    try {
                        Log.d("ForegroundPrintService", "🖨️ ===== 인쇄 시작 (총 ${printCount}장) =====")
                        // With printCount 0 or less the range 1..printCount is empty, so nothing
                        // prints and this stays true.
                        var currentPrintSuccess = true
                        
                        // 설정된 매수만큼 인쇄 반복
                        for (i in 1..printCount) {
                            // Single-copy jobs keep the "인쇄 중" notification set just before; only
                            // multi-copy jobs show a per-copy counter.
                            if (printCount > 1) {
                                Log.d("ForegroundPrintService", "🖨️ 인쇄 중: $i/${printCount}")
                                updateNotification("인쇄 중 ($i/$printCount)", "사진을 인쇄하고 있습니다")
                            }
                            
                            // The same decoded bitmap is sent for every copy, so it is decoded
                            // once per job.
                            val res = printImage(bitmap, downloadedFilePath!!, density, printerIp, pageWidth, pageHeight)
                            Log.d("ForegroundPrintService", "🖨️ printImage 반환 값 ($i/${printCount}): $res")
                            // The loop stops at the first failed copy. With printCount 3 and copy
                            // 2 failing, copy 3 is never tried. "인쇄 실행 실패" then maps to
                            // UNKNOWN_ERROR and makes the method return false.
                            if (!res) {
                                currentPrintSuccess = false
                                Log.e("ForegroundPrintService", "❌ $i/${printCount} 번째 인쇄 실패")
                                break
                            }
                            
                            // 연속 인쇄 사이 짧은 대기
                            if (i < printCount) {
                                // The pause runs only between copies, so 3 copies add two pauses,
                                // or 1000 ms in total.
                                delay(500)
                            }
                        }
                        
                        if (!currentPrintSuccess) {
                            throw Exception("인쇄 실행 실패")
                        }
                    } finally {
                        // The bitmap is recycled whether the loop finished or threw, and before
                        // the timestamp is written.
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                    }
                    
                    Log.d("ForegroundPrintService", "✅ ===== 인쇄 성공 =====")
                    
                    // 🔒 인쇄 성공 - 중복 처리 방지를 위해 시간 기록
                    val now = System.currentTimeMillis()
                    // Written only after every copy printed; failed runs leave the previous value
                    // in place.
                    val successPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    successPrefs.edit()
                        .putLong(KEY_LAST_PRINT_START_TIME, now)
                        .apply()
                    Log.d("ForegroundPrintService", "🔒 인쇄 성공 - 시작 시간 기록: $now (다음 3초간 중복 방지)")
                } else {
                    // Throwing here skips the completion report and the history record for
                    // success.
                    throw Exception("이미지 로드 실패")
                }
                
                // 4-3. 작업 완료 보고
                Log.d("ForegroundPrintService", "📤 작업 완료 상태 보고 시작...")
                Log.d("ForegroundPrintService", "📤 JobId: $jobId")
                Log.d("ForegroundPrintService", "📤 DeviceId: $deviceId")
                Log.d("ForegroundPrintService", "📤 Status: completed")
                
                // A failed or missing completion report is only logged; the job still counts as
                // printed and success becomes true.
                val statusResponse = printJobApiClient?.updateJobStatus(
                    jobId, 
                    deviceId, 
                    "completed"
                )
                
                if (statusResponse?.success == true) {
                    Log.d("ForegroundPrintService", "✅ 작업 완료 보고 성공")
                    Log.d("ForegroundPrintService", "✅ 서버 응답: ${statusResponse.message}")
                } else {
                    Log.w("ForegroundPrintService", "❌ 작업 완료 보고 실패")
                    Log.w("ForegroundPrintService", "❌ 서버 응답: ${statusResponse?.message}")
                    Log.w("ForegroundPrintService", "❌ 서버 성공 여부: ${statusResponse?.success}")
                }
                
                // Success notifications reuse one fixed ID in showNotification, so each one
                // replaces the previous one.
                showNotification("인쇄 완료", "사진이 성공적으로 인쇄되었습니다", false)
                recordPushPrint(jobId, downloadedFilePath!!, "completed")
                Log.d("ForegroundPrintService", "✅ ===== 인쇄 Mutex 해제 =====")
            }
            
            // Reached only when the mutex block returned without throwing.
            success = true
            
        } catch (e: Exception) {
            // Every exception thrown above lands here, from the printer check through the
            // completion report.
            Log.e("ForegroundPrintService", "===== 인쇄 작업 실패 =====", e)
            Log.e("ForegroundPrintService", "오류 메시지: ${e.message}")
            Log.d("ForegroundPrintService", "🔓 인쇄 실패 - 시작 시간 미기록 (즉시 재시도 가능)")

            // 작업을 선점한 경우에만 실패 상태 보고
            if (claimedSuccessfully) {
                Log.d("ForegroundPrintService", "작업 실패 상태 보고 중...")
                // The checks run in order and the first match wins. "프린터 연결 실패" becomes
                // BLUETOOTH_DISCONNECTED rather than PRINT_COMMAND_FAILED, and a message without
                // any listed word becomes UNKNOWN_ERROR.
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
                // The report carries both the chosen code and the raw exception message.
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
                // When no file was downloaded, the history row stores the imageUrl from the push,
                // not the URL from the claim response.
                recordPushPrint(jobId, downloadedFilePath ?: imageUrl, "failed", errorCode, e.message)
            }

            // The error notification is shown for every failure, including failures before a
            // claim, and each one gets its own ID.
            showNotification("인쇄 실패", e.message ?: "알 수 없는 오류", true)

            // 프린터 관련 실패만 false 반환, 그 외에는 처리 완료로 true 반환
            val message = e.message
            // Example: "프린터 연결 실패" gives false, "인쇄 실행 실패" gives false, and "Image download
            // failed: HTTP 404, URL: …" gives true. A null message gives true.
            success = !(message != null && (message.contains("프린터") || message.contains("인쇄 실행 실패")))
        } finally {
            // 리소스 정리
            Log.d("ForegroundPrintService", "===== 정리 작업 =====")
            // A reference-counted lock loses one count per release, matching this job's single
            // acquire; isHeld guards against releasing after the timeout has already dropped it.
            if (wakeLock.isHeld) {
                wakeLock.release()
                Log.d("ForegroundPrintService", "WakeLock 해제 완료")
            }
            
            // 🔧 임시 파일 삭제
            downloadedFilePath?.let { tempFilePath ->
                try {
                    // File.delete reports failure by returning false, which is ignored here; the
                    // catch only covers exceptions such as a denied security check.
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
        
        // A true result lets the caller move on to the next queued job.
        return success
    }

    /**
     * 다음 할당된 작업이 있는지 🛰️ 서버에 요청
     *
     *
     * 서버로부터 다음 작업을 할당받아 처리하며,
     * 큐가 비어 있거나 프린터 관련 실패가 발생하면 중단합니다.
     *
     */
    private suspend fun requestNextJobIfAvailable(deviceId: String) {
        // Each iteration asks the server for the next job for this device and runs it through
        // processPrintJob, which still performs its own claimJob step for that ID.
        try {
            while (true) {
                Log.d(TAG, "🔄 다음 작업 요청 시작...")

                // 디바이스 위치 정보 가져오기 (서버 요청에 필요)
                val deviceLocation = com.dratetia.smileprintauto.fcm.DeviceRegistrationManager.getDeviceLocation(this)

                // The location is required by claimNextJob, so without it no polling happens at
                // all.
                if (deviceLocation.isNullOrEmpty()) {
                    Log.w(TAG, "🔄 ⚠️ Device location이 없음 - 중단")
                    break
                }

                Log.d(TAG, "🔄 Device ID: $deviceId")
                Log.d(TAG, "🔄 Location: $deviceLocation")

                // PrintJobApiClient를 사용하여 다음 작업 요청
                val nextJobResponse = printJobApiClient?.claimNextJob(deviceId, deviceLocation)

                // A response without hasJob or without a jobId, or a null response from a missing
                // client, ends the loop.
                if (nextJobResponse != null && nextJobResponse.hasJob && nextJobResponse.jobId != null) {
                    // 다음 작업이 할당됨
                    Log.d(TAG, "🔄 ✅ 다음 작업 발견!")
                    Log.d(TAG, "🔄 JobId: ${nextJobResponse.jobId}")
                    Log.d(TAG, "🔄 ImageUrl: ${nextJobResponse.imageUrl}")
                    Log.d(TAG, "🔄 Priority: ${nextJobResponse.priority}")
                    Log.d(TAG, "🔄 Density: ${nextJobResponse.density}")

                    // 기본값 제공 (서버가 null을 반환할 경우 대비)
                    val imageUrl = nextJobResponse.imageUrl ?: ""
                    val imageHash = nextJobResponse.imageHash ?: ""
                    val priority = nextJobResponse.priority
                    val density = nextJobResponse.density

                    // 이미지 다운로드 및 인쇄
                    val printerStillConnected = processPrintJob(
                        jobId = nextJobResponse.jobId,
                        imageUrl = imageUrl,
                        imageHash = imageHash,
                        priority = priority,
                        density = density,
                        printCount = nextJobResponse.copies
                    )

                    // Queued jobs pass no printer IP or page size, so they print on the saved
                    // printer with the default page size. Only a printer-related failure stops the
                    // loop.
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
            // Any exception ends polling after logging; the caller goes on to release the
            // semaphore permit.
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
        // Reads printer_type from AppSettings, defaulting to WOOSIM. A system printer with no
        // saved IP passes without any test. Any other type passes on the quick check, and
        // otherwise its result is that of ensureConnectedForPush.
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Log.d(TAG, "📡 프린터 연결 상태 확인 시작 (푸시용)")
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        // 현재 설정된 프린터 타입 로그 출력
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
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

                // The socket test runs on the IO dispatcher through testNetworkConnection.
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
        // These values are read only for logging; the decision rests on isConnectedQuick alone.
        val currentPrinterType = unifiedPrinterManager?.getCurrentPrinterTypeString() ?: "Unknown"
        val currentStatus = unifiedPrinterManager?.getStatus() ?: "unknown"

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

    /**
     * 네트워크 연결 테스트
     */
    private suspend fun testNetworkConnection(ipAddress: String): Boolean {
        // Moves the blocking connection test off the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            testNetworkConnectionBlock(ipAddress)
        }
    }

    /**
     * SHA-256 해시 계산
     */
    private fun calculateHash(data: ByteArray): String {
        // Produces the 32-byte SHA-256 digest of the data; each byte is formatted by
        // HashByteFormatter and the parts are joined with no separator.
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(data)
        return hashBytes.joinToString("", transform = HashByteFormatter)
    }

    /**
     * 상태 추적이 가능한 해시 검증
     */
    private suspend fun verifyHashWithStatus(
        jobId: String,
        imageUrl: String,
        clientHash: String
    ): Boolean {
        // Runs the blocking hash check on the IO dispatcher and returns its result unchanged.
        return withContext(Dispatchers.IO) {
            verifyHashWithStatusBlock(jobId, imageUrl, clientHash)
        }
    }

    /**
     * HTTP 다운로드 + 해시 검증 (인쇄 준비)
     */
    private suspend fun downloadAndVerifyImage(jobId: String, imageUrl: String, serverHash: String): String? {
        // Runs the blocking download and verification on IO and yields the file path, or null on
        // failure, as processPrintJob expects.
        return withContext(Dispatchers.IO) {
            downloadAndVerifyImageBlock(jobId, imageUrl, serverHash)
        }
    }

    /**
     * 이미지 다운로드
     */
    private suspend fun downloadImage(imageUrl: String): String? {
        // Runs the blocking download on IO and yields a local path or null.
        return withContext(Dispatchers.IO) {
            downloadImageBlock(imageUrl)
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
        // For SYSTEM_PRINTER it tests the saved IP and returns false when none is saved. For other
        // types it keeps an existing connection, or initializes once, waits, and checks again. Any
        // exception gives false.
        try {
            Log.d(TAG, "프린터 연결 시도 시작...")
            
            // 저장된 설정에서 프린터 타입 확인
            val sharedPrefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
            val savedPrinterType = sharedPrefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"
            Log.d(TAG, "저장된 프린터 타입: $savedPrinterType")
            
            // 시스템 프린터인 경우 저장된 IP로 연결 확인
            if (savedPrinterType == "SYSTEM_PRINTER") {
                val systemIP = sharedPrefs.getString("system_printer_ip", null)
                Log.d(TAG, "🖨️ 시스템 프린터 모드 - IP 연결 확인: $systemIP")
                
                if (systemIP.isNullOrEmpty()) {
                    Log.e(TAG, "❌ 시스템 프린터 IP가 설정되지 않음")
                    return false
                }
                
                // 네트워크 연결 테스트 만 수행 (IP 직접 사용)
                return withContext(Dispatchers.IO) {
                    // Only network reachability of the saved IP is tested; no printer state is
                    // changed.
                    connectToPrinterBlock(systemIP)
                }
            }
            
            // 하드웨어 프린터인 경우: UnifiedPrinterManager 사용
            Log.d(TAG, "📱 하드웨어 프린터 모드 - UnifiedPrinterManager 사용")
            
            // 이미 연결되어 있으면 스킵
            val wasAlreadyConnected = unifiedPrinterManager?.isConnected() == true
            Log.d(TAG, "현재 프린터 타입: ${unifiedPrinterManager?.getCurrentPrinterTypeString() ?: "None"}")
            Log.d(TAG, "현재 연결 상태: $wasAlreadyConnected")
            
            // There is no retry loop: one initializePrinter call, a fixed 2 s wait, then a single
            // recheck decides the result.
            if (!wasAlreadyConnected) {
                Log.d(TAG, "프린터가 연결되지 않음 - 재초기화 시도")
                unifiedPrinterManager?.initializePrinter()
                Log.d(TAG, "프린터 초기화 완료 - 2초 대기 중...")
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
                
                // Reads isConnected again rather than reusing wasAlreadyConnected, so a drop
                // between the two reads gives false.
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
            // The caller turns false into "프린터 연결 실패", which maps to BLUETOOTH_DISCONNECTED.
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
        // Runs the blocking system print on IO; a page width or height of 0 is passed through
        // unchanged.
        return withContext(Dispatchers.IO) {
            printToSystemPrinterBlock(dynamicIp, this@ForegroundPrintService, bitmap, customPageWidth, customPageHeight)
        }
    }

    /**
     * Picks the print path in a fixed order. A pushed IP forces the system printer regardless of
     * the saved type. A saved SYSTEM_PRINTER prints with no IP. Anything else goes through
     * UnifiedPrinterManager with the overlay settings. Any exception gives false.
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
                Log.d("ForegroundPrintService", "🖨️ FCM 메시지에서 프린터 IP 수신: $printerIp")
                Log.d("ForegroundPrintService", "🖨️ 시스템 프린터 모드 강제 사용 (기존 설정 무시)")
                // 시스템 프린터 모드로 강제 전환
                return printToSystemPrinter(bitmap, printerIp, pageWidth, pageHeight)
            }

            // 기존 로직 (FCM IP 없는 경우)
            // 프린터 타입 확인
            val sharedPrefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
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
                // The service name falls back to this default both when the key is missing and
                // when it is stored as null.
                val serviceNameText = sharedPrefs.getString("service_name", "즐거운 사진 서비스") ?: "즐거운 사진 서비스"

                // 저장된 로고 이미지 로드
                var logoBitmap: Bitmap? = null
                // If decoding yields no bitmap, the copy call throws; the catch then leaves
                // logoBitmap null and printing goes ahead without a logo.
                try {
                    val logoBase64 = sharedPrefs.getString("logo_image", null)
                    if (logoBase64 != null) {
                        val logoBytes = Base64.decode(logoBase64, Base64.DEFAULT)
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
                // The density from the push is passed as pushDensity; 0 means no value came with
                // the push.
                val printResult = unifiedPrinterManager?.print(
                    bitmap = bitmap,
                    overlayPrint = overlayPrint,
                    titlePrintEnabled = titleEnabled,
                    serviceName = serviceNameText,
                    logoImage = logoBitmap,
                    printDateTime = dateTime,
                    pushDensity = density
                )

                // A null result can only come from the manager reference being null at this
                // moment, since print itself returns a result object.
                if (printResult == null) {
                    Log.e("ForegroundPrintService", "❌ UnifiedPrinterManager.print()가 null을 반환했습니다")
                    Log.e("ForegroundPrintService", "❌ 프린터 매니저 상태: $unifiedPrinterManager")
                    return false
                }

                Log.d("ForegroundPrintService", "📄 인쇄 결과: success=${printResult.success}, message=${printResult.message}")

                // 로고 복사본 재활용
                logoBitmap?.let { logo ->
                    if (!logo.isRecycled) {
                        // The logo copy is recycled once the manager returns, since it is not
                        // needed after printing.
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

    // 푸시 인쇄 이력 저장: the row is saved first, then given the job's result.
    private fun recordPushPrint(jobId: String, imagePath: String, status: String, errorCode: String? = null, errorMessage: String? = null) {
        // The status update runs in a new CoroutineScope that is not tied to serviceScope, so
        // cancelling the service scope in onDestroy does not cancel it.
        val history = PrintHistoryManager(this)
        history.savePushPrint(jobId, null, imagePath) { saved ->
            if (saved) CoroutineScope(Dispatchers.IO).launch { history.updatePushPrintStatusByJobId(jobId, status, errorCode, errorMessage) }
        }
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place; the rebuilt
     * notification sets only a title, text and icon.
     */
    private fun updateNotification(title: String, message: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Errors get an ID from the current time cut to Int, which keeps each error visible, but two
     * errors in the same millisecond share one ID. Successes always reuse 1002.
     */
    private fun showNotification(title: String, message: String, isError: Boolean) {
        val channelId = if (isError) ERROR_CHANNEL_ID else CHANNEL_ID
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

    /**
     * The printer connection is left open because the singleton owns it; only this service's own
     * references, lock and scope are cleaned up.
     */
    override fun onDestroy() {
        Log.d("ForegroundPrintService", "========== ForegroundPrintService onDestroy() ==========")
        Log.d("ForegroundPrintService", "서비스 종료 시작 - 리소스 정리 중...")
        
        // WakeLock 안전하게 해제
        try {
            // The isInitialized check avoids an UninitializedPropertyAccessException if onCreate
            // never reached the wake lock assignment.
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
            // Cancelling the scope interrupts running jobs at their next suspension point; their
            // finally blocks still run, lowering the job count and calling stopSelf.
            serviceScope.cancel()
            Log.d("ForegroundPrintService", "서비스 코루틴 스코프 취소 완료")
        } catch (e: Exception) {
            Log.e("ForegroundPrintService", "코루틴 스코프 취소 중 오류", e)
        }

        super.onDestroy()
        Log.d("ForegroundPrintService", "========== ForegroundPrintService 종료 완료 ==========")
    }
}
